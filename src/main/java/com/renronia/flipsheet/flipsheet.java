/*
 * Keeps a set of spreadsheets as CSV text, one DataStore record per sheet, and shows the current
 * one (record index sheetNumber) in a single shared SheetWindow. Menu commands and dialog buttons
 * arrive as events in receiveEvent, which hands each to a handler that reads the dialog's widgets
 * and changes the window, its SheetTable or the store. Moving to another sheet first writes the
 * window's CSV back into the current record through saveSheet, then loads the new record and
 * refreshes sheetUID so resume can tell whether the slot still holds the same record. Display
 * flags live in a SettingsDB as 0/1 integers, and sheets can be sent to another user over
 * HiptopConnection, received through networkEvent, or handed to the Email application.
 */
package com.renronia.flipsheet;

import danger.app.Application;
import danger.app.DataStore;
import danger.app.Event;
import danger.app.IPCMessage;
import danger.app.Registrar;
import danger.app.SettingsDB;
import danger.app.SettingsDBException;
import danger.audio.Meta;
import danger.internal.Date;
import danger.net.HiptopConnection;
import danger.net.HiptopTransaction;
import danger.net.URL;
import danger.net.URLException;
import danger.ui.AlertWindow;
import danger.ui.CheckBox;
import danger.ui.Color;
import danger.ui.DialogWindow;
import danger.ui.EditText;
import danger.ui.NumberEditor;
import danger.ui.PopupMenu;
import danger.ui.Screen;
import danger.ui.StaticTextBox;
import danger.ui.TextField;
import danger.ui.TextInputAlertWindow;
import danger.util.DEBUG;
import danger.util.format.StringFormat;

