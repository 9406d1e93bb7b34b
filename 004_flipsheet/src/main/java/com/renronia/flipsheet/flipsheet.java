/*
 * Runs a spreadsheet app that keeps each sheet as one CSV record in a DataStore, with the record
 * index as the sheet number. The constructor seeds the store and loads or writes display settings,
 * and resume builds or reuses one static SheetWindow that shows record sheetNumber. receiveEvent
 * sends each event to a show* method, which fills a dialog, or to a do* method, which reads the
 * finished dialog back from event.argument. Before the current sheet changes, its window CSV is
 * saved into its record, and only then is the new record loaded. Sheets can also be sent to
 * another user, received from the network, or mailed as a CSV attachment.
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

public final class flipsheet extends Application implements Resources, Events
{
    static final String CSV_DATASTORE_NAME = "CSV";
    static final int MAX_COLOR_SHEETS = 40;
    static final int MAX_GRAY_SHEETS  = 40;
    /**
     * Fixed once, when the class loads, from the screen type. Both constants are 40, so the limit
     * is the same on either kind of screen.
     */
    static final int MAX_SHEETS = Screen.isColor() ? MAX_COLOR_SHEETS : MAX_GRAY_SHEETS;
    final static boolean attachmentsSupported = true;

    /**
     * Static, so resume can reuse the existing window. It is rebuilt only when it is null or when
     * the record at sheetNumber no longer has the UID held in sheetUID.
     */
    private static SheetWindow sheetWindow;
    /**
     * Index of the record the window shows. For a new sheet it can briefly equal the record count,
     * until saveSheet adds the record.
     */
    int sheetNumber = 0; 
    int sheetUID = -1;       // UID of currently selected sheet, or -1
    
    static final String SETTINGS_DB = "flipsheet";
    /**
     * Each boolean setting is stored as an int, 1 for true and 0 for false, under the key
     * constants declared next to its field.
     */
    SettingsDB settings;

    static final String SHOW_DESCENDERS = "showDescenders";
    boolean showDescenders = false;

    static final String USE_OUTLINE = "useOutline";
    boolean useOutline = !Screen.isColor();

    static final String ACCEPT_FLIPS = "acceptFlips";
    boolean acceptFlips = true;

    boolean exactTableWidth = false;

    /**
     * When no CSV store exists, the constructor creates it and adds two records from string
     * resources, so sheets 0 and 1 exist from the first run. It also queues the welcome event.
     * That event is handled later through receiveEvent, not during construction.
     */
    public flipsheet()
    {
        DataStore ds = getDataStore();
        if (ds == null)
        {
            DEBUG.p("flipsheet: no datastore found");
            ds = DataStore.createDataStore(CSV_DATASTORE_NAME, true);
            DEBUG.p("flipsheet: ds = "+ds);
            ds.addRecord(getString(kDefaultInitialFlipsheetCSV1).getBytes());
            ds.addRecord(getString(kDefaultInitialFlipsheetCSV2).getBytes());

            DEBUG.p("count = "+ds.getRecordCount());

            new Event(this, kWelcomeEvent).sendToTarget();
        }
        // Registers for auto-sync notifications on both the seeded store and an existing store.
        ds.setAutoSyncNotifyee(this);
        DataStore.registerListenerForAutoSyncDone(this);

        // Existence is checked before the SettingsDB is opened. A database that did not exist
        // before gets the current field defaults written to it instead of being read.
        boolean oldSettings = SettingsDB.findDB(SETTINGS_DB);
        settings = new SettingsDB(SETTINGS_DB, true);
        if (oldSettings)
            restoreSettings();
        else
            initSettings();
    }

    /**
     * Writes the in-memory defaults, which are false, true on gray screens, and true, into a new
     * settings database.
     */
    private void initSettings()
    {
        settings.setIntValue(SHOW_DESCENDERS, showDescenders ? 1 : 0);
        settings.setIntValue(USE_OUTLINE, useOutline ? 1 : 0);
        settings.setIntValue(ACCEPT_FLIPS, acceptFlips ? 1 : 0);
    }

    /**
     * Reads each key in its own try block, so a missing or bad key only changes its own field. Any
     * nonzero stored value means true.
     */
    private void restoreSettings()
    {
        try {
            showDescenders = settings.getIntValue(SHOW_DESCENDERS) != 0;
        }
        catch (SettingsDBException excp) {
            // leave default value
        }
        try {
            useOutline = settings.getIntValue(USE_OUTLINE) != 0;
        }
        catch (SettingsDBException excp) {
            useOutline = !Screen.isColor(); // defaults to false on color screens, true on gray
        }
        try {
            acceptFlips = settings.getIntValue(ACCEPT_FLIPS) != 0;
        }
        catch (SettingsDBException excp) {
            // leave default value
        }
    }

    /**
     * Saves the current sheet first, so its record holds the latest edits before empty records are
     * looked at. removeEmptySheets may then lower sheetNumber.
     */
    public void suspend()
    {
        saveSheet();
        removeEmptySheets();
        super.suspend();
    }

    /**
     * Returns true for every event type listed here and lets the superclass decide for any other
     * type.
     */
    public boolean receiveEvent(Event event)
    {
        boolean v = true;
        switch (event.type) {
            case 32768:
            case kReturnToLauncher:
            {
                returnToLauncher();
                break;
            }

            case kAboutEvent:                   { showAbout();                           break; }
            case kHelpEvent:                    { showHelp();                            break; }

            case kMailFlipSheetEvent:           { doMailSheet(event);                    break; }

            case kImportFlipSheetEvent:         { doImportFlipSheet(event);              break; }
            case kShowInsertColumnsDialogEvent: { showInsertColumnsDialog();             break; }
            case kEditOnLoad:                   { showOnLoadEditor();                    break; }
            case kInsertRowsEvent:              { doInsertRows(event);                   break; }
            case kDisplaySettingsEvent:         { showDisplaySettings();                 break; }
            case kSetOnLoadEvent:               { doSetOnLoad(event);                    break; }
            case kCSVEditDoneEvent:             { doCSVEditDone(event);                  break; }
            case kDisplaySettingsDoneEvent:     { doDisplaySettingsDoneEvent(event);     break; }
            case kInsertColumnsEvent:           { doInsertColumns(event);                break; }
            case kWelcomeEvent:                 { showWelcome();                         break; }    // sent by the constructor after creating the initial records

            case kFlipOutFlipSheetEvent:        { doFlipOutFlipSheet(event);             break; }
            case kFlipInFlipSheetEvent:         { doFlipInFlipSheet(event);              break; }

            case kShowFlipOutFlipSheetEvent:    { showTextInputAlert(kFlipOutFlipSheetTIA, this); break; }

            case kShowSheetSettingsEvent:       { showSheetSettingsDialog();             break; }
            case kShowColumnSettingsEvent:      { showColumnSettings();                  break; }
            case kShowCellSettingsEvent:        { showCellSettingsDialog();              break; }

            case kSetFlipSheet:                 { doSetSheetNumber(event);               break; }
            case kSheetSettingsEvent:           { doSheetSettings(event);                break; }
            case kCellSettingsEvent:            { doCellSettings(event);                 break; }
            case kNewFlipSheet:                 { doNewFlipSheet(event);                 break; }

            // The confirm events only open a dialog or alert. The matching kDiscard*Event handlers
            // later read their counts from the DialogWindow passed as event.argument.
            case kConfirmDiscardRowsEvent:      { showDialog(kConfirmDiscardRowsDialog, this); break; }
            case kConfirmDiscardColumnsEvent:   { showDialog(kConfirmDiscardColumnsDialog, this); break; }
            case kConfirmDiscardSheetEvent:     { showAlert(kConfirmDiscardSheetAlert, this); break; }

            case kDiscardSheetEvent:            { doDiscardSheet(event);                 break; }
            case kDiscardRowsEvent:             { doDiscardRows(event);                  break; }
            case kDiscardColumnsEvent:          { doDiscardColumns(event);               break; }

            // Both types are queued by resume after its user-name and expiry checks.
            case 32807:                { showLockedBundleAlert();               break; }
            case 32815:                { showExpiredBundleAlert();              break; }

            default:
                v = super.receiveEvent(event);
                break;
        }
        return v;
    }

    /**
     * Shown when resume finds that string resource 47 is not empty and is not a prefix of the
     * connection's user name.
     */
    private void showLockedBundleAlert()
    {
        AlertWindow alert = getAlert(9, this);
        alert.setMessage(StringFormat.fromRsrc(8, getString(47)));
        alert.show();
    }

    /**
     * Unlike the expired alert, this one has an auto-dismiss of 1000 set and no target passed.
     */
    private void showEvaluationBundleAlert()
    {
        AlertWindow alert = getAlert(44, this);
        alert.setMessage(StringFormat.fromRsrc(36, getString(34)));
        alert.setAutoDismiss(1000, null);
        alert.show();
    }

    private void showExpiredBundleAlert()
    {
        AlertWindow alert = getAlert(37, this);
        alert.setMessage(StringFormat.fromRsrc(36, getString(34)));
        alert.show();
    }

    /**
     * Rebuilds the window when the record at sheetNumber now has a UID different from sheetUID.
     * For example, if sheet 2 was tracked as UID 17 and record 2 now has UID 21, the old window's
     * sheet names are invalidated and a new window is built from getCSV. With no store, mismatch
     * is false and an existing window is reused. After the window is shown, two resource-string
     * checks may queue the locked or expired event, or show the evaluation alert.
     */
    public void resume()
    {
        System.err.println("flipsheet: Version = "+getString(ID_VERSION));
        DataStore ds = getDataStore();
        boolean mismatch = (ds != null) && (ds.getRecordUID(sheetNumber) != sheetUID);
        if (sheetWindow != null && mismatch)
            sheetWindow.invalidateSheetNames();
        if (sheetWindow == null || mismatch) {
            sheetWindow = new SheetWindow(getCSV());
            sheetWindow.setTitle(getString(kStrSheetWindowTitle));
            // Remembers the UID so the next resume can detect a reorder or removal.
            if (ds != null)
                sheetUID = ds.getRecordUID(sheetNumber);
        }
        // Called on a reused window too, before the title is taken from its sheet table.
        sheetWindow.update();
        sheetWindow.setTitle(getSheetTable().getSheetName());
        sheetWindow.show();

        String user = getString(47);
        // An empty resource string turns the user-name check off.
        if (user.length() > 0) {
            if (!HiptopConnection.getUserName().startsWith(user))
                new Event(this, 32807).sendToTarget();
        }

        String expirationDate = getString(34);
        // Strings of length 0 or 1 skip the check. Otherwise the current date is compared with a
        // fixed date, and the result either queues the expired event or shows the evaluation
        // alert.
        if (expirationDate.length() > 1) {
            if ((new Date()).compareTo(new Date(2004, 12, 31)) >= 0)
                new Event(this, 32815).sendToTarget();
            else
                showEvaluationBundleAlert();
        }
    }

    /**
     * Looks the store up by name on every call, with no caching. The result may be null, so
     * callers check it.
     */
    DataStore getDataStore()
    {
        return DataStore.findDataStore(CSV_DATASTORE_NAME);
    }

    /**
     * Requires sheetWindow to exist. putCSV throws if the store is missing.
     */
    void saveSheet()
    {
        putCSV(sheetWindow.getCSV());
    }

    /**
     * Starts at index 1, so record 0 is never dropped, and the current sheet is always kept even
     * when empty. getSheetCount is re-read on each pass because each removal shrinks it. Example:
     * sheetNumber 3 and record 1 empty. Record 1 is removed, sheetNumber becomes 2 and still names
     * the same record, and i drops to 0 so the loop next checks the record that slid into index 1.
     */
    private void removeEmptySheets()
    {
        DataStore ds = getDataStore();
        if (ds != null) {
            for (int i = 1; i < getSheetCount(); ++i) {
                if (i != sheetNumber && ds.getRecordData(i).length == 0) {
                    DEBUG.p("flipsheet: Dropping empty record "+i);
                    ds.removeRecord(i);
                    if (i < sheetNumber)
                        --sheetNumber;
                    --i;        // the following record now has index i
                }
            }
        }
    }

    /**
     * When sheetNumber is at or past the record count, the CSV is appended as a new record at the
     * end. Otherwise the existing record is overwritten.
     */
    void putCSV(String csv)
    {
        DataStore ds = getDataStore();
        DEBUG.p("flipsheet: putting CSV to "+ds);
        if (ds == null)
            throw new RuntimeException("Cannot happen -- no DataStore "+CSV_DATASTORE_NAME);
        // The appended record lands at index sheetNumber only when sheetNumber equals the count.
        // makeNewSheet keeps that true by choosing getSheetCount().
        if (ds.getRecordCount() <= sheetNumber)     // no record yet for this sheet
            ds.addRecord(csv.getBytes());
        else
            ds.setRecordData(sheetNumber, csv.getBytes());
        ds.discardOnReboot(false);
        DEBUG.p("flipsheet: Record "+sheetNumber+" set: total bytes = "+ds.getBytesUsed());
    }

    String getCSV()
    {
        return getCSV(sheetNumber);
    }

    /**
     * Returns null when the record has no data, and that null goes on to the caller unchanged.
     * This method does not check for a missing store, unlike its neighbours.
     */
    String getCSV(int sn)
    {
        String v = null;
        DataStore ds = getDataStore();
        byte[] rec = ds.getRecordData(sn);
        if (rec != null)
            v = new String(rec);
        else
            DEBUG.p("flipsheet: Got empty CSV result for "+sn);
        return v;
    }


    /**
     * Saves first so the outgoing sheet keeps its edits. It returns false once there are
     * MAX_SHEETS records, so 40 sheets at most. Otherwise it moves one past the last record.
     * Example: with 5 records it selects sheet 5, and setSheetNumberTail then adds record 5
     * through saveSheet.
     */
    boolean makeNewSheet()
    {
        saveSheet();

        // check if we have room and switch to a new sheet
        if (getSheetCount() >= MAX_SHEETS)
            return false;

        setSheetNumber(getSheetCount());
        return true;
    }



    private void doSetSheetNumber(Event event)
    {
        setSheetNumber(event.data);
    }

    /**
     * Choosing the current number does nothing, with no save and no reload. The upper bound is
     * MAX_SHEETS, not the record count. Numbers outside 0..MAX_SHEETS-1 play a sound and return
     * before anything is saved.
     */
    void setSheetNumber(int sheetNumber)
    {
        // Don't do this if the sheet hasn't changed
        if (sheetNumber == this.sheetNumber)
            return;

        if (sheetNumber < 0 || sheetNumber >= MAX_SHEETS) {
            DEBUG.p("flipsheet: sheet number out of range: "+sheetNumber);
            Meta.play(1879048196);
            return;
        }

        saveSheet();
        setSheetNumberTail(sheetNumber);
    }

    /**
     * Does not save the outgoing sheet, so callers must either save first or have removed its
     * record, as doDiscardSheet does. It loads the target CSV into the window. When the target is
     * past the last record, it saves at once so the record exists, and only then reads the UID of
     * the new record.
     */
    private void setSheetNumberTail(int sheetNumber)
    {
        this.sheetNumber = sheetNumber;
        sheetWindow.update(getCSV());

        if (this.sheetNumber >= getSheetCount())
            saveSheet();        // Force a new record for the new sheet

        DataStore ds = getDataStore();
        if (ds != null)
            sheetUID = ds.getRecordUID(sheetNumber);
        sheetWindow.setTitle(getSheetTable().getSheetName());
        Meta.play(1879048195);
    }

    /**
     * Removes the current record with no save, since that record is gone. It then shows the
     * previous sheet. Example: discarding sheet 3 shows sheet 2. Discarding sheet 0 stays at 0,
     * which now holds the former sheet 1.
     */
    void doDiscardSheet(Event event)
    {
        int i = sheetNumber;
        DataStore ds = getDataStore();
        if (ds != null) {
            DEBUG.p("flipsheet: deleting sheet record "+i);
            ds.removeRecord(i);
            Meta.play(1879048283);
            setSheetNumberTail((i == 0) ? 0 : i - 1);
        }
    }

    /**
     * In these calls the first two arguments are the row and column changes, and negative values
     * discard. Here one row is added and the column count is left alone.
     */
    void doInsertRows(Event event)
    {
        sheetWindow.addDiscardRowsColumns(1, 0, false, false);
    }

    /**
     * The row count comes from the confirm dialog's number editor and is passed negated.
     */
    void doDiscardRows(Event event)
    {
        NumberEditor numRowsEditor = (NumberEditor)((DialogWindow)event.argument).getDescendantWithID(kDiscardRowsRows);
        int nRows = numRowsEditor.getValue();
        sheetWindow.addDiscardRowsColumns(-nRows, 0, false, false);
        Meta.play(1879048283);
    }

    void doDiscardColumns(Event event)
    {
        NumberEditor numColumnsEditor = (NumberEditor)((DialogWindow)event.argument).getDescendantWithID(kDiscardColumnsColumns);
        int nColumns = numColumnsEditor.getValue();
        sheetWindow.addDiscardRowsColumns(0, -nColumns, false, false);
        Meta.play(1879048283);
    }

    void showInsertColumnsDialog()
    {
        DialogWindow dw = getDialog(kInsertColumnsDialog, this);
        dw.show();
    }

    /**
     * makeTableWider is true exactly when the "how" popup returns
     * kInsertColumnsDialogHowShrinkNextColumn. insertOnLeft is true exactly when the "where" popup
     * returns kInsertColumnsDialogWhereOnLeft. One column is always added.
     */
    void doInsertColumns(Event event)
    {
        DialogWindow dw = (DialogWindow)event.argument;
        PopupMenu wideMenu = (PopupMenu)dw.getDescendantWithID(kInsertColumnsDialogHowMenuPopupWidget);
        int how = wideMenu.getValueAsItemID();
        PopupMenu whereMenu = (PopupMenu)dw.getDescendantWithID(kInsertColumnsDialogWhereMenuPopupWidget);
        int where = whereMenu.getValueAsItemID();
        boolean insertOnLeft = (where == kInsertColumnsDialogWhereOnLeft);
        boolean makeTableWider = (how == kInsertColumnsDialogHowShrinkNextColumn);
        sheetWindow.addDiscardRowsColumns(0, 1, insertOnLeft, makeTableWider);
    }

    /**
     * When string resource 47 is not empty, it is appended to the version after a dash. Example:
     * version "1.2" with "abc" gives "1.2-abc".
     */
    private void showAbout()
    {
        AlertWindow alert = getAlert(kAboutAlert, this);
        String user = getString(47);
        String version = (user.length() == 0)
            ? getString(ID_VERSION)
            : getString(ID_VERSION)+"-"+user;
        alert.setMessage(StringFormat.fromRsrc(kAboutAlertText, version));
        alert.show();
    }

    private void showWelcome()
    {
        AlertWindow alert = getAlert(kWelcomeAlert, this);
        alert.show();
    }

    /**
     * The help URL is the help string with the version string appended. A URLException is only
     * printed through SheetWindow.errorprint and is not rethrown.
     */
    void showHelp()
    {
        try {
            URL.gotoURL(getString(kHelpURL)+getString(ID_VERSION));
        } catch(URLException excp) {
            SheetWindow.errorprint(excp);
        }
    }

    /**
     * The compact box is the inverse of showDescenders: checked (1) means descenders are hidden.
     */
    private void showDisplaySettings()
    {
        DialogWindow settingsDialog = getDialog(kDisplaySettingsDialog, this);

        int compactness = showDescenders ? 0 : 1;
        ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsCompactCheckBox)).setValue(compactness);

        ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsUseOutlineCheckBox)).setValue(useOutline ? 1 : 0);

        ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsAcceptFlipsCheckBox)).setValue(acceptFlips ? 1 : 0);

        settingsDialog.show();
    }

    /**
     * Each choice is written to its field and to the settings database. The first two are also
     * applied to the current sheet table. acceptFlips is only read by networkEvent, so no table
     * change is needed for it.
     */
    private void doDisplaySettingsDoneEvent(Event event)
    {
        DialogWindow settingsDialog = (DialogWindow)event.argument;

        SheetTable sheetTable = getSheetTable();
        CheckBox rowCompactCheckBox = (CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsCompactCheckBox);
        int compactness = rowCompactCheckBox.getValue();
        showDescenders = (compactness == 0);
        settings.setIntValue(SHOW_DESCENDERS, showDescenders ? 1 : 0);
        sheetTable.setShowDescenders(showDescenders);

        int outlineValueInt = ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsUseOutlineCheckBox)).getValue();
        useOutline = (outlineValueInt != 0);
        settings.setIntValue(USE_OUTLINE, useOutline ? 1 : 0);
        sheetTable.setUseOutline(useOutline);

        int acceptFlipsValueInt = ((CheckBox)settingsDialog.getDescendantWithID(kDisplaySettingsAcceptFlipsCheckBox)).getValue();
        acceptFlips = (acceptFlipsValueInt != 0);
        settings.setIntValue(ACCEPT_FLIPS, acceptFlips ? 1 : 0);
    }

    /**
     * The editor opens with the current sheet table's on-load text. doSetOnLoad writes the edited
     * text back.
     */
    private void showOnLoadEditor()
    {
        DialogWindow onLoadEditor = getDialog(kEditOnLoadDialog, this);
        EditText text = (EditText)onLoadEditor.getDescendantWithID(kEditOnLoadTextID);
        text.setText(getSheetTable().getOnLoadText());
        onLoadEditor.show();
    }

    /**
     * A dialog without the text field is ignored.
     */
    private void doSetOnLoad(Event event)
    {
        DialogWindow onLoadEditor = (DialogWindow)event.argument;
        EditText text = (EditText)onLoadEditor.getDescendantWithID(kEditOnLoadTextID);
        if (text == null)
            return;
        getSheetTable().setOnLoadText(text.toString());
    }

    /**
     * A null sheet CSV is shown as empty. Everything is selected so new input replaces the whole
     * sheet.
     */
    private void showCSVEditor()
    {
        String csv = sheetWindow.getCSV();
        if (csv == null)
            csv = "";

        DialogWindow editCSVEditor = getDialog(kEditCSVDialog, this);

        EditText text = (EditText)editCSVEditor.getDescendantWithID(kEditCSVTextID);
        text.setText(csv);
        text.selectAll();

        editCSVEditor.show();
    }

    /**
     * The edited text is loaded with CRLF line endings and then saved at once, so the record
     * matches the window even before suspend.
     */
    private void doCSVEditDone(Event event)
    {
        DialogWindow editCSVEditor = (DialogWindow)event.argument;
        EditText text = (EditText)editCSVEditor.getDescendantWithID(kEditCSVTextID);
        if (text == null)
            return;
        sheetWindow.update(text.getStringCRLF());
        saveSheet();
    }

    /**
     * The sheet-number editor's maximum is the record count minus one, so a sheet can only be
     * moved to an index that already exists.
     */
    private void showSheetSettingsDialog()
    {
        SheetTable sheetTable = getSheetTable();
        DialogWindow dialog = getDialog(kSheetSettingsDialog, this);

        TextField nameField = (TextField)dialog.getDescendantWithID(kSheetSettingsDialogName);
        nameField.setText(sheetTable.getSheetName());
        nameField.selectAll();

        NumberEditor precisionEditor = (NumberEditor)dialog.getDescendantWithID(kSheetSettingsDialogPrecision);
        precisionEditor.setValue(sheetTable.getPrecision());

        NumberEditor sheetNumberEditor = (NumberEditor)dialog.getDescendantWithID(kSheetSettingsDialogSheetNumber);
        sheetNumberEditor.setValue(getSheetNumber());
        sheetNumberEditor.max(getSheetCount()-1);

        dialog.show();
    }

    /**
     * A sheet still using the default name for its old number gets the default name for its new
     * number, while a custom name is kept. Example: sheet 2, named from kStrSheetFormat with "2"
     * and moved to 4, is renamed with "4". An empty name also becomes the default for the new
     * number. Moving swaps the two records rather than saving, so the window keeps the same sheet.
     * sheetNumber and sheetUID follow the swapped record, and the sheet is recalculated last.
     */
    private void doSheetSettings(Event event)
    {
        DialogWindow dialog = (DialogWindow)event.argument;

        SheetTable sheetTable = getSheetTable();

        TextField nameField = (TextField)dialog.getDescendantWithID(kSheetSettingsDialogName);
        String name = nameField.toString();
        int precision = ((NumberEditor)dialog.getDescendantWithID(kSheetSettingsDialogPrecision)).getValue();
        int sn = ((NumberEditor)dialog.getDescendantWithID(kSheetSettingsDialogSheetNumber)).getValue();

        String oldDefaultName = StringFormat.fromRsrc(kStrSheetFormat, ""+sheetNumber);
        if (name.length() == 0 || (sn != sheetNumber && sheetTable.getSheetName().equals(oldDefaultName)))
            name = StringFormat.fromRsrc(kStrSheetFormat, ""+sn);

        sheetWindow.setSheetName(name);
        sheetTable.setPrecision(precision);
        if (sheetNumber != sn) {
            getDataStore().swapRecords(sheetNumber, sn);
            sheetNumber = sn;
            sheetUID = getDataStore().getRecordUID(sheetNumber);
            sheetWindow.invalidateSheetNames();
        }
        sheetTable.calculate();
    }

    /**
     * The lock box and both color fields come from the table's current cell. Colors are shown as
     * names where colorToString knows one.
     */
    private void showCellSettingsDialog()
    {
        DialogWindow dialog = getDialog(kCellSettingsDialog, this);
        SheetTable sheetTable = getSheetTable();

        CheckBox lockBox = (CheckBox)dialog.getDescendantWithID(kCellSettingsDialogLocked);
        lockBox.setValue(sheetTable.isCellLocked() ? 1 : 0);

        TextField foregroundField = (TextField)dialog.getDescendantWithID(kCellSettingsDialogFG);
        foregroundField.setText(colorToString(((SheetTableCell)sheetTable.getCell()).foregroundColor));

        TextField backgroundField = (TextField)dialog.getDescendantWithID(kCellSettingsDialogBG);
        backgroundField.setText(colorToString(((SheetTableCell)sheetTable.getCell()).backgroundColor));

        dialog.show();
    }

    /**
     * Cell settings are not applied directly. Each setting that differs from the cell is appended
     * to the sheet's on-load text as a call such as setcolor(red, <cellName>), so an unchanged
     * dialog adds nothing. The lock call uses the check box's raw int value.
     */
    private void doCellSettings(Event event)
    {
        DialogWindow dialog = (DialogWindow)event.argument;
        SheetTable sheetTable = getSheetTable();
        String cellName = sheetTable.getCellName();

        CheckBox lockBox = (CheckBox)dialog.getDescendantWithID(kCellSettingsDialogLocked);
        boolean lock = (lockBox.getValue() != 0);
        if (sheetTable.isCellLocked() != lock)
            sheetTable.addOnLoadText("lock("+lockBox.getValue()+", "+cellName+")");

        TextField foregroundField = (TextField)dialog.getDescendantWithID(kCellSettingsDialogFG);
        String fg = foregroundField.toString();
        if (!Color.colorsEqual(((SheetTableCell)sheetTable.getCell()).foregroundColor, Color.fromString(fg)))
            sheetTable.addOnLoadText("setcolor("+fg+", "+cellName+")");

        TextField backgroundField = (TextField)dialog.getDescendantWithID(kCellSettingsDialogBG);
        String bg = backgroundField.toString();
        if (!Color.colorsEqual(((SheetTableCell)sheetTable.getCell()).backgroundColor, Color.fromString(bg)))
            sheetTable.addOnLoadText("setbg("+bg+", "+cellName+")");
    }

    /**
     * Unlike most dialogs here, this one is opened with sheetWindow as its second argument instead
     * of this.
     */
    private void showColumnSettings()
    {
        DialogWindow d = getDialog(kColumnSettingsDialog, sheetWindow);
        d.show();
    }

    void showCircularDependency(String id)
    {
        AlertWindow al = getAlert(kCircularDependencyAlert, this);
        al.setMessage(id);
        al.show();
        Meta.play(1879048196);
    }

    /**
     * The top byte is masked off before matching, so 0xff777777 gives "gray7". Any value not in
     * the table gives '#' followed by Color.toString of the unmasked color.
     */
    String colorToString(int color)
    {
        switch (color & 0xffffff) {
            case 0x000000: return "black";
            case 0x111111: return "gray1";
            case 0x222222: return "gray2";
            case 0x333333: return "gray3";
            case 0x444444: return "gray4";
            case 0x555555: return "gray5";
            case 0x666666: return "gray6";
            case 0x777777: return "gray7";
            case 0x888888: return "gray8";
            case 0x999999: return "gray9";
            case 0xaaaaaa: return "gray10";
            case 0xbbbbbb: return "gray11";
            case 0xcccccc: return "gray12";
            case 0xdddddd: return "gray13";
            case 0xeeeeee: return "gray14";
            case 0xffffff: return "white";
            case 0x00ffff: return "cyan";
            case 0xff00ff: return "magenta";
            case 0xffff00: return "yellow";
            case 0xff0000: return "red";
            case 0x00ff00: return "green";
            case 0x0000ff: return "blue";
            case 0xffa500: return "orange";
            case 0xf082f0: return "violet";
            case 0xa520f0: return "purple";
            case 0xffc0cb: return "pink";
            default: return '#'+Color.toString(color);
        }
    }
    
    private void doFlipOutFlipSheet(Event event)
    {
        // The recipient is read from the text-input alert's user-name field carried in the
        // IPCMessage argument, and the window's current CSV is sent.
        flipOutFlipSheet(sheetWindow.getCSV(), TextInputAlertWindow.getTextFieldValue((IPCMessage)event.argument, kFlipOutFlipSheetTIAUserName));
    }

    private void flipOutFlipSheet(String csv, String toUserName)
    {
        // The int cast keeps the low 32 bits of the current millisecond time for the sequence
        // number.
        int seqNo = (int) (System.currentTimeMillis() & 0xFFFFFFFF);
        DEBUG.p("flipping flipsheet to " + toUserName + " seqNo=" + seqNo);
        HiptopConnection.send(toUserName, csv.getBytes(), seqNo);
    }

    /**
     * An accepted flip becomes a new sheet after the last record, and makeNewSheet saves the
     * current sheet first. When MAX_SHEETS is reached, the CSV is mailed instead, with the
     * overload body text in front of it and the overload subject.
     */
    private void doFlipInFlipSheet(Event event)
    {
        DialogWindow dialog = (DialogWindow)event.argument;
        EditText csvText = (EditText)dialog.getDescendantWithID(kFlipInFlipSheetDialogCSV);
        String csv = csvText.toString();

        if (makeNewSheet())
            sheetWindow.update(csv);
        else
            mailSheet(getString(kFlipInSheetOverloadBody) + csv, getString(kFlipInSheetOverloadSubject));
    }

    /**
     * Only HiptopTransaction items are handled here. With acceptFlips off, an incoming sheet is
     * dropped and only logged. Any other item goes to the superclass.
     */
    public final void networkEvent(Object item)
    {
        if (item instanceof HiptopTransaction) {
            HiptopTransaction ht = (HiptopTransaction)item;
            String fromUser = ht.getFromUsername();
            if (acceptFlips)
                showFlipInFlipSheet(fromUser, ht.getString());
            else
                DEBUG.p("flipsheet: not accepting flip from "+fromUser);
        }
        else
            super.networkEvent(item);
    }

    /**
     * Fills the dialog that doFlipInFlipSheet later reads. The insertion point is set to 0 so the
     * start of the CSV is in view.
     */
    public final void showFlipInFlipSheet(String fromUsername, String csv)
    {
        DEBUG.p("flipsheet: received flipsheet from "+fromUsername);
        Meta.play(1879048195);
        DialogWindow dialog = getDialog(kFlipInFlipSheetDialog, sheetWindow);

        StaticTextBox fromBox = (StaticTextBox)dialog.getDescendantWithID(kFlipInFlipSheetDialogFrom);
        fromBox.setText(StringFormat.fromRsrc(kStrFlipFrom, fromUsername));

        EditText csvText = (EditText)dialog.getDescendantWithID(kFlipInFlipSheetDialogCSV);
        csvText.setText(csv);
        csvText.setInsertionPoint(0);

        dialog.show();
    }

    /**
     * Only opens the CSV editor over the current sheet. The import itself happens when
     * kCSVEditDoneEvent arrives, while the sheet names are invalidated at once.
     */
    private void doImportFlipSheet(Event event)
    {
        showCSVEditor();
        sheetWindow.invalidateSheetNames();
    }

    private void doMailSheet(Event event)
    {
        mailSheet(sheetWindow.getCSV(), StringFormat.fromRsrc(kStrMailSheetFormat, sheetWindow.getTitle()));
    }

    /**
     * Builds a send request for the Email application with one attachment, named subject plus
     * ".csv", of CSV type, holding the CSV bytes. The subject item is added only when the subject
     * is not null.
     */
    private void mailSheet(String csv, String subject)
    {
        IPCMessage ipc = new IPCMessage();
        ipc.addItem("action", "send");

        if (subject != null)
            ipc.addItem("subject", subject);

        String[] names = { subject + ".csv" };
        String[] types = { "text/comma-separated-values" };

        ipc.addItem("attachment_name", names);
        ipc.addItem("attachment_type", types);
        ipc.addItem("attachment0", csv.getBytes());

        Registrar.sendMessage("Email", ipc, null);
    }


    /**
     * Switches sheets first, so setSheetNumber saves the outgoing sheet. The settings dialog is
     * queued as an event, so it opens after this handler and shows the new sheet.
     */
    private void doNewFlipSheet(Event event)
    {
        setSheetNumber(event.data);

        // Now open the sheet settings dialog to populate the fields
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

    /**
     * Returns 0 when the store is missing.
     */
    int getSheetCount()
    {
        DataStore ds = getDataStore();
        if (ds == null)
            return 0;
        return ds.getRecordCount();
    }

    /**
     * Requires sheetWindow to have been built by resume.
     */
    final SheetTable getSheetTable()
    {
        return sheetWindow.sheetTable;
    }
}
