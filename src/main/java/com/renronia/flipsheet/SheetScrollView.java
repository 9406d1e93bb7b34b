/*
 * Hosts one sheet table and turns wheel and directional widget events into cursor moves on it.
 * Each handled move ends in cursorMoved, which scrolls the cursor cell into view and then sends
 * kUpdateCell to the parent. A wheel release on widget -2 sends kEditCell instead. The stored
 * width and height let setTiled redo the layout, reserving TILE_HEIGHT at the top when tiled.
 * setSheetTable must come before any event, since the handled cases dereference sheetTable.
 */
package com.renronia.flipsheet;

import danger.app.Event;
import danger.ui.Rect;

/**
 * The scroll view that holds the sheet. The wheel and the d-pad move the
 * cursor cell and keep it in view; a wheel click edits the cell.
 */
final class SheetScrollView
      extends      MyScrollView
      implements Events, Constants
{
   // Room left for the cell contents field above the sheet when tiled.
   static final int TILE_HEIGHT = CellContentsTextField.FIELD_HEIGHT + CellContentsTextField.BORDER_WIDTH;
   
   SheetTable sheetTable;
   boolean    tiled = false;
   int        width;
   int        height;
   
   SheetScrollView( int width, int height )
   {
      super( 0, 0, width, height );
      this.width = width;
      this.height = height;
   }
   
   void setSheetTable( SheetTable sheetTable )
   {
      // Clearing first keeps the new table the only child.
      removeAllChildren();
      this.sheetTable = sheetTable;
      addChild( sheetTable, 0 );
   }
   
   boolean isTiled()
   {
      return tiled;
   }
   
   void setTiled( boolean tiled )
   {
      this.tiled = tiled;
      resize( width, height );
   }
   
   void resize( int width, int height )
   {
      this.width = width;
      this.height = height;
      // E.g. tiled at height 200: the view starts TILE_HEIGHT down and is 200 - TILE_HEIGHT tall,
      // so its bottom edge stays put.
      int top = tiled ? TILE_HEIGHT : 0;
      setPosition( 0, top );
      setActualSize( width, height - top );
   }
   
   void keepCellInView()
   {
      keepRectInView( sheetTable, sheetTable.getInterestingRect( new Rect() ) );
   }
   
   public boolean eventWidgetDown( int widget, Event ev )
   {
      switch ( widget ) {
         case -1:
            // One step per wheel notch; the sheet's wheel axis picks a cell step or a row step.
            for ( int i = 0; i < ev.getWheelCount(); i++ ) {
               if ( sheetTable.isWheelAxisHorizontal() )
                  sheetTable.forwardCell();
               else
                  sheetTable.nextRow();
            }
            break;
         case -5:
            sheetTable.previousCol();
            break;
         case -6:
            sheetTable.previousRow();
            break;
         case -7:
            sheetTable.nextCol();
            break;
         case -8:
            sheetTable.nextRow();
            break;
         default:
            return super.eventWidgetDown( widget, ev );
      }
      cursorMoved();
      return true;
   }
   
   public boolean eventWidgetUp( int widget, Event ev )
   {
      switch ( widget ) {
         case -1:
            for ( int i = 0; i < ev.getWheelCount(); i++ ) {
               if ( sheetTable.isWheelAxisHorizontal() )
                  sheetTable.backCell();
               else
                  sheetTable.previousRow();
            }
            cursorMoved();
            return true;
         case -2:
            // A wheel click edits rather than moves, so no scroll or update follows here.
            Event edit = new Event( getParent(), kEditCell );
            edit.what = WHAT_DOWN_OR_RIGHT_MOTION;
            edit.sendToTarget();
            return true;
         default:
            return super.eventWidgetUp( widget, ev );
      }
   }
   
   private void cursorMoved()
   {
      // Scrolling first means the parent is updated with the cell already in view.
      keepCellInView();
      new Event( getParent(), kUpdateCell ).sendToTarget();
   }
}
