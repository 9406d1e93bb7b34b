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
 * Window for a single sheet of a spreadsheet document.
 */
final class SheetWindow extends ScreenWindow implements Resources, Events, Constants {

    SheetScrollView sheetScrollView;
    SheetTable sheetTable;
    CellContentsTextField cellContentsTextField;
    String [] sheetNamesCache = null;

    public SheetWindow( String csv ) {
	buildWorld( csv );
	update();
    }

    void update( String csv ) {
	buildTable( csv );
	update();
    }

    void update() {
	updateCellContents();
    }

    private void buildWorld( String csv ) {
	setIcon( Application.getCurrentApp().getBitmap( -1005 ) );
	sheetScrollView = new SheetScrollView( getWidth(), getHeight() );
	addChild( sheetScrollView );
	cellContentsTextField = new CellContentsTextField( this );
	cellContentsTextField.setEditable( false );
	addChild( cellContentsTextField );
	cellContentsTextField.show();
	// The scroll view must exist before the table is attached to it.
	buildTable( csv );
	sheetScrollView.show();
	if ( getFocusedChild() == null ) {
	    setFocusedChild( sheetScrollView );
	}
    }

    private void buildTable( String csv ) {
	sheetTable = new SheetTable( csv );
	sheetScrollView.setSheetTable( sheetTable );
	sheetTable.show();
    }

    public void adjustActionMenuState() {
	/*
	 *	Some menu items are added only under certain conditions.
	 */
	ResourceDatabase resource = Application.getCurrentApp().getResources();
	Menu actionMenu = getActionMenu();
	// The menu is rebuilt on every call, so old items are cleared first to avoid duplicates.
	actionMenu.removeAllItems();	// clears previous menu stuff
	// The cancel items appear only while the cell text field has focus.
	if ( getFocusedChild() == cellContentsTextField ) {
	    // add edit menu items
	    actionMenu.addFromResource( resource, kMainMenuCancelResID, this );
	}

	MenuItem sheetMenuItem = actionMenu.addItem( resource.getString( kStrFlipsheetsMenu ) );
	Menu sheetMenu = resource.getMenu( kFlipsheetsSubMenu );
	adjustSheetMenuItems( sheetMenu );
	sheetMenuItem.addSubMenu( sheetMenu );

	actionMenu.addFromResource( resource, kMainMenuResID, this );
    }

    /**
     * @see SheetTable#toCSV(int,int,boolean,boolean)
     */
    String getCSV() {
	return getCSV( 0, 0, false, false );
    }

    String getCSV( int rows, int cols, boolean onLeft, boolean greedy ) {
	// get contents from edit field if it was changed
	if ( cellContentsTextField != null &&
	      cellContentsTextField == getFocusedChild() ) {
	    // Commits a pending edit before exporting, so text still being typed in the field is part
	    // of the CSV.
	    editCellContentsDone( cellContentsTextField.toString() );
	}
	return sheetTable.toCSV( rows, cols, onLeft, greedy );
    }

    void addDiscardRowsColumns( int rows, int cols, boolean onLeft, boolean greedy ) {
	// The table is rebuilt from CSV exported with the rows and columns added or dropped.
	update( getCSV( rows, cols, onLeft, greedy ) );
    }

    /**
     * @see Window#eventShortcut
     */
    public boolean eventShortcut( char shortcut, Event theEvent ) {
	switch ( shortcut ) {
	case 'D' :
	    sheetTable.invalidateMasterDependencies();
	    return true;
	case 'T' :
	    toggleFullScreen();
	    return true;
	case 'm' :
	    // 'm' and 'n' shift a column by 1 only with modifier 2 active. Otherwise they fall through
	    // to the default shortcut handling.
	    if ( theEvent.modifierIsActive( 2 ) ) {
		return doShiftColumnRight( 1 );
	    }
	    break;
	case 'n' :
	    if ( theEvent.modifierIsActive( 2 ) ) {
		return doShiftColumnLeft( 1 );
	    }
	    break;
	}
	return super.eventShortcut( shortcut, theEvent );
    }


// Events