public final
class flipsheet
extends Application
implements Resources, Events
{
    static final String
    CSV_DATASTORE_NAME = "CSV";

    static final
    int MAX_COLOR_SHEETS = 20;

    static final
    int MAX_GRAY_SHEETS = 10;

    /**
     * Fixed when the class loads: 20 sheets on a color screen, 10 otherwise; setSheetNumber and
     * makeNewSheet both stop at this bound.
     */
    static final
    int MAX_SHEETS = Screen.isColor() ? MAX_COLOR_SHEETS : MAX_GRAY_SHEETS;

    /**
     * Static and created lazily in resume; saveSheet, getSheetTable and most handlers dereference
     * it, so they rely on resume having run first.
     */
    private static
    SheetWindow sheetWindow;

    /**
     * Index of the current sheet's record in the CSV DataStore; it doubles as the slot putCSV
     * writes to.
     */
    int sheetNumber = 0;

    /**
     * DataStore record UID of the sheet at sheetNumber, saved whenever
     * sheetNumber is set. In {@link #resume()}, if sheetNumber no longer
     * identifies the same record UID (the record in that slot has been
     * replaced), the current sheetWindow is thrown away and a new one is
     * made for the current sheetNumber.
     */
    int sheetUID = -1;

    static final String
    SETTINGS_DB = "flipsheet";

    /**
     * Holds the three display flags below as integers, 1 for true and 0 for false.
     */
    SettingsDB settings;

    static final String
    SHOW_DESCENDERS = "showDescenders";

    /**
     * Shown inverted in the display settings dialog as the "compact" check box.
     */
    boolean showDescenders = false;

    static final String
    USE_OUTLINE = "useOutline";

    /**
     * Defaults to on for grayscale screens and off for color ones; restoreSettings falls back to
     * the same rule.
     */
    boolean useOutline = ! Screen.isColor();

    static final String
    ACCEPT_FLIPS = "acceptFlips";

    /**
     * When false, networkEvent logs and drops incoming sheets instead of showing them.
     */
    boolean acceptFlips = true;

    boolean exactTableWidth = false;

    public flipsheet()
    {
        // On first run no store exists, so one is created and seeded with two sheets from string
        // resources, and a welcome event is queued; either way the store is then registered for
        // auto-sync notifications.
        DataStore ds = getDataStore();
        if (ds == null) {
            DEBUG.p("flipsheet: no datastore found");
            ds = DataStore.createDataStore(CSV_DATASTORE_NAME, true);
            DEBUG.p("flipsheet: ds = "+ds);
            ds.addRecord(getString(kDefaultInitialFlipsheetCSV1).getBytes());
            ds.addRecord(getString(kDefaultInitialFlipsheetCSV2).getBytes());
            DEBUG.p("count = "+ds.getRecordCount());
            new Event(this, kWelcomeEvent).sendToTarget();
        }
        ds.setAutoSyncNotifyee(this);
        DataStore.registerListenerForAutoSyncDone(this);

        // The settings database is looked up before it is opened, so the result says whether
        // stored values exist to read or defaults must be written.
        boolean oldSettings = SettingsDB.findDB(SETTINGS_DB);
        settings = new SettingsDB(SETTINGS_DB, true);
        if (oldSettings) restoreSettings();
        else initSettings();
    }


    private
    void initSettings()
    {
        // Writes the current field defaults so later reads in restoreSettings find every key.
        settings.setIntValue(SHOW_DESCENDERS, showDescenders ? 1 : 0);
        settings.setIntValue(USE_OUTLINE, useOutline ? 1 : 0);
        settings.setIntValue(ACCEPT_FLIPS, acceptFlips ? 1 : 0);
    }

    private
    void restoreSettings()
    {
        // Each key is read in its own try block, so one missing key (SettingsDBException) leaves
        // only that field at its default.
        try {
            showDescenders =
                settings.getIntValue(SHOW_DESCENDERS) != 0;
        }
        catch (SettingsDBException e) {}

        try {
            useOutline =
                settings.getIntValue(USE_OUTLINE) != 0;
        }
        catch (SettingsDBException e) {
            useOutline = ! Screen.isColor();
        }

        try {
            acceptFlips =
                settings.getIntValue(ACCEPT_FLIPS) != 0;
        }
        catch (SettingsDBException e) {}
    }

    @Override
    public
    void suspend()
    {
        // The current sheet is stored before empty records are pruned; removeEmptySheets never
        // drops the current index anyway.
        saveSheet();
        removeEmptySheets();
        super.suspend();
    }

    @Override
    public
    boolean receiveEvent(Event e)
    {
        // Handled events report true; anything unmatched goes to the superclass and its answer is
        // returned. 32807 and 32815 are the codes resume posts for the locked and expired alerts.
        boolean consumed = true;
        switch (e.type) {
        case 32768:
        case kReturnToLauncher:
                returnToLauncher();
                break;
            case kAboutEvent:
                showAbout();
                break;
            case kInsertRowsEvent:
                doInsertRows(e);
                break;
            case kDiscardRowsEvent:
                doDiscardRows(e);
                break;
            case kShowInsertColumnsDialogEvent:
                showInsertColumnsDialog();
                break;
            case kInsertColumnsEvent:
                doInsertColumns(e);
                break;
            case kConfirmDiscardRowsEvent:
                // Confirmation dialogs and alerts target this object, so their buttons come back
                // here as the matching discard events with the dialog in e.argument.
                showDialog(kConfirmDiscardRowsDialog, this);
                break;
            case kConfirmDiscardColumnsEvent:
                showDialog(kConfirmDiscardColumnsDialog, this);
                break;
            case kConfirmDiscardSheetEvent:
                showAlert(kConfirmDiscardSheetAlert, this);
                break;
            case kDiscardColumnsEvent: // Incoming from dialog
                    doDiscardColumns(e);
                break;
            case kMailFlipSheetEvent:
                doMailSheet(e);
                break;
            case kFlipOutFlipSheetEvent:
                doFlipOutFlipSheet(e);
                break;
            case kImportFlipSheetEvent:
                doImportFlipSheet(e);
                break;
            case kFlipInFlipSheetEvent:
                doFlipInFlipSheet(e);
                break;
            case kHelpEvent:
                showHelp();
                break;
            case kShowFlipOutFlipSheetEvent:
                showTextInputAlert(kFlipOutFlipSheetTIA, this);
                break;
            case kEditOnLoad:
                showOnLoadEditor();
                break;
            case kSetOnLoadEvent:
                doSetOnLoad(e);
                break;
            case kDiscardSheetEvent: // From dialog box
                    doDiscardSheet(e);
                break;
            case kNewFlipSheet:
                doNewFlipSheet(e);
                break;
            case kDisplaySettingsEvent:
                showDisplaySettings();
                break;
            case kDisplaySettingsDoneEvent:
                doDisplaySettingsDoneEvent(e);
                break;
            case kShowSheetSettingsEvent:
                showSheetSettingsDialog();
                break;
            case kSheetSettingsEvent:
                doSheetSettings(e);
                break;
            case kCellSettingsEvent:
                doCellSettings(e);
                break;
            case kShowColumnSettingsEvent:
                showColumnSettings();
                break;
            case kShowCellSettingsEvent:
                showCellSettingsDialog();
                break;
            case kCSVEditDoneEvent:
                doCSVEditDone(e);
                break;
            case kSetFlipSheet:
                doSetSheetNumber(e);
                break;
            case kWelcomeEvent:
                showWelcome();
                break;
            case 32807:
                showLockedBundleAlert();
                break;
            case 32815:
                showExpiredBundleAlert();
                break;
            default:
                consumed = super.receiveEvent(e);
        }

        return consumed;
    }

    private
    void showLockedBundleAlert()
    {
        // The message is filled in with string resource 2, the same string resume compares with
        // the start of the user name.
        AlertWindow a = getAlert(9, this);
        a.setMessage(
            StringFormat.fromRsrc(
                8,
                getString(2)
            )
        );

        a.show();
    }

    private
    void showEvaluationBundleAlert()
    {
        AlertWindow a = getAlert(44, this);
        a.setMessage(StringFormat.fromRsrc(36, getString(34)));
        // Closes itself through setAutoDismiss(1000, null); the expired alert below shows the same
        // message but stays until dismissed.
        a.setAutoDismiss(1000, null);
        a.show();
    }

    private
    void showExpiredBundleAlert()
    {
        AlertWindow a = getAlert(37, this);
        a.setMessage(StringFormat.fromRsrc(36, getString(34)));
        a.show();
    }

    public
    void resume()
    {
        System.err.println(
            "flipsheet: Version = "+getString(ID_VERSION)
        );
        DataStore ds = getDataStore();

        // A mismatch means the record now at sheetNumber has a different UID from the one last
        // loaded, so the existing window shows stale data.
        boolean mismatch =
            ds != null && ds.getRecordUID(sheetNumber) != sheetUID;

        // Sheet names cached by the old window are invalidated before it is replaced.
        if (sheetWindow != null && mismatch) {
            sheetWindow.invalidateSheetNames();
        }

        // The window is rebuilt from the stored CSV for the current slot, and the UID is recorded
        // so the next resume compares against this record.
        if (sheetWindow == null || mismatch) {
            sheetWindow = new SheetWindow(getCSV());
            sheetWindow.setTitle(getString(kStrSheetWindowTitle));
            if (ds != null) {
                sheetUID = ds.getRecordUID(sheetNumber);
            }
        }

        // Refresh runs even when the window is reused, and the title is replaced by the sheet's
        // own name, overriding the generic title set at creation.
        sheetWindow.update();
        sheetWindow.setTitle(getSheetTable().getSheetName());

        sheetWindow.show();

        // If the string resource is non-empty and the user name does not start with it, an event
        // is posted that leads to showLockedBundleAlert.
        String user = getString(2);
        if (user.length() > 0
                &&
            !HiptopConnection.getUserName().startsWith(user)) {
            new Event(this, 32807).sendToTarget();
        }

        // A resource longer than one character enables the cutoff check: from the fixed cutoff
        // date onward the expired alert is posted, before it the evaluation alert shows.
        String expirationDate = getString(34);
        if (expirationDate.length() > 1) {
            if ((new Date()).compareTo(new Date(2004, 12, 31)) >= 0) {
                new Event(this, 32815).sendToTarget();
            }
            else {
                showEvaluationBundleAlert();
            }
        }
    }

    /**
     * Looked up by name on every call; it returns null when the store does not exist, which
     * several callers test for.
     */
    DataStore getDataStore()
    {
        return DataStore.findDataStore(CSV_DATASTORE_NAME);
    }

    void saveSheet()
    {
        // Writes the window's current CSV into record sheetNumber through putCSV.
        putCSV(sheetWindow.getCSV());
    }

    /**
     * Starts at index 1, so record 0 is never removed, and the current sheet is kept even if
     * empty.
     */
    private
    void removeEmptySheets()
    {
        DataStore ds = getDataStore();
        if (ds != null) {
            for (int i = 1; i < getSheetCount(); i++) {
                // After a removal later records shift down one: sheetNumber drops if the removed
                // index was below it, and i is stepped back to recheck the record now at i, while
                // getSheetCount is reread each pass. With records [A, "", "", B] and sheetNumber
                // 3, index 1 goes twice, leaving [A, B] and sheetNumber 1.
                if (i != sheetNumber && ds.getRecordData(i).length == 0) {
                    DEBUG.p("flipsheet: Dropping empty record "+i);
                    ds.removeRecord(i);
                    if (i < sheetNumber) sheetNumber--;           
                    i--; // the following record now has index i
                }
            }
        }
    }

    void putCSV(String csv)
    {
        DataStore ds = getDataStore();
        DEBUG.p("flipsheet: putting CSV to "+ds);
        if (ds == null) {
            // Shouldn't happen, since on start, we create
            // a data store if one isn't found.
            //
            throw new RuntimeException("Cannot happen -- no DataStore CSV");
        }
        // When sheetNumber is at or past the end the CSV is appended; makeNewSheet sets
        // sheetNumber to the count, so the append lands at that index.
        if (ds.getRecordCount() <= sheetNumber) {
            ds.addRecord(csv.getBytes());
        } else {
            ds.setRecordData(sheetNumber, csv.getBytes());
        }
        // After each write the store is asked not to be discarded on reboot.
        ds.discardOnReboot(false);

        DEBUG.p("flipsheet: Record "
            +sheetNumber+" set: total bytes = "+ds.getBytesUsed()
        );
    }

    String getCSV()
    {
        return getCSV(sheetNumber);
    }

    /**
     * Returns null when the record yields no data; the store is used without a null check, unlike
     * putCSV.
     */
    String getCSV(int sn)
    {
        String result = null;

        DataStore ds = getDataStore();
        byte[] rec = ds.getRecordData(sn);

        if (rec != null) result = new String(rec);
        else DEBUG.p("flipsheet: Got empty CSV result for "+sn);

        return result;
    }

    /**
     * The current sheet is saved before the limit is checked, so it is stored even when false is
     * returned because MAX_SHEETS records already exist.
     */
    boolean makeNewSheet() {
        //
        // Store away the current sheet 
        //
        saveSheet();

        if (getSheetCount() >= MAX_SHEETS) return false;
        // The new sheet takes the next free index, and setSheetNumberTail then stores it so the
        // count grows by one.
        setSheetNumber(getSheetCount());
        return true;
    }

    private
    void doSetSheetNumber(Event e) {
        setSheetNumber(e.data);
    }

    /**
     * Choosing the current number does nothing, not even a save; numbers outside 0 to MAX_SHEETS-1
     * play a sound and change nothing.
     */
    void setSheetNumber(int i) {
        if (i == sheetNumber) return;

        if (i < 0 || i >= MAX_SHEETS) {
            DEBUG.p("flipsheet: sheet number out of range: "+i);
            Meta.play(1879048196);
            return;
        }

        saveSheet();
        setSheetNumberTail(i);
    }

    /**
     * Switches without saving the previous sheet, which lets doDiscardSheet call it after the old
     * record is gone.
     */
    private
    void setSheetNumberTail(int i) {
        sheetNumber = i;
        sheetWindow.update(getCSV());

        //
        // The sheet may have been a new sheet added at the end
        // of the list of existing sheets. Put that sheet into
        // the datastore so it appears in the sheet count.
        //
        if (sheetNumber >= getSheetCount()) saveSheet();

        DataStore ds = getDataStore();
        if (ds != null) {
            sheetUID = ds.getRecordUID(sheetNumber);
        }

        sheetWindow.setTitle(getSheetTable().getSheetName());

        Meta.play(1879048195);
    }

    /**
     * setSheetNumberTail is used rather than setSheetNumber because a save would write the
     * discarded sheet's CSV, still in the window, into the neighbouring record.
     */
    void doDiscardSheet(Event e)
    {
        int i = sheetNumber;
        DataStore ds = getDataStore();
        if (ds != null) {
            DEBUG.p("flipsheet: deleting sheet record "+i);
            ds.removeRecord(i);

            Meta.play(1879048283);

            // The previous sheet is shown, or index 0 when the first was discarded; with four
            // sheets, discarding 2 shows 1, and discarding 0 shows the former sheet 1, now at
            // index 0.
            setSheetNumberTail(i == 0 ? 0 : i-1);
        }
    }

    void doInsertRows(Event e) {
        // Adds one row; the event carries nothing that is used.
        sheetWindow.addDiscardRowsColumns(1, 0, false, false);
    }

    void doDiscardRows(Event e) {
        //
        // e.argument is the dialog holding the number of rows to discard.
        //
        int nRows = ((NumberEditor)((DialogWindow)e.argument)
                    .getDescendantWithID(kDiscardRowsRows)).getValue();
        // A negative row count tells addDiscardRowsColumns to remove rows rather than add them.
        sheetWindow.addDiscardRowsColumns(-nRows, 0, false, false);
        Meta.play(1879048283);
    }

    void doDiscardColumns(Event e) {
        // The dialog's number editor gives how many columns to remove, passed negated as for rows.
        int nColumns = ((NumberEditor)((DialogWindow)e.argument)
                            .getDescendantWithID(kDiscardColumnsColumns)).getValue();
        sheetWindow.addDiscardRowsColumns(0, -nColumns, false, false);
        Meta.play(1879048283);
    }

    void showInsertColumnsDialog() {
        DialogWindow dw = getDialog(kInsertColumnsDialog, this);
        dw.show();
    }

    void doInsertColumns(Event e) {
        DialogWindow dw = (DialogWindow)e.argument;
        // Both popups report the chosen menu item's ID, compared below against the dialog's item
        // constants.
        int how = ((PopupMenu)dw.getDescendantWithID(kInsertColumnsDialogHowMenuPopupWidget)).getValueAsItemID();
        int where = ((PopupMenu)dw.getDescendantWithID(kInsertColumnsDialogWhereMenuPopupWidget)).getValueAsItemID();

        boolean insertOnLeft = (where == kInsertColumnsDialogWhereOnLeft);
        boolean makeTableWider = (how == kInsertColumnsDialogHowMakeTableWider);

        //
        // Add one column on the left or right, either keeping
        // the table width or making the table wider.
        //
        sheetWindow.addDiscardRowsColumns(0, 1, insertOnLeft, makeTableWider);
    }

    private
    void showAbout()
    {
        AlertWindow a = getAlert(kAboutAlert, this);
        String user = getString(kLockedBundleUser);

        // The version string gains a "-" suffix with the resource value only when that resource is
        // non-empty.
        String v = user.length() == 0
                    ? getString(ID_VERSION)
                    : getString(ID_VERSION)+"-"+user;

        a.setMessage(StringFormat.fromRsrc(kAboutAlertText, v));
        a.show();
    }

    private
    void showWelcome()
    {
        AlertWindow a = getAlert(kWelcomeAlert, this);
        a.show();
    }

    void showHelp()
    {
        try {
            // The help address is the resource URL with the version appended; a URLException is
            // only printed.
            URL.gotoURL(getString(kHelpURL)+getString(ID_VERSION));
        }
        catch (URLException e) {
            SheetWindow.errorprint(e);
        }
    }

    /**
     * Check boxes are filled from the current fields, so the dialog opens showing the stored
     * state.
     */
    private
    void showDisplaySettings()
    {
        DialogWindow
        settingsDialog = getDialog(kDisplaySettingsDialog, this);

        //
        // Note that 'showDescenders' has to be inverted to display 'compact.'
        //
        boolean
        compact = ! showDescenders;
        ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsCompactCheckBox))
            .setValue(compact ? 1 : 0);
        ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsUseOutlineCheckBox))
            .setValue(useOutline ? 1 : 0);
        ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsAcceptFlipsCheckBox))
            .setValue(acceptFlips ? 1 : 0);

        settingsDialog.show();
    }

    private
    void doDisplaySettingsDoneEvent(Event e)
    {
        DialogWindow
        settingsDialog = (DialogWindow)e.argument;

        SheetTable
        sheetTable = getSheetTable();

        //
        // Note that 'compact' has to be inverted to set 'showDescenders.'
        //
        int compact =
            ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsCompactCheckBox)).getValue();
        // Compact unchecked means descenders shown; each flag is stored as 0/1 and applied to the
        // table, and the scroll view's bottom is recomputed after the descender change.
        showDescenders = compact == 0;
        settings.setIntValue(SHOW_DESCENDERS, showDescenders ? 1 : 0);
        sheetTable.setShowDescenders(showDescenders);
        sheetWindow.sheetScrollView.calcBottom();

        int val = ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsUseOutlineCheckBox)).getValue();
        useOutline = val != 0;
        settings.setIntValue(USE_OUTLINE, useOutline ? 1 : 0);
        sheetTable.setUseOutline(useOutline);

        int
        val1 = ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsAcceptFlipsCheckBox)).getValue();
        // This flag is only stored; it takes effect at the next networkEvent.
        acceptFlips = val1 != 0;
        settings.setIntValue(ACCEPT_FLIPS, acceptFlips ? 1 : 0);
    }

    private
    void showOnLoadEditor()
    {
        DialogWindow
        onLoadEditor = getDialog(kEditOnLoadDialog, this);

        EditText t = (EditText)onLoadEditor.getDescendantWithID(kEditOnLoadTextID);
        t.setText(getSheetTable().getOnLoadText());
        onLoadEditor.show();
    }

    private
    void doSetOnLoad(Event e) {
        DialogWindow onLoadEditor = (DialogWindow)e.argument;

        EditText t = (EditText)onLoadEditor.getDescendantWithID(kEditOnLoadTextID);

        // A missing text widget leaves the on-load text unchanged.
        if (t == null) return;

        getSheetTable().setOnLoadText(t.toString());
    }

    private
    void showCSVEditor() {
        String csv = sheetWindow.getCSV();

        // A null CSV opens as an empty editor, and the text is selected so typing replaces it.
        if (csv == null) csv = "";

        DialogWindow editCSVEditor = getDialog(kEditCSVDialog, this);

        EditText t = (EditText)editCSVEditor.getDescendantWithID(kEditCSVTextID);

        t.setText(csv);
        t.selectAll();

        editCSVEditor.show();
    }

    private
    void doCSVEditDone(Event e) {
        DialogWindow editCSVEditor = (DialogWindow)e.argument;

        EditText t = (EditText)editCSVEditor.getDescendantWithID(kEditCSVTextID);

        if (t == null) return;

        // The edited text is read with CRLF line ends, loaded into the window and stored at once
        // by saveSheet.
        sheetWindow.update(
            t.getStringCRLF()
        );

        saveSheet();
    }

    private
    void showSheetSettingsDialog() {
        SheetTable sheetTable = getSheetTable();

        DialogWindow
        d = getDialog(kSheetSettingsDialog, this);

        TextField t = (TextField)d.getDescendantWithID(kSheetSettingsDialogName);
        t.setText(sheetTable.getSheetName());
        t.selectAll();

        NumberEditor t1 = (NumberEditor)d.getDescendantWithID(kSheetSettingsDialogPrecision);
        t1.setValue(sheetTable.getPrecision());

        NumberEditor n = (NumberEditor)d.getDescendantWithID(kSheetSettingsDialogSheetNumber);
        n.setValue(getSheetNumber());
        // The sheet number editor is capped at the last existing index, so only an occupied slot
        // can be chosen.
        n.max(getSheetCount()-1);

        d.show();
    }

    private
    void doSheetSettings(Event e) {
        DialogWindow dialog = (DialogWindow)e.argument;
        SheetTable sheetTable = getSheetTable();

        String name = ((TextField)dialog.getDescendantWithID(kSheetSettingsDialogName)).toString();
        int precision = ((NumberEditor)dialog.getDescendantWithID(kSheetSettingsDialogPrecision))
                            .getValue();
        int sn = ((NumberEditor)dialog.getDescendantWithID(kSheetSettingsDialogSheetNumber)).getValue();

        String oldDefaultName =
            StringFormat.fromRsrc(kStrSheetFormat, ""+sheetNumber);

        // An empty name, or a default name being moved to another position, becomes the default
        // name for the new number; a custom name is kept. With sheet 2 still holding the default
        // name for "2", moving it to 5 renames it to the default for "5".
        if (name.length() == 0
                ||
            (sn != sheetNumber && sheetTable.getSheetName().equals(
                                    oldDefaultName)
            )
        ) {
            name = StringFormat.fromRsrc(kStrSheetFormat, ""+sn);
        }

        sheetWindow.setSheetName(name);

        sheetTable.setPrecision(precision);

        // The window still holds this sheet's data, so after the swap it belongs to slot sn;
        // sheetNumber and sheetUID follow it, and the record that was at sn moves to the old slot.
        if (sheetNumber != sn) {
            //
            // Swap the current sheet data with the sheet data
            // at the numbered position in the DataStore, set
            // the current sheet number and record UID, and
            // invalidate the cached sheet names.
            //
            getDataStore().swapRecords(sheetNumber, sn);
            sheetNumber = sn;
            sheetUID = getDataStore().getRecordUID(sheetNumber);

            sheetWindow.invalidateSheetNames();
        }

        sheetTable.calculate();
    }

    private
    void showCellSettingsDialog()
    {
        DialogWindow
        cellSettingsDialog = getDialog(kCellSettingsDialog, this);

        SheetTable sheetTable = getSheetTable();
        CheckBox t = (CheckBox)cellSettingsDialog.getDescendantWithID(kCellSettingsDialogLocked);
        // The dialog is prefilled from the current cell: its lock state and its two colors as
        // names or '#' values from colorToString.
        t.setValue(sheetTable.isCellLocked() ? 1 : 0);

        TextField t1 = (TextField)cellSettingsDialog.getDescendantWithID(kCellSettingsDialogFG);
        t1.setText(
            colorToString(((SheetTableCell)sheetTable.getCell())
                            .foregroundColor)
        );

        TextField t2 = (TextField)cellSettingsDialog.getDescendantWithID(kCellSettingsDialogBG);
        t2.setText(
            colorToString(((SheetTableCell)sheetTable.getCell())
                            .backgroundColor)
        );

        cellSettingsDialog.show();
    }

    /**
     * Changes are not applied to the cell directly; each one that differs from the cell becomes a
     * command appended to the sheet's on-load text, such as "setcolor(red, " followed by the cell
     * name and ")".
     */
    private
    void doCellSettings(Event e) {
        DialogWindow cellSettingsDialog = (DialogWindow)e.argument;
        SheetTable sheetTable = getSheetTable();

        String cellName = sheetTable.getCellName();

        CheckBox t = (CheckBox)cellSettingsDialog.getDescendantWithID(kCellSettingsDialogLocked);
        boolean lock = t.getValue() != 0;
        if (sheetTable.isCellLocked() != lock) {
            // The lock command carries the check box value, 0 or 1, and is added only when it
            // differs from the cell's current lock state.
            sheetTable.addOnLoadText(
                "lock("
                +t.getValue()+", "+cellName+")"
            );
        }

        TextField t1 = (TextField)cellSettingsDialog.getDescendantWithID(kCellSettingsDialogFG);
        String fg = t1.toString();
        if (! Color.colorsEqual(
                    ((SheetTableCell)sheetTable.getCell()).foregroundColor,
                    Color.fromString(fg)
        )) {
            sheetTable.addOnLoadText(
                "setcolor("
                +fg+", "+cellName+")"
            );
        }

        TextField t2 = (TextField)cellSettingsDialog.getDescendantWithID(kCellSettingsDialogBG);
        String bg = t2.toString();
        if (! Color.colorsEqual(
                ((SheetTableCell)sheetTable.getCell()).backgroundColor,
                Color.fromString(bg)
        )) {
            sheetTable.addOnLoadText(
                "setbg("
                +bg+", "+cellName+")"
            );
        }
    }

    private
    void showColumnSettings() {
        DialogWindow columnSettingsDialog =
            getDialog(kColumnSettingsDialog, sheetWindow);
        
        columnSettingsDialog.show();
    }

    void showCircularDependency(String message) {
        AlertWindow a = getAlert(kCircularDependencyAlert, this);
        a.setMessage(message);
        a.show();
        Meta.play(1879048196);
    }

    String colorToString(int color) {
        // Only the low 24 bits are matched, so any higher byte is ignored; an exact match gives a
        // name, as 0xffa500 gives "orange", otherwise '#' is prefixed to Color.toString of the
        // unmasked value.
        switch (color & 0xffFFff) {
            case 0x000000:      return "black";
            case 0x0000ff:      return "blue";
            case 0x00ff00:      return "green";
            case 0x00ffff:      return "cyan";
            case 0x111111:      return "gray1";
            case 0x222222:      return "gray2";
            case 0x333333:      return "gray3";
            case 0x444444:      return "gray4";
            case 0x555555:      return "gray5";
            case 0x666666:      return "gray6";
            case 0x777777:      return "gray7";
            case 0x888888:      return "gray8";
            case 0x999999:      return "gray9";
            case 0xa520f0:      return "purple";
            case 0xaaaaaa:      return "gray10";
            case 0xbbbbbb:      return "gray11";
            case 0xcccccc:      return "gray12";
            case 0xdddddd:      return "gray13";
            case 0xeeeeee:      return "gray14";
            case 0xf082f0:      return "violet";
            case 0xff0000:      return "red";
            case 0xff00ff:      return "magenta";
            case 0xffa500:      return "orange";
            case 0xffc0cb:      return "pink";
            case 0xffff00:      return "yellow";
            case 0xffffff:      return "white";
            default:
                return '#'+Color.toString(color);
        }
    }

    private
    void doFlipOutFlipSheet(Event e)
    {
        String
            csv = sheetWindow.getCSV();

        // The recipient comes from the text input alert's user name field, carried in the event as
        // an IPCMessage.
        String
        destination = TextInputAlertWindow.getTextFieldValue(
                        (IPCMessage)e.argument,
                        kFlipOutFlipSheetTIAUserName
                    );
        flipOutFlipSheet(csv, destination);
    }

    private
    void flipOutFlipSheet(String csv, String toUserName)
    {
        // The low 32 bits of the millisecond clock are used as the sequence number; the int cast
        // can make it negative.
        int seqNo = (int)(System.currentTimeMillis() & 0xffFFffFFL);
        DEBUG.p("flipping flipsheet to "+toUserName+" seqNo="+seqNo);
        HiptopConnection.send(toUserName, csv.getBytes(), seqNo);
    }

    private
    void doFlipInFlipSheet(Event e)
    {
        DialogWindow dialog = (DialogWindow)e.argument;
        EditText et =
                (EditText)dialog.getDescendantWithID(kFlipInFlipSheetDialogCSV);
        String csv = et.toString();

        // makeNewSheet saves the current sheet and moves to a fresh slot, then the received CSV is
        // loaded there and stored at the next save. When the sheet limit is reached it is instead
        // put in an email message with the overload subject and body text.
        if (makeNewSheet()) {
            sheetWindow.update(csv);
        }
        else {
            mailSheet(
                getString(kFlipInSheetOverloadBody) + csv,
                getString(kFlipInSheetOverloadSubject)
            );
        }
    }

    public final
    void networkEvent(Object item) {
        // Only HiptopTransaction items are treated as incoming sheets; all other items go to the
        // superclass.
        if (item instanceof HiptopTransaction) {
            HiptopTransaction
            ht = (HiptopTransaction)item;

            String u = ht.getFromUsername();

            if (acceptFlips) showFlipInFlipSheet(u, ht.getString());
            else DEBUG.p("flipsheet: not accepting flip from "+u);
        }
        else super.networkEvent(item);
    }

    public final
    void showFlipInFlipSheet(String fromUsername, String csv)
    {
        //
        // Received CSV flip sheet file.
        //
        DEBUG.p("flipsheet: received flipsheet from "+fromUsername);

        Meta.play(1879048195);

        // The dialog shows the sender and the CSV with the caret at the start; it is owned by
        // sheetWindow, not this object.
        DialogWindow dialog = getDialog(kFlipInFlipSheetDialog, sheetWindow);
        StaticTextBox t =
            (StaticTextBox)dialog.getDescendantWithID(kFlipInFlipSheetDialogFrom);
        t.setText(
            StringFormat.fromRsrc(
                kStrFlipFrom,
                fromUsername
            )
        );
        EditText e =
            (EditText)dialog.getDescendantWithID(kFlipInFlipSheetDialogCSV);
        e.setText(csv);
        e.setInsertionPoint(0);
        dialog.show();
    }

    private
    void doImportFlipSheet(Event e) {
        //
        // Open the CSV editor on the current sheet.
        //

        showCSVEditor();
        // The CSV editor may change the sheet, so cached sheet names are dropped.
        sheetWindow.invalidateSheetNames();
    }

    private
    void doMailSheet(Event e) {
        // The subject is the mail format resource filled with the window title.
        mailSheet(sheetWindow.getCSV(),
            StringFormat.fromRsrc(
                kStrMailSheetFormat,
                sheetWindow.getTitle()
            ));
    }

    private
    void mailSheet(String csv, String subject) {
        IPCMessage ipc = new IPCMessage();
        ipc.addItem("action", "send");
        // A null subject is left out of the message, while the same CSV goes both into the body
        // and into a single attachment.
        if (subject != null) ipc.addItem("subject", subject);
        ipc.addItem("body", csv);

        String[] names = { subject + ".csv" };
        String[] types = { "text/comma-separated-values" };
        ipc.addItem("attachment_name", names);
        ipc.addItem("attachment_type", types);
        ipc.addItem("attachment0", csv.getBytes());
        Registrar.sendMessage("Email", ipc, null);
    }

    private
    void doNewFlipSheet(Event e) {
        // The sheet settings dialog is queued after the switch, so it opens for the new sheet and
        // lets it be named or moved.
        setSheetNumber(e.data);
        new Event(this, kShowSheetSettingsEvent).sendToTarget();
        sheetWindow.invalidateSheetNames();
    }

    int getSheetNumber()
    {
        return sheetNumber;
    }

    int getSheetUID()
    {
        return sheetUID;
    }

    int getSheetCount()
    {
        DataStore ds = getDataStore();
        // A missing store counts as zero sheets.
        if (ds == null) return 0;

        return ds.getRecordCount();
    }

    final
    SheetTable
    getSheetTable()
    {
        // Reads through the static window, so it needs resume to have created it.
        return sheetWindow.sheetTable;
    }
}
