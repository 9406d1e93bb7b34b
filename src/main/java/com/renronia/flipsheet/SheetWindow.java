package com.renronia.flipsheet;

import danger.app.Application;
import danger.app.Event;
import danger.app.ResourceDatabase;
import danger.audio.Meta;
import danger.ui.AlertWindow;
import danger.ui.DialogWindow;
import danger.ui.Menu;
import danger.ui.MenuItem;
import danger.ui.NumberEditor;
import danger.ui.ScreenWindow;
import danger.util.DEBUG;
import danger.util.format.StringFormat;

/**
 * All configuration of the menus and application window occurs here.
 */
final class SheetWindow
      extends      ScreenWindow
      implements Resources, Events, Constants
{
   // Our primary views.  
   SheetScrollView      sheetScrollView;
   /**
    * Replaced by buildTable on every update(String), so other code should reach the table through
    * this field rather than keep an earlier reference.
    */
   SheetTable             sheetTable;
   /**
    * Created once in buildWorld and kept across table rebuilds; it is focused only while a cell is
    * being edited.
    */
   CellContentsTextField cellContentsTextField;
   
   // Expensive to maintain sheet names, so we cache them in this array and invalidate when necessary.
   String[]      sheetNamesCache = null;
   
   /**
    * Builds the views once; later sheet changes go through update(String), which replaces only the
    * table.
    */
   public SheetWindow( String csv )
   {
      buildWorld( csv );
      update();
   }
   
   /**
    * Rebuilds the table from the CSV text and then refreshes the contents field and subtitle for
    * its cursor cell.
    */
   void update( String csv )
   {
      buildTable( csv );
      update();
   }
   
   void update()
   {
      updateCellContents();
   }
   
   /**
    * The contents field is added before the table is built because buildTable only swaps the table
    * inside the scroll view.
    */
   private void buildWorld( String csv ) 
   {
      // Configure application.
      setIcon( Application.getCurrentApp().getBitmap( -1005 ) );
      
      // Add the display fields that do not change.
      sheetScrollView = new SheetScrollView( getWidth(), getHeight() );
      addChild( sheetScrollView );
      
      cellContentsTextField = new CellContentsTextField( this );
      cellContentsTextField.setEditable( false );
      addChild( cellContentsTextField );
      cellContentsTextField.show();
      
      buildTable( csv );
      sheetScrollView.show();
      
      // Can be focused only once complete.
      if ( getFocusedChild() == null ) {
         // Focus is set only if nothing holds it yet, so existing focus is kept.
         setFocusedChild( sheetScrollView );
      }
   }
   
   /**
    * Replaces the table object, so flipsheet.getSheetTable sees the new table from this point on.
    */
   private void buildTable( String csv ) 
   {
      // Initialize spreadsheet to match the CSV text.
      sheetTable = new SheetTable( csv );
      
      // Show the new table in the scroll view.
      sheetScrollView.setSheetTable( sheetTable );
      
      sheetTable.show();
   }
   
   /**
    * The menu is cleared and rebuilt on every call, so items from an earlier state never stay
    * behind. The cancel entry goes first and appears only while the contents field has focus.
    */
   public void adjustActionMenuState()
   {
      Application app       = Application.getCurrentApp();
      ResourceDatabase resource  = app.getResources();
      
      Menu actionMenu = getActionMenu();
      actionMenu.removeAllItems();
      if ( getFocusedChild() == cellContentsTextField ) {
         actionMenu.addFromResource( resource, kMainMenuCancelResID, this );
      }
      
      MenuItem sheetsMenuItem = actionMenu.addItem( resource.getString( kStrFlipsheetsMenu ) );
      // A fresh submenu is taken from the resource each time and filled with the current sheet
      // names.
      Menu     sheetsMenu     = resource.getMenu( kFlipsheetsSubMenu );
      adjustSheetMenuItems( sheetsMenu );
      sheetsMenuItem.addSubMenu( sheetsMenu );
      actionMenu.addFromResource( resource, kMainMenuResID, this );
   }
   
   String getCSV()
   {
      return getCSV( 0, 0, false, false );
   }
   
   /**
    * If a cell edit is in progress, its text is committed first so the CSV includes what the user
    * typed. The deltas and flags are passed through to the table, which may resize the result.
    */
   String getCSV( int rowDelta, int colDelta, boolean insertOnLeft, boolean makeTableWider )
   {
      // Get the latest data.
      if ( cellContentsTextField != null && 
            cellContentsTextField == getFocusedChild() )
         editCellContentsDone( cellContentsTextField.toString() );
      return sheetTable.toCSV( rowDelta, colDelta, insertOnLeft, makeTableWider );
   }
   
   /**
    * Dimension changes are a round trip: the resized CSV is produced, then the whole table is
    * rebuilt from it.
    */
   void addDiscardRowsColumns( int rowDelta, int colDelta, boolean insertOnLeft, boolean makeTableWider )
   {
      // Perform the magic with the CSV String on the SheetTable; this modifies dimensions.
      String csv = getCSV( rowDelta, colDelta, insertOnLeft, makeTableWider );
      update( csv );
   }
   
   public boolean eventShortcut( char ch, Event ev )
   {
      switch ( ch ) {
         case 'T':
            toggleFullScreen();
            return true;
         case 'D':
            sheetTable.invalidateMasterDependencies();
            return true;
         // With modifier 2 active, 'm' and 'n' change the column width by one pixel; without it
         // they fall through to the default handling.
         case 'm':
            if ( ev.modifierIsActive( 2 ) ) {
               return doShiftColumnRight(1);
            } else {
               break;
            }
         case 'n':
            if ( ev.modifierIsActive( 2 ) ) {
               return doShiftColumnLeft(1);
            } else {
               break;
            }
      }
      
      return super.eventShortcut( ch, ev );
   }
   
   public boolean receiveEvent( Event ev )
   {
      // Events in the first group go to the application unchanged, and its result becomes this
      // method's result.
      flipsheet app     = getFlipsheet();
      boolean  handled = true;
      
      switch ( ev.type ) {
            // These are passed on to the application.
         case kAboutEvent:
         case kHelpEvent:
         case kMailFlipSheetEvent:
         case kImportFlipSheetEvent:
         case kShowInsertColumnsDialogEvent:
         case kEditOnLoad:
         case kInsertRowsEvent:
         case kDisplaySettingsEvent:
         case kInsertColumnsEvent:
         case kWelcomeEvent:
         case kFlipOutFlipSheetEvent:
         case kFlipInFlipSheetEvent:
         case kShowFlipOutFlipSheetEvent:
         case kShowSheetSettingsEvent:
         case kShowColumnSettingsEvent:
         case kShowCellSettingsEvent:
         case kSetFlipSheet:
         case kNewFlipSheet:
         case kConfirmDiscardRowsEvent:
         case kConfirmDiscardColumnsEvent:
         case kConfirmDiscardSheetEvent:
         case kDiscardSheetEvent:
         case kDiscardRowsEvent:
         case kDiscardColumnsEvent:
            handled = app.receiveEvent( ev );
            break;
            
            // These we handle ourselves.
         case kToggleTiling:
            doToggleTiling();
            break;
         case kEditCellCancel:
            cancelEdit();
            break;
         case kEditCell:
            doEditCell( ev );
            break;
         case kColumnSettingsDialogShiftLeft:
            doShiftColumnLeft( ev );
            break;
         case kColumnSettingsDialogShiftRight:
            doShiftColumnRight( ev );
            break;
         case kEditCellDone:
            doEditCellDone( ev );
            break;
         case kUpdateCell:
            updateCellContents();
            break;
         case kColumnSettingsDialogFitToCell:
            doFitColumnToCell( ev );
            break;
            
         default:
            handled = super.receiveEvent( ev );
      }
      
      return handled;
   }
   
   
   /**
    * Moves the cursor, skipping over locked cells. Motion 1 depends on the wheel axis,
    * which is something the user can set. 
    */
   private void processMotion( int motionCode )
   {
      // Cursor loops skip locked cells but stop at the sheet edge, so the cursor may still land on
      // a locked cell in row 0 or the last row.
      switch ( motionCode ) {
         case WHAT_UP_MOTION:
            do {
               sheetTable.previousRow();
            } while ( sheetTable.isCellLocked() && sheetTable.getRowCursor() >= 1 );
            break;
            
         // In vertical wheel mode this case falls through on purpose and behaves like
         // WHAT_DOWN_MOTION.
         case WHAT_DOWN_OR_RIGHT_MOTION:
            // In horizontal wheel mode move forward a cell; otherwise go to the next row.
            if ( sheetTable.isWheelAxisHorizontal() ) {
               do {
                  sheetTable.forwardCell();
               } while ( sheetTable.isCellLocked() && 
                         sheetTable.getRowCursor() < sheetTable.nRows - 1 );
               break;
            }
         case WHAT_DOWN_MOTION:
            do {
               sheetTable.nextRow();
            } while ( sheetTable.isCellLocked() && 
                      sheetTable.getRowCursor() < sheetTable.nRows - 1 );
            break;
      }
   }
   
   /**
    * While the cell contents are being edited, key ups get the default handling;
    * otherwise Enter starts editing the current cell.
    */
   public boolean eventKeyUp( char ch, Event ev )
   {
      // While the contents field has focus every key up gets default handling, so Enter there does
      // not reopen the editor.
      boolean handled = true;
      
      if ( cellContentsTextField != null && getFocusedChild() == cellContentsTextField ) {
         handled = super.eventKeyUp( ch, ev );
      }
      else if ( ch == '\r' )
         editCellContents( true );
      else
         handled = super.eventKeyUp( ch, ev );
      return handled;
   }
   
   /**
    * The backspace and space keys have special meaning.
    * Printable keys start editing the cell and are passed to the cell contents text field.
    */
   public boolean eventKeyDown( char ch, Event ev )
   {
      // While a cell is being edited, all keys go to the default handling so the text field
      // receives them.
      if ( cellContentsTextField != null && getFocusedChild() == cellContentsTextField ) {
         return super.eventKeyDown( ch, ev );
      }
      boolean handled = true;
      
      switch ( ch ) {
         // Backspace starts an edit with an empty string, which replaces the contents rather than
         // trimming them.
         case '\b':
            editCellContents( false, "" );
            break;
         case ' ':
            sheetTable.setWheelAxisHorizontal( ! sheetTable.isWheelAxisHorizontal() );
            break;
         default:
            handled = false;
      }
      
      // Edit the cell if user types a printable (ASCII) character.
      if ( ! handled ) {
         // Only 0x21 to 0x7E start an edit; space (0x20) is handled above as the wheel-axis
         // toggle.
         if ( ch > 0x20 && ch <= 0x7E ) {
            String cellContents = sheetTable.getCellContents();
            // A cell with no contents is edited as an empty string, so the key is appended to
            // nothing.
            if ( cellContents == null )
               cellContents = "";
            editCellContents( false, cellContents, ch, ev );
            handled = true;
         }
      }
      
      // Punt.
      if ( ! handled ) {
         handled = super.eventKeyDown( ch, ev );
      }
      return handled;
   }
   
   /**
    * A null argument means no text came with the event: a locked cell is skipped using ev.what as
    * the motion, and any other cell opens with its current contents.
    */
   private void doEditCell( Event ev )
   {
      if ( ev.argument == null ) {
         // No text given: move past a locked cell, otherwise edit the current contents.
         if ( sheetTable.isCellLocked() ) {
            processMotion( ev.what );
         } else {
            editCellContents( ev.what == WHAT_DOWN_OR_RIGHT_MOTION );
         }
      } else if ( sheetTable.isCellLocked() ) {
            // If user tries to modify a locked (formula) cell, notify user.
         Meta.play( 1879048194 );
      }  else  {
         // Supplied text replaces the cell's contents in the editor; the whole text is selected
         // only for the down-or-right motion.
         editCellContents( ev.what == WHAT_DOWN_OR_RIGHT_MOTION, (String) ev.argument );
      }
   }
   
   final void cancelEdit()
   {
      updateCellContents();
      setFocusedChild( sheetScrollView );
   }
   
   private void doToggleTiling()
   {
      if ( isTiled() ) {
         sheetScrollView.setTiled( false );
         updateCellContents();
      } else {
         cellContentsTextField.show();
         cellContentsTextField.setEditable( false );
         sheetScrollView.setTiled( true );
         updateCellContents();
      }
   }
   
   boolean isTiled()
   {
      return sheetScrollView.isTiled();
   }
   
   /**
    * @return the number assigned to the current sheet.
    */
   private int getSheetNumber()
   {
      flipsheet app = getFlipsheet();
      return app.getSheetNumber();
   }
   
   /**
    * Sets the current sheet's displayed name to the input.
    * This does not attempt to store the sheet name in the all sheets CSV;
    * the caller must do that if appropriate.
    */
   void setSheetName( String sheetName )
   {
      // Null names are ignored. The cache is indexed by the current sheet number, so that slot
      // must exist, which getSheetNamesCache ensures for the current sheet count.
      if ( sheetName == null )
         return;
      getSheetNamesCache()[ getSheetNumber() ] = sheetName;
      sheetTable.setSheetName( sheetName );
      setTitle( sheetName );
   }
   
   /**
    * Accumulation of a list of sheet names is expensive and wasteful; thus, we have this method
    * to clear the list.
    */
   void invalidateSheetNames()
   {
      // The next getSheetNamesCache call rebuilds the names from the stored CSV.
      this.sheetNamesCache = null;
   }
   
   /**
    * Fetch from the Application a list of the sheet names that belong to this document.
    * <p>
    * Used by this.adjustSheetMenuItems to find the names of all existing sheets so it can display them in 
    * the Sheets submenu.
    */
   String[] getSheetNamesCache()
   {
      flipsheet app      = getFlipsheet();
      int      maxSheets = app.getSheetCount();
      // The cache is rebuilt when it is null or when the sheet count has changed, so adding or
      // removing a sheet refreshes it even without invalidation.
      if ( sheetNamesCache == null || sheetNamesCache.length != maxSheets ) {
         sheetNamesCache = new String[ maxSheets ];
         for ( int sheetNo = 0; sheetNo < maxSheets; sheetNo++ ) {
            // Each sheet is parsed separately, so one unreadable record does not prevent the
            // others from getting names.
            try {
               app.getDataStore();
               String    csv = app.getCSV( sheetNo );
               // This is all we need from the CSV.
               sheetNamesCache[ sheetNo ] = new CSVParser( csv ).sheetName;
            }
            catch ( Exception ex ) {
               DEBUG.p( "Ignoring exception " + ex + " trying to get name for sheet " + sheetNo );
               ex.printStackTrace(); 
               // this is not a serious error. This method is used to rebuild the submenu for view.
            }
            // A sheet whose CSV fails to parse or has no name gets the default name for its
            // number, so the array never holds null.
            if ( sheetNamesCache[ sheetNo ] == null ) {
               sheetNamesCache[ sheetNo ] = SheetTable.getDefaultSheetName( sheetNo );
            }
         }
      }
      return sheetNamesCache;
   }

   /**
    * Configure the sheet menu items from the sheet names cache. 
    * Create a MenuItem for each existing sheet, assign to each the SetSheet command.
    * <p>
    * Then add AddSheet, which appears at the end of the list.
    * Then find which item is the current sheet and add a checkmark to it. 
    */
   private void adjustSheetMenuItems( Menu sheetMenu )
   {
      flipsheet app = getFlipsheet();
      String[]      sheetNames = getSheetNamesCache();
      int maxSheets = sheetNamesCache.length;
      for ( int sheetNo = 0; sheetNo < maxSheets; sheetNo++ ) {
         MenuItem sheetMenuItem = 
            sheetMenu.addItem( sheetNames[ sheetNo ], kSetFlipSheet, sheetNo, null, this );
         // Only the first ten sheets get digit shortcuts '0' to '9'.
         if ( sheetNo < 10 ) {
            sheetMenuItem.setShortcut( (char) ( '0' + sheetNo ) );
         }
      }
      // The new-sheet item appears only below the limit; its data is maxSheets, which is the index
      // the new sheet will have.
      if ( maxSheets < flipsheet.MAX_SHEETS ) {
         MenuItem addSheetMenuItem = 
            sheetMenu.addItem( app.getString( kStrNewFlipsheet ), 
                           kNewFlipSheet, maxSheets, null, this );
         addSheetMenuItem.setShortcut( 'n' );
      }
      // The current sheet is found through its digit shortcut.
      MenuItem checkmark = getSheetMenuItem( sheetMenu, getSheetNumber() );
      if ( checkmark != null )
         checkmark.setChecked( true );
   }
   
   private MenuItem getSheetMenuItem( Menu sheetMenu, int sheetNo )
   {
      char ch = (char) ( '0' + sheetNo );
      if ( sheetNo >= 0 && sheetNo < flipsheet.MAX_SHEETS )
         return sheetMenu.getItemFromShortcut( ch );
      else
         return null;
   }
   
   /**
    * If the cell is not locked, edit its current contents.
    * If the cell is locked, do not allow it to be updated (it is derived from formula).
    */
   private void editCellContents( boolean selectAll )
   {
      // A locked cell cannot be edited. With selectAll the cursor moves on to the next cell
      // instead; otherwise the warning sound plays.
      if ( sheetTable.isCellLocked() ) {
         // If user tries to edit a locked (formula) cell, abort.
         if ( selectAll ) {
            processMotion( WHAT_DOWN_OR_RIGHT_MOTION );
         } else {
            Meta.play( 1879048194 );
         }
      } else {
         // Get existing cell contents, so we can start editing without deleting everything.
         editCellContents( selectAll, sheetTable.getCellContents() );
      }
   }
   
   /**
    * @param      selectAll
    *               if true, select the entire contents so user can type over them.
    * @param      value
    *               initializes the contents of the editor - an existing cell's value for editing,
    *               or a 0-length string for creating a new cell value.
    */
   private void editCellContents( boolean selectAll, String value )
   {
      // Checked again here because this overload is also called directly from doEditCell and
      // eventKeyDown.
      if ( sheetTable.isCellLocked() ) {
         Meta.play( 1879048194 );
         return;
      }
      cellContentsTextField.editCellContents( selectAll, value );
      updateSubTitle();
      invalidate();
   }
   
   /**
    * Relay a keyDown and keyUp event to the cell contents text field.
    * Allow it to receive the first keyDown so that when user types over a highlighted cell contents,
    * the existing contents are deleted and replaced with the text entered by user.
    * <br>User experiences this as deleting the existing text prior to pressing a key.
    */
   private void editCellContents( boolean selectAll, String startEdit, char ch, Event ev )
   {
      // The editor is opened first so that the relayed key lands in it and, with the contents
      // selected, replaces them.
      if ( sheetTable.isCellLocked() ) {
         Meta.play( 1879048194 );
         return;
      }
      cellContentsTextField.editCellContents( selectAll, startEdit );
      // The copies are pointed at the text field so its handlers treat them as its own events; the
      // key down is sent before the key up.
      Event keyDownEvent = new Event( ev );
      keyDownEvent.setListener( cellContentsTextField );
      keyDownEvent.type = -6;
      Event keyUpEvent = new Event( keyDownEvent );
      keyUpEvent.type = -5;
      cellContentsTextField.eventKeyDown( ch, keyDownEvent );
      cellContentsTextField.eventKeyUp( ch, keyUpEvent );
      updateSubTitle();
      invalidate();
   }
   
   /**
    * Display the contents (and location) of the cell having the focus.
    */
   private void updateCellContents()
   {
      // setContents also runs while not tiled, so the field is already current when tiling shows
      // it again.
      String cellContents = sheetTable.getCellContents();
      cellContentsTextField.setContents( cellContents );
      // The contents field stays visible only in tiled mode.
      if ( ! isTiled() )
         cellContentsTextField.hide();
      updateSubTitle();
   }
   
   /**
    * Show the cell's name, a lock mark on a locked cell, and the cell's value in the subtitle.
    */
   private void updateSubTitle()
   {
      // An empty string counts as no value, so the subtitle shows only the cell name and lock
      // mark.
      String value = sheetTable.getCellAsString();
      if ( value == null || value.length() == 0 ) {
         value = null;
      }
      if ( sheetTable.isCellLocked() ) {
         if ( value != null ) {
            setSubTitle( sheetTable.getCellName() + " " + '\uf005' + '\uf00c' + value );
         } else {
            setSubTitle( sheetTable.getCellName() + " " + '\uf005' );
         }
      } else {
         if ( value != null ) {
            setSubTitle( sheetTable.getCellName() + " " + '\uf00c' + value );
         } else {
            setSubTitle( sheetTable.getCellName() );
         }
      }
   }
   
   /**
    * Finished editing cell contents; commit changes and refresh display.
    */
   private void doEditCellDone( Event ev )
   {
      // The argument must be the edited text; editCellContentsDone calls equals on it, so null is
      // not allowed.
      String newCellContents = (String) ev.argument;
      editCellContentsDone( newCellContents );
      // No motion requested, do not move cursor.
      if ( ev.what == WHAT_NO_MOTION ) {
         updateCellContents();
      } else {
         // After moving, the new cell's contents are loaded and the cell is scrolled into view.
         processMotion( ev.what );
         updateCellContents();
         sheetScrollView.keepCellInView();
      }
   }
   
   /**
    * Focus goes back to the scroll view before the commit, so the caller no longer sees an edit in
    * progress.
    */
   private void editCellContentsDone( String newCellContents )
   {
      setFocusedChild( sheetScrollView );
      String oldCellContents = sheetTable.getCellContents();
      // Leave edit mode.
      cellContentsTextField.setEditable( false );
      // Unchanged text does not trigger a set or a recalculation.
      if ( ! newCellContents.equals( oldCellContents ) ) {
         sheetTable.setCellContents( newCellContents );
         sheetTable.calculate();
      }
   }
   
   private void toggleFullScreen()
   {
      setFullScreen( ! isFullScreen() );
      // Children are resized after the mode change because the window's width and height change
      // with it.
      sheetScrollView.resize( getWidth(), getHeight() );
      cellContentsTextField.resize();
      invalidate();
   }
   
   private boolean doShiftColumnLeft( Event ev )
   {
      DialogWindow  dialog = (DialogWindow) ev.argument;
      NumberEditor  widthEditor = (NumberEditor) dialog.getDescendantWithID( kColumnSettingsDialogPixels );
      int delta = widthEditor.getValue();
      return doShiftColumnLeft(delta);
   }
   
   /**
    * On the last column the adjustment is applied on the left side with the pixel count unchanged;
    * on any other column the width shrinks by the pixel count.
    */
   private boolean doShiftColumnLeft( int pixels )
   {
      if ( sheetTable.getColCursor() == sheetTable.nCols - 1 ) {
         return adjustColumnWidth( pixels, true );
      } else {
         return adjustColumnWidth( -pixels, false );
      }
   }
   
   private boolean doShiftColumnRight( Event ev )
   {
      DialogWindow  dialog = (DialogWindow) ev.argument;
      NumberEditor  widthEditor = (NumberEditor) dialog.getDescendantWithID( kColumnSettingsDialogPixels );
      int delta = widthEditor.getValue();
      return doShiftColumnRight( delta );
   }
   
   /**
    * Mirror of doShiftColumnLeft: on the last column the left side moves by minus the pixel count,
    * and elsewhere the column widens.
    */
   private boolean doShiftColumnRight( int pixels )
   {
      if ( sheetTable.getColCursor() == sheetTable.nCols - 1 ) {
         return adjustColumnWidth( -pixels, true );
      } else {
         return adjustColumnWidth( pixels, false );
      }
   }
   
   /**
    * On success the table is rebuilt from its own CSV so the new widths take effect; on failure
    * only the warning sound plays.
    */
   boolean adjustColumnWidth( int pixels, boolean left )
   {
      boolean success = sheetTable.adjustColumnWidth( pixels, left );
      if ( success ) {
         update( getCSV() );
      } else {
         Meta.play( 1879048194 );
      }
      return success;
   }
   
   /**
    * Same rebuild-or-sound rule as adjustColumnWidth.
    */
   boolean doFitColumnToCell( Event ev )
   {
      boolean success = sheetTable.adjustFitColumnToCell();
      if ( success ) {
         update( getCSV() );
      } else {
         Meta.play( 1879048194 );
      }
      return success;
   }
   
   private static flipsheet getFlipsheet()
   {
      return ( flipsheet ) Application.getCurrentApp();
   }
   
   /**
    * Logs the message and shows it in the application's error alert.
    */
   static void errorprint( String message )
   {
      DEBUG.p( "flipsheet error: " + message );
      AlertWindow alert = getFlipsheet().getAlert( kErrorAlert, getFlipsheet() );
      alert.setMessage( message );
      alert.show();
   }
   
   /**
    * An exception without a message is reported through the internal-error string built from its
    * toString.
    */
   static void errorprint( Exception ex )
   {
      String message = 
         ( ex.getMessage() == null ) ? StringFormat.fromRsrc( kStrInternalError, ex.toString() )
 
                 : ex.getMessage();
      errorprint( message );
      ex.printStackTrace();
   }
   
   /**
    * The operation name goes before the message, for example "save: disk full"; a null message
    * shows as "null".
    */
   static void errorprint( Exception ex, String operation )
   {
      String message = operation + ": " + ex.getMessage();
      errorprint( message );
   }
   
}