    public boolean receiveEvent( Event event ) {

	// Events handled here count as consumed. Forwarded events report the handler's own result.
	boolean eaten = true;
	flipsheet app = getFlipsheet();

	switch ( event.type ) {

	case kAboutEvent :
	case kHelpEvent :
	case kMailFlipSheetEvent :
	case kImportFlipSheetEvent :
	case kShowInsertColumnsDialogEvent :
	case kEditOnLoad :
	case kInsertRowsEvent :
	case kDisplaySettingsEvent :
	case kInsertColumnsEvent :
	case kWelcomeEvent :
	case kFlipOutFlipSheetEvent :
	case kFlipInFlipSheetEvent :
	case kShowFlipOutFlipSheetEvent :
	case kShowSheetSettingsEvent :
	case kShowColumnSettingsEvent :
	case kShowCellSettingsEvent :
	case kSetFlipSheet :
	case kNewFlipSheet :
	case kConfirmDiscardRowsEvent :
	case kConfirmDiscardColumnsEvent :
	case kConfirmDiscardSheetEvent :
	case kDiscardSheetEvent :
	case kDiscardRowsEvent :
	case kDiscardColumnsEvent :
	    // let flipsheet, as the document, handle these
	    eaten = app.receiveEvent( event );
	    break;

	case kToggleTiling :
	    doToggleTiling();
	    break;

	case kEditCellCancel :
	    cancelEdit();
	    break;

	case kEditCell :
	    doEditCell( event );
	    break;

	case kColumnSettingsDialogShiftLeft :
	    doShiftColumnLeft( event );
	    break;

	case kColumnSettingsDialogShiftRight :
	    doShiftColumnRight( event );
	    break;

	case kEditCellDone :
	    doEditCellDone( event );
	    break;

	case kUpdateCell :
	    updateCellContents();
	    break;

	case kColumnSettingsDialogFitToCell :
	    doFitColumnToCell( event );
	    break;

	default :
	    eaten = super.receiveEvent( event );
	    break;
	}
	return eaten;
    }

    // Keyboard stuff

    /**
     *	Move the focus in some way in response to some kind of
     *	user motion input.
     *
     *	@param motion	1 to move forward along the wheel axis,
     *			2 to move to the next row, 3 to move to the
     *			previous row; skips locked cells
     */
    private void processMotion( int motion ) {
	switch ( motion ) {
	case WHAT_DOWN_OR_RIGHT_MOTION :
	    if ( sheetTable.isWheelAxisHorizontal() ) {
		// The do-while always moves at least once, then keeps skipping locked cells. It stops at
		// the last row even if that cell is locked.
		do {
		    sheetTable.forwardCell();
		} while ( sheetTable.isCellLocked() &&
			  sheetTable.getRowCursor() < sheetTable.nRows - 1 );
	    } else {
		do {
		    sheetTable.nextRow();
		} while ( sheetTable.isCellLocked() &&
			  sheetTable.getRowCursor() < sheetTable.nRows - 1 );
	    }
	    break;
	case WHAT_DOWN_MOTION :
	    do {
		sheetTable.nextRow();
	    } while ( sheetTable.isCellLocked() &&
		      sheetTable.getRowCursor() < sheetTable.nRows - 1 );
	    break;
	case WHAT_UP_MOTION :
	    do {
		sheetTable.previousRow();
	    } while ( sheetTable.isCellLocked() &&
		      sheetTable.getRowCursor() >= 1 );
	    break;
	}
    }

    // @see Window#eventKeyUp
    public boolean eventKeyUp( char key, Event theEvent ) {
	boolean eaten;

	// pass event on up chain if textfield is current focus
	if ( cellContentsTextField != null &&
		getFocusedChild() == cellContentsTextField ) {
	    eaten = super.eventKeyUp( key, theEvent );
	} else if ( key == '\r' ) {
	    eaten = true;
	    // Return starts an edit with selection on. On a locked cell it moves forward instead of
	    // beeping.
	    editCellContents( true );
	} else {
	    eaten = super.eventKeyUp( key, theEvent );
	}
	return eaten;
    }

    // @see Window#eventKeyDown
    public boolean eventKeyDown( char key, Event theEvent ) {
	// pass event on up chain if textfield is current focus
	if ( cellContentsTextField != null &&
		getFocusedChild() == cellContentsTextField ) {
	    return super.eventKeyDown( key, theEvent );
	}

	boolean eaten = true;

	switch ( key ) {
	case '\b' :
	    // Backspace starts the edit with empty text, clearing the cell.
	    editCellContents( false, "" );
	    break;
	case ' ' :
	    sheetTable.setWheelAxisHorizontal( !sheetTable.isWheelAxisHorizontal() );
	    break;
	default :
	    eaten = false;
	    break;
	}

	// Printable ASCII from '!' to '~' starts an edit with the current contents and forwards the
	// key to the field. Space never gets here because it toggles the wheel axis above.
	if ( eaten == false && key > ' ' && key <= '~' ) {
	    String s = sheetTable.getCellContents();
	    if ( s == null ) {
		s = "";
	    }
	    editCellContents( false, s, key, theEvent );
	    eaten = true;
	}
	if ( eaten == false ) {
	    eaten = super.eventKeyDown( key, theEvent );
	}
	return eaten;
    }

