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

    static final
    int MAX_SHEETS = Screen.isColor() ? MAX_COLOR_SHEETS : MAX_GRAY_SHEETS;

    private static
    SheetWindow sheetWindow;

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

    SettingsDB settings;

    static final String
    SHOW_DESCENDERS = "showDescenders";

    boolean showDescenders = false;

    static final String
    USE_OUTLINE = "useOutline";

    boolean useOutline = ! Screen.isColor();

    static final String
    ACCEPT_FLIPS = "acceptFlips";

    boolean acceptFlips = true;

    boolean exactTableWidth = false;

    public flipsheet()
    {
        DataStore ds = getDataStore();
        if (ds == null) {
            DEBUG.p("flipsheet: no datastore found");
            ds = DataStore.createDataStore("CSV", true);
            DEBUG.p("flipsheet: ds = "+ds);
            ds.addRecord(getString(23).getBytes());
            ds.addRecord(getString(27).getBytes());
            DEBUG.p("count = "+ds.getRecordCount());
            new Event(this, 32786).sendToTarget();
        }
        ds.setAutoSyncNotifyee(this);
        DataStore.registerListenerForAutoSyncDone(this);

        boolean oldSettings = SettingsDB.findDB(SETTINGS_DB);
        settings = new SettingsDB(SETTINGS_DB, true);
        if (oldSettings) restoreSettings();
        else initSettings();
    }


    private
    void initSettings()
    {
        settings.setIntValue(SHOW_DESCENDERS, showDescenders ? 1 : 0);
        settings.setIntValue(USE_OUTLINE, useOutline ? 1 : 0);
        settings.setIntValue(ACCEPT_FLIPS, acceptFlips ? 1 : 0);
    }

    private
    void restoreSettings()
    {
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
        saveSheet();
        removeEmptySheets();
        super.suspend();
    }

    @Override
    public
    boolean receiveEvent(Event e)
    {
        boolean consumed = true;
        switch (e.type) {
        case 32768:
        case 32792:
                returnToLauncher();
                break;
            case 32769:
                showAbout();
                break;
            case 32777:
                doInsertRows(e);
                break;
            case 32805:
                doDiscardRows(e);
                break;
            case 32775:
                showInsertColumnsDialog();
                break;
            case 32785:
                doInsertColumns(e);
                break;
            case 32801:
                showDialog(45, this);
                break;
            case 32802:
                showDialog(46, this);
                break;
            case 32803:
                showAlert(20, this);
                break;
            case 32806: // Incoming from dialog
                    doDiscardColumns(e);
                break;
            case 32772:
                doMailSheet(e);
                break;
            case 32787:
                doFlipOutFlipSheet(e);
                break;
            case 32774:
                doImportFlipSheet(e);
                break;
            case 32788:
                doFlipInFlipSheet(e);
                break;
            case 32770:
                showHelp();
                break;
            case 32789:
                showTextInputAlert(28, this);
                break;
            case 32776:
                showOnLoadEditor();
                break;
            case 32780:
                doSetOnLoad(e);
                break;
            case 32804: // From dialog box
                    doDiscardSheet(e);
                break;
            case 32799:
                doNewFlipSheet(e);
                break;
            case 32779:
                showDisplaySettings();
                break;
            case 32784:
                doDisplaySettingsDoneEvent(e);
                break;
            case 32793:
                showSheetSettingsDialog();
                break;
            case 32797:
                doSheetSettings(e);
                break;
            case 32798:
                doCellSettings(e);
                break;
            case 32794:
                showColumnSettings();
                break;
            case 32795:
                showCellSettingsDialog();
                break;
            case 32781:
                doCSVEditDone(e);
                break;
            case 32796:
                doSetSheetNumber(e);
                break;
            case 32786:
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
            "flipsheet: Version = "+getString(1)
        );
        DataStore ds = getDataStore();

        boolean mismatch =
            ds != null && ds.getRecordUID(sheetNumber) != sheetUID;

        if (sheetWindow != null && mismatch) {
            sheetWindow.invalidateSheetNames();
        }

        if (sheetWindow == null || mismatch) {
            sheetWindow = new SheetWindow(getCSV());
            sheetWindow.setTitle(getString(4));
            if (ds != null) {
                sheetUID = ds.getRecordUID(sheetNumber);
            }
        }

        sheetWindow.update();
        sheetWindow.setTitle(getSheetTable().getSheetName());

        sheetWindow.show();

        String user = getString(2);
        if (user.length() > 0
                &&
            !HiptopConnection.getUserName().startsWith(user)) {
            new Event(this, 32807).sendToTarget();
        }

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

    DataStore getDataStore()
    {
        return DataStore.findDataStore(CSV_DATASTORE_NAME);
    }

    void saveSheet()
    {
        putCSV(sheetWindow.getCSV());
    }

    private
    void removeEmptySheets()
    {
        DataStore ds = getDataStore();
        if (ds != null) {
            for (int i = 1; i < getSheetCount(); i++) {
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
        if (ds.getRecordCount() <= sheetNumber) {
            ds.addRecord(csv.getBytes());
        } else {
            ds.setRecordData(sheetNumber, csv.getBytes());
        }
        ds.discardOnReboot(false);

        DEBUG.p("flipsheet: Record "
            +sheetNumber+" set: total bytes = "+ds.getBytesUsed()
        );
    }

    String getCSV()
    {
        return getCSV(sheetNumber);
    }

    String getCSV(int sn)
    {
        String result = null;

        DataStore ds = getDataStore();
        byte[] rec = ds.getRecordData(sn);

        if (rec != null) result = new String(rec);
        else DEBUG.p("flipsheet: Got empty CSV result for "+sn);

        return result;
    }

    boolean makeNewSheet() {
        //
        // Store away the current sheet 
        //
        saveSheet();

        if (getSheetCount() >= MAX_SHEETS) return false;
        setSheetNumber(getSheetCount());
        return true;
    }

    private
    void doSetSheetNumber(Event e) {
        setSheetNumber(e.data);
    }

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

    void doDiscardSheet(Event e)
    {
        int i = sheetNumber;
        DataStore ds = getDataStore();
        if (ds != null) {
            DEBUG.p("flipsheet: deleting sheet record "+i);
            ds.removeRecord(i);

            Meta.play(1879048283);

            setSheetNumberTail(i == 0 ? 0 : i-1);
        }
    }

    void doInsertRows(Event e) {
        sheetWindow.addDiscardRowsColumns(1, 0, false, false);
    }

    void doDiscardRows(Event e) {
        //
        // e.argument is the dialog holding the number of rows to discard.
        //
        int nRows = ((NumberEditor)((DialogWindow)e.argument)
                    .getDescendantWithID(3)).getValue();
        sheetWindow.addDiscardRowsColumns(-nRows, 0, false, false);
        Meta.play(1879048283);
    }

    void doDiscardColumns(Event e) {
        int nColumns = ((NumberEditor)((DialogWindow)e.argument)
                            .getDescendantWithID(3)).getValue();
        sheetWindow.addDiscardRowsColumns(0, -nColumns, false, false);
        Meta.play(1879048283);
    }

    void showInsertColumnsDialog() {
        DialogWindow dw = getDialog(41, this);
        dw.show();
    }

    void doInsertColumns(Event e) {
        DialogWindow dw = (DialogWindow)e.argument;
        int how = ((PopupMenu)dw.getDescendantWithID(4)).getValueAsItemID();
        int where = ((PopupMenu)dw.getDescendantWithID(1)).getValueAsItemID();

        boolean insertOnLeft = (where == 2);
        boolean makeTableWider = (how == 2);

        //
        // Add one column on the left or right, either keeping
        // the table width or making the table wider.
        //
        sheetWindow.addDiscardRowsColumns(0, 1, insertOnLeft, makeTableWider);
    }

    private
    void showAbout()
    {
        AlertWindow a = getAlert(11, this);
        String user = getString(2);

        String v = user.length() == 0
                    ? getString(1)
                    : getString(1)+"-"+user;

        a.setMessage(StringFormat.fromRsrc(10, v));
        a.show();
    }

    private
    void showWelcome()
    {
        AlertWindow a = getAlert(25, this);
        a.show();
    }

    void showHelp()
    {
        try {
            URL.gotoURL(getString(17)+getString(1));
        }
        catch (URLException e) {
            SheetWindow.errorprint(e);
        }
    }

    private
    void showDisplaySettings()
    {
        DialogWindow
        settingsDialog = getDialog(22, this);

        //
        // Note that 'showDescenders' has to be inverted to display 'compact.'
        //
        boolean
        compact = ! showDescenders;
        ((CheckBox)settingsDialog.getDescendantWithID(1))
            .setValue(compact ? 1 : 0);
        ((CheckBox)settingsDialog.getDescendantWithID(2))
            .setValue(useOutline ? 1 : 0);
        ((CheckBox)settingsDialog.getDescendantWithID(3))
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
            ((CheckBox)settingsDialog.getDescendantWithID(1)).getValue();
        showDescenders = compact == 0;
        settings.setIntValue(SHOW_DESCENDERS, showDescenders ? 1 : 0);
        sheetTable.setShowDescenders(showDescenders);
        sheetWindow.sheetScrollView.calcBottom();

        int val = ((CheckBox)settingsDialog.getDescendantWithID(2)).getValue();
        useOutline = val != 0;
        settings.setIntValue(USE_OUTLINE, useOutline ? 1 : 0);
        sheetTable.setUseOutline(useOutline);

        int
        val1 = ((CheckBox)settingsDialog.getDescendantWithID(3)).getValue();
        acceptFlips = val1 != 0;
        settings.setIntValue(ACCEPT_FLIPS, acceptFlips ? 1 : 0);
    }

    private
    void showOnLoadEditor()
    {
        DialogWindow
        onLoadEditor = getDialog(18, this);

        EditText t = (EditText)onLoadEditor.getDescendantWithID(1);
        t.setText(getSheetTable().getOnLoadText());
        onLoadEditor.show();
    }

    private
    void doSetOnLoad(Event e) {
        DialogWindow onLoadEditor = (DialogWindow)e.argument;

        EditText t = (EditText)onLoadEditor.getDescendantWithID(1);

        if (t == null) return;

        getSheetTable().setOnLoadText(t.toString());
    }

    private
    void showCSVEditor() {
        String csv = sheetWindow.getCSV();

        if (csv == null) csv = "";

        DialogWindow editCSVEditor = getDialog(19, this);

        EditText t = (EditText)editCSVEditor.getDescendantWithID(1);

        t.setText(csv);
        t.selectAll();

        editCSVEditor.show();
    }

    private
    void doCSVEditDone(Event e) {
        DialogWindow editCSVEditor = (DialogWindow)e.argument;

        EditText t = (EditText)editCSVEditor.getDescendantWithID(1);

        if (t == null) return;

        sheetWindow.update(
            t.getStringCRLF()
        );

        saveSheet();
    }

    private
    void showSheetSettingsDialog() {
        SheetTable sheetTable = getSheetTable();

        DialogWindow
        d = getDialog(31, this);

        TextField t = (TextField)d.getDescendantWithID(2);
        t.setText(sheetTable.getSheetName());
        t.selectAll();

        NumberEditor t1 = (NumberEditor)d.getDescendantWithID(4);
        t1.setValue(sheetTable.getPrecision());

        NumberEditor n = (NumberEditor)d.getDescendantWithID(6);
        n.setValue(getSheetNumber());
        n.max(getSheetCount()-1);

        d.show();
    }

    private
    void doSheetSettings(Event e) {
        DialogWindow dialog = (DialogWindow)e.argument;
        SheetTable sheetTable = getSheetTable();

        String name = ((TextField)dialog.getDescendantWithID(2)).toString();
        int precision = ((NumberEditor)dialog.getDescendantWithID(4))
                            .getValue();
        int sn = ((NumberEditor)dialog.getDescendantWithID(6)).getValue();

        String oldDefaultName =
            StringFormat.fromRsrc(6, ""+sheetNumber);

        if (name.length() == 0
                ||
            (sn != sheetNumber && sheetTable.getSheetName().equals(
                                    oldDefaultName)
            )
        ) {
            name = StringFormat.fromRsrc(6, ""+sn);
        }

        sheetWindow.setSheetName(name);

        sheetTable.setPrecision(precision);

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
        cellSettingsDialog = getDialog(38, this);

        SheetTable sheetTable = getSheetTable();
        CheckBox t = (CheckBox)cellSettingsDialog.getDescendantWithID(1);
        t.setValue(sheetTable.isCellLocked() ? 1 : 0);

        TextField t1 = (TextField)cellSettingsDialog.getDescendantWithID(3);
        t1.setText(
            colorToString(((SheetTableCell)sheetTable.getCell())
                            .foregroundColor)
        );

        TextField t2 = (TextField)cellSettingsDialog.getDescendantWithID(5);
        t2.setText(
            colorToString(((SheetTableCell)sheetTable.getCell())
                            .backgroundColor)
        );

        cellSettingsDialog.show();
    }

    private
    void doCellSettings(Event e) {
        DialogWindow cellSettingsDialog = (DialogWindow)e.argument;
        SheetTable sheetTable = getSheetTable();

        String cellName = sheetTable.getCellName();

        CheckBox t = (CheckBox)cellSettingsDialog.getDescendantWithID(1);
        boolean lock = t.getValue() != 0;
        if (sheetTable.isCellLocked() != lock) {
            sheetTable.addOnLoadText(
                "lock("
                +t.getValue()+", "+cellName+")"
            );
        }

        TextField t1 = (TextField)cellSettingsDialog.getDescendantWithID(3);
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

        TextField t2 = (TextField)cellSettingsDialog.getDescendantWithID(5);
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
            getDialog(39, sheetWindow);
        
        columnSettingsDialog.show();
    }

    void showCircularDependency(String message) {
        AlertWindow a = getAlert(12, this);
        a.setMessage(message);
        a.show();
        Meta.play(1879048196);
    }

    String colorToString(int color) {
        switch (color & 0xffFFff) {
            case 0:             return "black";
            case 255:           return "blue";
            case 65280:         return "green";
            case 65535:         return "cyan";
            case 1118481:       return "gray1";
            case 2236962:       return "gray2";
            case 3355443:       return "gray3";
            case 4473924:       return "gray4";
            case 5592405:       return "gray5";
            case 6710886:       return "gray6";
            case 7829367:       return "gray7";
            case 8947848:       return "gray8";
            case 10066329:      return "gray9";
            case 10821872:      return "purple";
            case 11184810:      return "gray10";
            case 12303291:      return "gray11";
            case 13421772:      return "gray12";
            case 14540253:      return "gray13";
            case 15658734:      return "gray14";
            case 15762160:      return "violet";
            case 16711680:      return "red";
            case 16711935:      return "magenta";
            case 16753920:      return "orange";
            case 16761035:      return "pink";
            case 16776960:      return "yellow";
            case 16777215:      return "white";
            default:
                return '#'+Color.toString(color);
        }
    }

    private
    void doFlipOutFlipSheet(Event e)
    {
        String
            csv = sheetWindow.getCSV();

        String
        destination = TextInputAlertWindow.getTextFieldValue(
                        (IPCMessage)e.argument,
                        1
                    );
        flipOutFlipSheet(csv, destination);
    }

    private
    void flipOutFlipSheet(String csv, String toUserName)
    {
        int seqNo = (int)(System.currentTimeMillis() & 0xffFFffFFL);
        DEBUG.p("flipping flipsheet to "+toUserName+" seqNo="+seqNo);
        HiptopConnection.send(toUserName, csv.getBytes(), seqNo);
    }

    private
    void doFlipInFlipSheet(Event e)
    {
        DialogWindow dialog = (DialogWindow)e.argument;
        EditText et =
                (EditText)dialog.getDescendantWithID(2);
        String csv = et.toString();

        if (makeNewSheet()) {
            sheetWindow.update(csv);
        }
        else {
            mailSheet(
                getString(33) + csv,
                getString(32)
            );
        }
    }

    public final
    void networkEvent(Object item) {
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

        DialogWindow dialog = getDialog(30, sheetWindow);
        StaticTextBox t =
            (StaticTextBox)dialog.getDescendantWithID(1);
        t.setText(
            StringFormat.fromRsrc(
                29,
                fromUsername
            )
        );
        EditText e =
            (EditText)dialog.getDescendantWithID(2);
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
        sheetWindow.invalidateSheetNames();
    }

    private
    void doMailSheet(Event e) {
        mailSheet(sheetWindow.getCSV(),
            StringFormat.fromRsrc(
                24,
                sheetWindow.getTitle()
            ));
    }

    private
    void mailSheet(String csv, String subject) {
        IPCMessage ipc = new IPCMessage();
        ipc.addItem("action", "send");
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
        setSheetNumber(e.data);
        new Event(this, 32793).sendToTarget();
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
        if (ds == null) return 0;

        return ds.getRecordCount();
    }

    final
    SheetTable
    getSheetTable()
    {
        return sheetWindow.sheetTable;
    }
}
