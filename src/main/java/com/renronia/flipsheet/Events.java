/*
 * Declares one integer code per application event as constants in an interface, so any
 * implementing class can use them unqualified.
 */
package com.renronia.flipsheet;

/**
 * Interface fields are implicitly public static final, so each value is a compile-time constant
 * that can serve as a switch case label.
 */
public interface Events
{
   // Event codes start at 0x8000
   
   final int kLockedBundleExit			= 0x8000;		// locked bundle environment exit
   final int kAboutEvent			= 0x8001;
   final int kHelpEvent				= 0x8002;
   final int kToggleTiling			= 0x8003;
   final int kMailFlipSheetEvent		= 0x8004;
   final int kEditCellCancel			= 0x8005;
   final int kImportFlipSheetEvent      	= 0x8006;
   final int kShowInsertColumnsDialogEvent      = 0x8007;
   final int kEditOnLoad                	= 0x8008;
   final int kInsertRowsEvent           	= 0x8009;
   final int kEditCell                  	= 0x800a;
   final int kDisplaySettingsEvent      = 0x800b;
   final int kSetOnLoadEvent		= 0x800c;
   final int kCSVEditDoneEvent			= 0x800d;
   final int kColumnSettingsDialogShiftLeft			= 0x800e;
   final int kColumnSettingsDialogShiftRight			= 0x800f;
   
   /**
    * The sequence continues unbroken from the first group; all 41 values in this interface are
    * distinct, which matters when they are dispatched through a single switch.
    */
   final int kDisplaySettingsDoneEvent		= 0x8010;
   final int kInsertColumnsEvent				= 0x8011;
   final int kWelcomeEvent      		= 0x8012;
   final int kFlipOutFlipSheetEvent      	= 0x8013;
   final int kFlipInFlipSheetEvent      	= 0x8014;
   final int kShowFlipOutFlipSheetEvent	    = 0x8015;
   final int kEditCellDone			= 0x8016;
   final int kUpdateCell  			= 0x8017;
   final int kReturnToLauncher			= 0x8018;
   final int kShowSheetSettingsEvent      	= 0x8019;
   final int kShowColumnSettingsEvent      	= 0x801a;
   final int kShowCellSettingsEvent         	= 0x801b;
   final int kSetFlipSheet              	= 0x801c;
   final int kSheetSettingsEvent		= 0x801d;
   final int kCellSettingsEvent			= 0x801e;
   final int kNewFlipSheet			= 0x801f;
   final int kColumnSettingsDialogFitToCell			= 0x8020;
   final int kConfirmDiscardRowsEvent			= 0x8021;
   final int kConfirmDiscardColumnsEvent		= 0x8022;
   final int kConfirmDiscardSheetEvent			= 0x8023;
   final int kDiscardSheetEvent			    = 0x8024;
   final int kDiscardRowsEvent				= 0x8025;
   final int kDiscardColumnsEvent				= 0x8026;
   final int kShowLockedBundleAlert		= 0x8027;
   /**
    * This code skips 0x8028 through 0x802e instead of following 0x8027, so a newly added code
    * should be checked against it to avoid a duplicate value.
    */
   final int kShowExpiredBundleAlert		= 0x802f;
}