    // Cell and column manipulation

    /**
     *	Event handler for the edit-cell event.
     */
    private void doEditCell( Event event ) {
	// With no argument the edit starts from the cell's own contents. With an argument that string
	// is used, and a locked cell only beeps.
	if ( event.argument == null ) {
	    if ( sheetTable.isCellLocked() ) {
		processMotion( event.what );
	    } else {
		editCellContents( event.what == WHAT_DOWN_OR_RIGHT_MOTION );
	    }
	} else {
	    if ( sheetTable.isCellLocked() ) {
		// The same sound is played wherever an action is refused.
		Meta.play( 1879048194 );
	    } else {
		editCellContents( event.what == WHAT_DOWN_OR_RIGHT_MOTION,
		    (String) event.argument );
	    }
	}
    }

    /** Called when sheet edits are cancelled.  Calling this method causes
     *  the spreadsheet view to take focus. */
    final void cancelEdit() {
	updateCellContents();
	setFocusedChild( sheetScrollView );
    }

    /**
     *	Toggle whether sheet is full-screen or tiled with the contents edit
     *	window.
     */
    private void doToggleTiling() {
	if ( isTiled() ) {
	    sheetScrollView.setTiled( false );
	    updateCellContents();
	} else {
	    // When tiling is turned on the field is shown read-only; editing starts only through
	    // editCellContents.
	    cellContentsTextField.show();
	    cellContentsTextField.setEditable( false );
	    sheetScrollView.setTiled( true );
	    updateCellContents();
	}
    }

    /** Returns true if sheet is tiled */
    boolean isTiled() {
	return sheetScrollView.isTiled();
    }

    private int getSheetNumber() { return getFlipsheet().getSheetNumber(); }

    /**
     *	Set the sheet name in the names cache, the table and the window title.
     */
    void setSheetName( String newName ) {
	if ( newName == null ) {
	    return;
	}
	// getSheetNamesCache first sizes the array to the current sheet count.
	getSheetNamesCache()[ getSheetNumber() ] = newName;
	sheetTable.setSheetName( newName );
	setTitle( newName );
    }

    void invalidateSheetNames() {
	sheetNamesCache = null;
    }

    /**
     * Returns a string array of sheet names.
     */
    String [] getSheetNamesCache() {
	flipsheet app = getFlipsheet();
	int numSheets = app.getSheetCount();
	// Rebuilt when invalidated or when the sheet count changed, so indexing by sheet number below
	// stays in range.
	if ( sheetNamesCache == null || sheetNamesCache.length != numSheets ) {
	    sheetNamesCache = new String [ numSheets ];
	    for ( int i = 0; i < numSheets; ++i ) {
		try {
		    app.getDataStore();
		    sheetNamesCache[i] = new CSVParser( app.getCSV( i ) ).sheetName;
		} catch ( Exception e ) {
		    DEBUG.p( "Ignoring exception " + e + " trying to get name for sheet " + i );
		    e.printStackTrace();
		}
		// A sheet whose CSV throws or has no name falls back to the default name, so no entry is
		// ever left null.
		if ( sheetNamesCache[i] == null ) {
		    sheetNamesCache[i] = SheetTable.getDefaultSheetName( i );
		}
	    }
	}
	return sheetNamesCache;
    }

    /**
     *	Add sheet names to sheet menu
     */
    private void adjustSheetMenuItems( Menu sheetMenu ) {
	// Each sheet shown, followed by menu item for adding a sheet
	flipsheet app = getFlipsheet();
	String [] sheetNames = getSheetNamesCache();
	int numSheets = sheetNamesCache.length;
	for ( int i = 0; i < numSheets; ++i ) {
	    MenuItem m = sheetMenu.addItem( sheetNames[i],
		    kSetFlipSheet, i, null, this );
	    // Only the first ten sheets get the digit shortcuts 0 to 9. getSheetMenuItem finds items
	    // by these shortcuts, so a later sheet cannot be checked.
	    if ( i < 10 ) {
		m.setShortcut( (char)('0' + i) );
	    }
	}
	if ( numSheets < flipsheet.MAX_SHEETS ) {
	    MenuItem add = sheetMenu.addItem( app.getString( kStrNewFlipsheet ),
		    kNewFlipSheet, numSheets, null, this );
	    add.setShortcut( 'n' );
	}
	MenuItem current = getSheetMenuItem( sheetMenu, getSheetNumber() );
	if ( current != null ) {
	    current.setChecked( true );
	}
    }

