/*
 * Exercises the app's sheet list on top of the CSV data store. Switching saves the current sheet
 * and out-of-range numbers beep; sheet settings move and rename; discarding shows the sheet
 * before. A suspend drops empty sheets other than the current one, flips into a full store go out
 * by mail, and with acceptFlips off no flip dialog appears.
 */
package com.renronia.flipsheet;

import static org.junit.jupiter.api.Assertions.*;

import danger.app.DataStore;
import danger.app.Event;
import danger.ui.DialogWindow;
import danger.ui.NumberEditor;
import danger.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** flipsheet's sheets in the CSV store: new, switch, move, discard, and empty ones dropped. */
class SheetBookkeepingTest
{
    @TempDir
    Path device;

    Hiptop h;

    @BeforeEach
    void start() throws Exception
    {
        h = new Hiptop(device);
    }

    @Test
    void switchingSavesTheSheetAndAnOutOfRangeNumberBeeps()
    {
        h.go("D1").type("x\r");
        // Switching to sheet 1 first saves sheet 0, so its CSV already holds the typed x.
        h.app.setSheetNumber(1);
        assertEquals("Prices", h.window.getTitle());
        assertTrue(h.app.getCSV(0).contains("\"x\"\n"));
        // With two sheets, MAX_SHEETS is out of range: only a beep, and sheet 1 stays current.
        String beep = JobsTest.printed(() -> h.app.setSheetNumber(flipsheet.MAX_SHEETS));
        assertTrue(beep.contains("Speaker"));
        assertEquals(1, h.app.getSheetNumber());
        String[] names = h.window.getSheetNamesCache();
        assertArrayEquals(new String[] { "Budget", "Prices" }, names);
    }

    @Test
    void sheetSettingsMoveTheSheetAndRenameADefaultName()
    {
        h.menu("Sheets/New sheet");
        h.press(31, "Done");
        h.go("A1").type("7\r");
        assertEquals("Sheet 2", h.window.getTitle());
        h.menu("Settings/Sheet");
        DialogWindow d = Hiptop.dialog(31);
        assertEquals(2, ((NumberEditor)d.getDescendantWithID(6)).getValue());
        ((NumberEditor)d.getDescendantWithID(6)).setValue(0);
        ((NumberEditor)d.getDescendantWithID(4)).setValue(3);
        h.press(31, "Done");
        assertEquals(0, h.app.getSheetNumber());
        assertEquals("Sheet 0", h.window.getTitle());
        assertEquals(3, h.table().getPrecision());
        assertTrue(h.app.getCSV(2).startsWith("# -A1 Budget"));
        h.app.saveSheet();
        // Saved as: cursor B1 after Enter from A1, precision 3, and one row of four columns.
        assertEquals("# -B1 Sheet 0\n#.3\n\"7\",,,\n", h.app.getCSV(0));
    }

    @Test
    void discardingASheetShowsTheOneBefore()
    {
        h.app.setSheetNumber(1);
        h.menu("Discard/Sheet");
        assertNotNull(Hiptop.dialog(20));
        h.press(20, "Discard");
        assertEquals(1, h.app.getSheetCount());
        assertEquals(0, h.app.getSheetNumber());
        assertEquals("Budget", h.window.getTitle());
    }

    @Test
    void emptySheetsAreDroppedOnSuspendButNotTheCurrentOne()
    {
        h.menu("Sheets/New sheet");
        // Cancelling the settings dialog still keeps the new sheet, hence five sheets.
        h.press(31, "Cancel");
        h.menu("Sheets/New sheet");
        h.press(31, "Cancel");
        h.menu("Sheets/New sheet");
        assertEquals(5, h.app.getSheetCount());
        assertEquals(4, h.app.getSheetNumber());
        // Suspend drops the empty sheets 2 and 3 but keeps empty sheet 4 as current, which becomes
        // number 2 among the three records left.
        h.stop();
        DataStore ds = DataStore.findDataStore("CSV");
        assertEquals(3, ds.getRecordCount(), "sheets 2 and 3 dropped, the current sheet kept");
        assertEquals(2, h.app.getSheetNumber());
    }

    @Test
    void aFlipThatFindsNoRoomIsMailed()
    {
        DataStore ds = DataStore.findDataStore("CSV");
        while (ds.getRecordCount() < flipsheet.MAX_SHEETS) ds.addRecord("\"1\"\n".getBytes());
        h.app.showFlipInFlipSheet("friend", "\"5\"\n");
        String mail = JobsTest.printed(() -> h.press(30, "Accept"));
        assertTrue(mail.contains("subject: flipsheet: a flipped sheet found no room\n"), mail);
        assertTrue(mail.contains("here is the sheet that was flipped to you:\n\"5\"\n"), mail);
        assertEquals(flipsheet.MAX_SHEETS, h.app.getSheetCount());
    }

    @Test
    void aFlipIsRefusedWhenFlipsAreNotAccepted()
    {
        // With acceptFlips off, delivering this app's own flip shows no resource-30 dialog.
        h.app.acceptFlips = false;
        new Event(h.window, Events.kShowFlipOutFlipSheetEvent).sendToTarget();
        Event.deliverQueued();
        ((TextField)Hiptop.dialog(28).getDescendantWithID(1)).setText("sidekick");
        h.press(28, "Flip");
        danger.app.Launcher.checkMessages(h.app);
        assertNull(Hiptop.dialog(30));
    }
}
