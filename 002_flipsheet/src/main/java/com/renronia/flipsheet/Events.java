/*
 * Event type codes for the application, used as the type of a danger.app.Event. Each code is
 * kLockedBundleExit plus its own offset, so codes start at 32768 and no two are equal. Offsets 0
 * to 39 are used in sequence, and the expired-bundle alert stands apart at offset 47.
 */
package com.renronia.flipsheet;

public interface Events {

  /**
   * 1 << 15 is 32768, the base that every other code adds to.
   */
  public static final int kLockedBundleExit = 1 << 15;

  public static final int kAboutEvent = kLockedBundleExit + 1;

  public static final int kHelpEvent = kLockedBundleExit + 2;

  public static final int kToggleTiling = kLockedBundleExit + 3;

  public static final int kMailFlipSheetEvent = kLockedBundleExit + 4;

  /**
   * Handled by CellContentsTextField.receiveEvent, which passes the cancel on to its parent
   * SheetWindow.
   */
  public static final int kEditCellCancel = kLockedBundleExit + 5;

  public static final int kImportFlipSheetEvent = kLockedBundleExit + 6;

  public static final int kShowInsertColumnsDialogEvent = kLockedBundleExit + 7;

  public static final int kEditOnLoad = kLockedBundleExit + 8;

  public static final int kInsertRowsEvent = kLockedBundleExit + 9;

  public static final int kEditCell = kLockedBundleExit + 10;

  public static final int kDisplaySettingsEvent = kLockedBundleExit + 11;

  public static final int kSetOnLoadEvent = kLockedBundleExit + 12;

  public static final int kCSVEditDoneEvent = kLockedBundleExit + 13;

  public static final int kColumnSettingsDialogShiftLeft = kLockedBundleExit + 14;

  public static final int kColumnSettingsDialogShiftRight = kLockedBundleExit + 15;

  public static final int kDisplaySettingsDoneEvent = kLockedBundleExit + 16;

  public static final int kInsertColumnsEvent = kLockedBundleExit + 17;

  public static final int kWelcomeEvent = kLockedBundleExit + 18;

  public static final int kFlipOutFlipSheetEvent = kLockedBundleExit + 19;

  public static final int kFlipInFlipSheetEvent = kLockedBundleExit + 20;

  public static final int kShowFlipOutFlipSheetEvent = kLockedBundleExit + 21;

  /**
   * Sent by CellContentsTextField to its parent, with the edited text as the argument and a motion
   * code from Constants in the what field.
   */
  public static final int kEditCellDone = kLockedBundleExit + 22;

  public static final int kUpdateCell = kLockedBundleExit + 23;

  public static final int kReturnToLauncher = kLockedBundleExit + 24;

  public static final int kShowSheetSettingsEvent = kLockedBundleExit + 25;

  public static final int kShowColumnSettingsEvent = kLockedBundleExit + 26;

  public static final int kShowCellSettingsEvent = kLockedBundleExit + 27;

  public static final int kSetFlipSheet = kLockedBundleExit + 28;

  public static final int kSheetSettingsEvent = kLockedBundleExit + 29;

  public static final int kCellSettingsEvent = kLockedBundleExit + 30;

  public static final int kNewFlipSheet = kLockedBundleExit + 31;

  public static final int kColumnSettingsDialogFitToCell = kLockedBundleExit + 32;

  public static final int kConfirmDiscardRowsEvent = kLockedBundleExit + 33;

  public static final int kConfirmDiscardColumnsEvent = kLockedBundleExit + 34;

  public static final int kConfirmDiscardSheetEvent = kLockedBundleExit + 35;

  public static final int kDiscardSheetEvent = kLockedBundleExit + 36;

  public static final int kDiscardRowsEvent = kLockedBundleExit + 37;

  public static final int kDiscardColumnsEvent = kLockedBundleExit + 38;

  public static final int kShowLockedBundleAlert = kLockedBundleExit + 39;

  /**
   * Offset 47 gives 32815, so offsets 40 to 46 are not assigned here.
   */
  public static final int kShowExpiredBundleAlert = kLockedBundleExit + 47;
}