    private MenuItem getSheetMenuItem( Menu menu, int sheetNumber ) {
	MenuItem ret = null;
	// Out-of-range sheet numbers return null rather than building a shortcut character from them.
	if ( sheetNumber >= 0 && sheetNumber < flipsheet.MAX_SHEETS ) {
	    ret = menu.getItemFromShortcut( (char)('0'+sheetNumber) );
	}
	return ret;
    }


    /**
     *	Start a cell edit on current cell with default string.
     */
    private void editCellContents( boolean select ) {
	if ( sheetTable.isCellLocked() ) {
	    // With select set, a locked cell moves on rather than refusing the edit.
	    if ( select ) {
		processMotion( WHAT_DOWN_OR_RIGHT_MOTION );
	    } else {
		Meta.play( 1879048194 );
	    }
	} else {
	    editCellContents( select, sheetTable.getCellContents() );
	}
    }

    /**
     *	Start a cell edit with text field specified
     */
    private void editCellContents( boolean select, String defaultText ) {
	if ( sheetTable.isCellLocked() ) {
	    Meta.play( 1879048194 );
	    return;
	}
	cellContentsTextField.editCellContents( select, defaultText );
	updateSubTitle();
	invalidate();
    }

    /**
     *	Start cell edit with specified text, then pass the typed
     *	character to the text field as a key down and key up.
     */
    private void editCellContents( boolean selectAll,
	    String defaultText, char key, Event theEvent ) {
	if ( sheetTable.isCellLocked() ) {
	    Meta.play( 1879048194 );
	    return;
	}
	cellContentsTextField.editCellContents( selectAll, defaultText );
	// The key-down copy is aimed at the text field, and the key-up event is copied from it. Down
	// is delivered before up, as with a real keystroke.
	Event textFieldKeyDownEvent = new Event( theEvent );
	textFieldKeyDownEvent.setListener( cellContentsTextField );
	textFieldKeyDownEvent.type = -6;
	Event textFieldKeyUpEvent = new Event( textFieldKeyDownEvent );
	textFieldKeyUpEvent.type = -5;
	cellContentsTextField.eventKeyDown( key, textFieldKeyDownEvent );
	cellContentsTextField.eventKeyUp( key, textFieldKeyUpEvent );
	updateSubTitle();
	invalidate();
    }

    /**
     *	Update the edit cell text field with current contents.
     */
    private void updateCellContents() {
	String s = sheetTable.getCellContents();
	cellContentsTextField.setContents( s );
	if ( !isTiled() ) {
	    // The field stays hidden whenever the sheet is not tiled, even after its contents are
	    // refreshed.
	    cellContentsTextField.hide();
	}
	updateSubTitle();
    }

    /**
     *	Update window's subtitle with current cell data.
     */
    private void updateSubTitle() {
	String s = sheetTable.getCellAsString();
	// An empty cell string is treated as absent, so the subtitle shows just the cell name.
	if ( s == null || s.length() == 0 ) {
	    s = null;
	}
	// Locked cells get an extra marker character after the name.
	if ( sheetTable.isCellLocked() ) {
	    if ( s != null ) {
		setSubTitle( sheetTable.getCellName() + " " + (char)0xF005 + (char)0xF00C + s );
	    } else {
		setSubTitle( sheetTable.getCellName() + " " + (char)0xF005 );
	    }
	} else {
	    if ( s != null ) {
		setSubTitle( sheetTable.getCellName() + " " + (char)0xF00C + s );
	    } else {
		setSubTitle( sheetTable.getCellName() );
	    }
	}
    }

    /**
     *	Event handler for the edit-cell-done event.
     */
    private void doEditCellDone( Event event ) {
	editCellContentsDone( (String)event.argument );
	// WHAT_NO_MOTION keeps the cursor in place. Any other motion moves first, then refreshes the
	// field and scrolls so the new cell stays visible.
	if ( event.what == WHAT_NO_MOTION ) {
	    updateCellContents();
	} else {
	    processMotion( event.what );
	    updateCellContents();
	    sheetScrollView.keepCellInView();
	}
    }

