/*
 * Holds the integer ids the application uses to look up its resources: top-level ids for strings,
 * alerts, dialogs, menus and other bundle entries, followed by item ids for controls inside
 * particular dialogs and menus. Everything is a constant, so any class can read the ids directly
 * or by implementing the interface. The top-level ids are all distinct from one another. The item
 * ids restart at 1 in each group, so an item id only identifies a control together with the dialog
 * or menu it belongs to.
 */
package com.renronia.flipsheet;

// Resource ids used by the application.

public interface Resources {

    /**
     * The top-level ids are not declared in numeric order; kStrSheetWindowTitle is 4 and
     * kStrNewFlipsheet is 5, so check the whole list before picking a value for a new entry.
     */
    public static final int ID_VERSION = 1;

    public static final int kLockedBundleUser = 2;

    public static final int kStrNewFlipsheet = 5;
    public static final int kStrSheetWindowTitle = 4;
    public static final int kStrSheetFormat = 6;
    public static final int kStrFlipsheetsMenu = 7;

    public static final int kLockedBundleAlertText = 8;

    public static final int kLockedBundleAlert = 9;

    public static final int kAboutAlertText  = 10;

    public static final int kAboutAlert = 11;

    public static final int kCircularDependencyAlert = 12;


    // MENUS

    public static final int kFlipsheetsSubMenu = 13;

    /**
     * The main menu and its cancel variant use consecutive ids, 14 and 15.
     */
    public static final int kMainMenuResID = 14;

    public static final int kMainMenuCancelResID = 15;

    public static final int kInsertSubMenuID = 16;

    public static final int kHelpURL = 17;

    public static final int kEditOnLoadDialog = 18;

    public static final int kEditCSVDialog = 19;

    public static final int kConfirmDiscardSheetAlert = 20;

    public static final int kSettingsSubMenuID = 21;

    public static final int kDisplaySettingsDialog = 22;

    public static final int kDefaultInitialFlipsheetCSV1 = 23;

    public static final int kStrMailSheetFormat = 24;

    public static final int kWelcomeAlert = 25;

    public static final int kInsertColumnsDialogWhereMenu = 26;

    public static final int kDefaultInitialFlipsheetCSV2 = 27;
    
    public static final int kFlipOutFlipSheetTIA = 28;

    public static final int kStrFlipFrom = 29;

    public static final int kFlipInFlipSheetDialog = 30;

    public static final int kSheetSettingsDialog = 31;

    public static final int kFlipInSheetOverloadSubject = 32;

    public static final int kFlipInSheetOverloadBody = 33;

    /**
     * The top-level values are not contiguous (34, 36, 37 and 44 are not declared here), so the
     * largest id is not a count of entries.
     */
    public static final int kErrorAlert = 35;
    
    public static final int kCellSettingsDialog = 38;

    public static final int kColumnSettingsDialog = 39;

    public static final int kStrInternalError = 40;

    public static final int kInsertColumnsDialog = 41;

    public static final int kInsertColumnsDialogHowMenu = 42;

    public static final int kDiscardSubMenuID = 43;

    public static final int kConfirmDiscardRowsDialog = 45;

    public static final int kConfirmDiscardColumnsDialog = 46;

    // Item ids within dialogs and menus

    // kInsertColumnsDialogWhereMenu
    public static final int kInsertColumnsDialogWhereOnRight = 1;
    /**
     * These two values are the choices offered by kInsertColumnsDialogWhereMenu.
     */
    public static final int kInsertColumnsDialogWhereOnLeft = 2;

    // kInsertColumnsDialogHowMenu
    public static final int kInsertColumnsDialogHowShrinkNextColumn = 1;
    /**
     * These two values are the choices offered by kInsertColumnsDialogHowMenu, and they reuse 1
     * and 2 from the group above.
     */
    public static final int kInsertColumnsDialogHowMakeTableWider = 2;

    /**
     * Control ids inside kInsertColumnsDialog start again at 1, so
     * kInsertColumnsDialogWhereMenuPopupWidget and kInsertColumnsDialogWhereOnRight share the
     * value 1.
     */
    public static final int kInsertColumnsDialogWhereMenuPopupWidget = 1;
    public static final int kInsertColumnsDialogColumns = 2;
    public static final int kInsertColumnsDialogColumnsText = 3;
    public static final int kInsertColumnsDialogHowMenuPopupWidget = 4;

    /**
     * Both discard-confirmation dialogs give their stop icon, text and count controls the same ids
     * 1, 2 and 3.
     */
    public static final int kConfirmDiscardRowsDialogStopIcon = 1;
    public static final int kDiscardRowsText = 2;
    public static final int kDiscardRowsRows = 3;

    public static final int kConfirmDiscardColumnsDialogStopIcon = 1;
    public static final int kDiscardColumnsText = 2;
    public static final int kDiscardColumnsColumns = 3;

    /**
     * Check-box ids inside kDisplaySettingsDialog.
     */
    public static final int kDisplaySettingsCompactCheckBox = 1;
    public static final int kDisplaySettingsUseOutlineCheckBox = 2;
    public static final int kDisplaySettingsAcceptFlipsCheckBox = 3;

    public static final int kEditOnLoadTextID = 1;

    public static final int kEditCSVTextID = 1;

    /**
     * Label and field ids alternate in this group, with each field numbered one above its label.
     */
    public static final int kSheetSettingsDialogNameText = 1;
    public static final int kSheetSettingsDialogName = 2;
    public static final int kSheetSettingsDialogPrecisionText = 3;
    public static final int kSheetSettingsDialogPrecision = 4;
    public static final int kSheetSettingsDialogSheetNumberText = 5;
    public static final int kSheetSettingsDialogSheetNumber = 6;

    /**
     * Control ids inside kCellSettingsDialog, with foreground and background colour fields each
     * following their label.
     */
    public static final int kCellSettingsDialogLocked = 1;
    public static final int kCellSettingsDialogFGLabel = 2;
    public static final int kCellSettingsDialogFG = 3;
    public static final int kCellSettingsDialogBGLabel = 4;
    public static final int kCellSettingsDialogBG = 5;

    /**
     * Control ids inside kColumnSettingsDialog.
     */
    public static final int kColumnSettingsFitToCell = 1;
    public static final int kColumnSettingsDialogLeft = 2;
    public static final int kColumnSettingsDialogPixels = 3;
    public static final int kColumnSettingsDialogRight = 4;


    // kFlipOutFlipSheetTIA
    public static final int kFlipOutFlipSheetTIAUserName = 1;

    // kFlipInFlipSheetDialog
    public static final int kFlipInFlipSheetDialogFrom = 1;
    /**
     * Each control in kFlipInFlipSheetDialog has its own id, so the sender field and the CSV field
     * are told apart by 1 and 2.
     */
    public static final int kFlipInFlipSheetDialogCSV = 2;
 
}