    /**
     * Change contents of current cell and recalculate, if the contents
     * changed.
     *
     * @param contents	New cell contents
     */
    private void editCellContentsDone( String contents ) {
	// contents must not be null. Recalculation runs only when the text differs from the stored
	// contents.
	setFocusedChild( sheetScrollView );
	String oldContents = sheetTable.getCellContents();
	cellContentsTextField.setEditable( false );
	if ( !contents.equals( oldContents ) ) {
	    sheetTable.setCellContents( contents );
	    sheetTable.calculate();
	}
    }

    /**
     *	Toggle window to fill screen, or show window on top of screen
     */
    private void toggleFullScreen() {
	setFullScreen( !isFullScreen() );
	// Child sizes are taken from the window, so they must be refreshed after the full-screen state
	// changes.
	sheetScrollView.resize( getWidth(), getHeight() );
	cellContentsTextField.resize();
	invalidate();
    }

    /**
     *	Event handler for the shift-column-left event.
     */
    private boolean doShiftColumnLeft( Event theEvent ) {
    	DialogWindow dialog = (DialogWindow)theEvent.argument;
	NumberEditor textField = (NumberEditor)dialog.getDescendantWithID( kColumnSettingsDialogPixels );
	int n = textField.getValue();
	return doShiftColumnLeft( n );
    }

    private boolean doShiftColumnLeft( int n ) {
	// On the last column the sign is reversed and the left flag is set. For example n = 5 gives
	// adjustColumnWidth(5, true) there and adjustColumnWidth(-5, false) elsewhere.
	if ( sheetTable.getColCursor() == sheetTable.nCols - 1 ) {
	    return adjustColumnWidth( n, true );
	} else {
	    return adjustColumnWidth( -n, false );
	}
    }

    /**
     *	Event handler for the shift-column-right event.
     */
    private boolean doShiftColumnRight( Event theEvent ) {
    	DialogWindow dialog = (DialogWindow)theEvent.argument;
	NumberEditor textField = (NumberEditor)dialog.getDescendantWithID( kColumnSettingsDialogPixels );
	int n = textField.getValue();
	return doShiftColumnRight( n );
    }

    private boolean doShiftColumnRight( int n ) {
	// Mirror of doShiftColumnLeft: n = 5 gives (-5, true) on the last column and (5, false)
	// elsewhere.
	if ( sheetTable.getColCursor() == sheetTable.nCols - 1 ) {
	    return adjustColumnWidth( -n, true );
	} else {
	    return adjustColumnWidth( n, false );
	}
    }

    /**
     * Change width of current column and rebuild the table from the
     * result; beeps if the change is not possible.
     *
     * @param delta	Pixels to change width by
     * @param left	Passed on to {@link SheetTable#adjustColumnWidth}
     */
    boolean adjustColumnWidth( int delta, boolean left ) {
	boolean success = sheetTable.adjustColumnWidth( delta, left );
	if ( success ) {
	    // The table is rebuilt from its own CSV after a width change, which also commits any
	    // pending edit.
	    update( getCSV() );
	} else {
	    Meta.play( 1879048194 );
	}
	return success;
    }

    /**
     *	Event handler for the fit-column-to-cell event.
     */
    boolean doFitColumnToCell( Event theEvent ) {
	boolean success = sheetTable.adjustFitColumnToCell();
	if ( success ) {
	    update( getCSV() );
	} else {
	    Meta.play( 1879048194 );
	}
	return success;
    }

    /**
     *	Get a reference to the application instance
     */
    private static flipsheet getFlipsheet() {
	return (flipsheet)Application.getCurrentApp();
    }

    // used by parsing errors
    static void errorprint( String s ) {
	final String prefix = "flipsheet error: ";
	DEBUG.p( prefix + s );
	AlertWindow a = getFlipsheet().getAlert( kErrorAlert, getFlipsheet() );
	a.setMessage( s );
	a.show();
    }

    static void errorprint( Exception e ) {
	// When the exception has no message, a formatted internal-error string built from e.toString()
	// is shown instead.
	errorprint( e.getMessage() != null ? e.getMessage() :
			StringFormat.fromRsrc( kStrInternalError, e.toString() ) );
	e.printStackTrace();
    }

    static void errorprint( Exception e, String msg ) {
	errorprint( msg + ": " + e.getMessage() );
    }


}
