/*
 * Drives the whole app from a fresh start, one test per user job, through the harness that
 * launches it and feeds keys, widgets, wheel turns, shortcuts and menu choices. Checks read cell
 * contents, shown values, the cursor name, windows and dialogs found by resource id. printed
 * captures standard output, where beeps, mail and browser requests appear as text. Tests that
 * start a second harness on the same folder check what a suspend saved.
 */
package com.renronia.flipsheet;

import static org.junit.jupiter.api.Assertions.*;

import danger.app.Launcher;
import danger.ui.AlertWindow;
import danger.ui.CheckBox;
import danger.ui.DialogWindow;
import danger.ui.EditText;
import danger.ui.NumberEditor;
import danger.ui.PopupMenu;
import danger.ui.StaticTextBox;
import danger.ui.TextField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test for each job in shared/JOBS.md, run from the start, behind its checks. */
class JobsTest
{
    @TempDir
    Path device;

    /** Runs the action and returns what it printed (the speaker, the browser, Email). */
    static String printed(Runnable action)
    {
        // The old stream comes back in finally, so a failing action still leaves System.out as it
        // was; the bytes are decoded with the platform's default charset.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        }
        finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void job01_firstStartMakesTwoSheetsAndShowsTheWelcomeAndTheChecks() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // A first start makes two sheets, shows Budget and leaves the resource 25, 9 and 37
        // dialogs open.
        assertEquals(2, h.app.getSheetCount());
        assertEquals("Budget", h.window.getTitle());
        assertNotNull(Hiptop.dialog(25));
        assertNotNull(Hiptop.dialog(9));
        assertTrue(((AlertWindow)Hiptop.dialog(37)).getMessage().contains("December 31, 2004"));
        h.press(37, "OK");
        assertFalse(h.app.isRunning());
    }

    @Test
    void job02_wheelDpadAndSpaceMoveTheCursorAndTheSubtitleFollows() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // The start has a horizontal wheel axis, so one notch moves A1 to B1; the subtitle shows
        // the cell name and B1's value 20.
        h.wheel(1);
        assertEquals("B1 \uf00c20", h.window.getSubTitle());
        h.type(" ");
        // Space flips the axis, and cell (0,0) then holds '|'.
        assertEquals("|", h.table().getCellContents(0, 0));
        // Two notches now move down rows, B1 to B3, and widget -7 (nextCol) gives C3.
        h.wheel(2).widget(-7);
        assertEquals("C3", h.table().getCellName());
        h.wheel(-1);
        assertEquals("C2", h.table().getCellName());
        // C2 plus 40 rows is C42, far enough that the view has scrolled to a negative vertical
        // origin.
        h.wheel(40);
        assertEquals("C42", h.table().getCellName());
        assertTrue(h.window.sheetScrollView.getOrigin(new danger.ui.Point()).v < 0, "the cursor cell is kept in view");
        for (int i = 0; i < 12; i++) h.widget(-12);
        assertNull(h.window.sheetScrollView.getFocusedChild(), "paging to the end leaves the table, which takes no focus, unfocused");
    }

    @Test
    void job03_typingEntersAValueAndEnterMovesAlongTheWheelAxis() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // D1 is the last of the four columns, so Enter along the horizontal axis wraps to A2.
        h.go("D1").type("42\r");
        assertEquals("42", h.contents("D1"));
        assertEquals("A2", h.table().getCellName());
        // A second Enter puts focus in the contents field, where '9' is typed and widget -8
        // commits it and moves down a row.
        h.type("\r");
        assertSame(h.window.cellContentsTextField, h.window.getFocusedChild());
        h.type("9").widget(-8);
        assertEquals("9", h.contents("A2"));
        assertEquals("A3", h.table().getCellName());
        // After a backspace, widget -3 leaves A3's formula untouched, as does the Cancel edit menu
        // item below.
        h.type("\b").widget(-3);
        assertEquals("=sum(A1:A2)", h.contents("A3"));
        h.type("\b3").menu("Cancel edit");
        assertEquals("=sum(A1:A2)", h.contents("A3"));
        // Widget -2 commits '3' without moving the cursor.
        h.type("\r3").widget(-2);
        assertEquals("3", h.contents("A3"));
        assertEquals("A3", h.table().getCellName(), "a wheel click commits in place");
        h.table().setLocked(true);
        // Typing into a locked cell only beeps ('Speaker' in the output) and the contents stay 3.
        String beeps = JobsTest.printed(() -> h.type("1"));
        assertTrue(beeps.contains("Speaker"));
        assertEquals("3", h.contents("A3"));
        h.widget(-2);
        assertEquals("B3", h.table().getCellName(), "a wheel click moves past a locked cell");
    }

    @Test
    void job04_changingACellRecalculatesItsDependentsInOrder() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // A1 becomes 100, so C1 = A1+B1 is 120, and C3 is 132, that is 120 plus row 2's 5+7.
        h.go("A1").type("\b100\r");
        assertEquals("120", h.shown("C1"));
        assertEquals("132", h.shown("C3"));
        h.go("D1").type("=1+\r");
        assertNotNull(Hiptop.dialog(35));
        // -5 is taken as a number, so D3 = D2*2 shows -10.
        h.go("D2").type("\b-5\r").go("D3").type("\b=D2*2\r");
        assertEquals("-10", h.shown("D3"), "a negative value is a number");
        h.go("D4").type("\b=F1\r").go("D4").type("\b2\r");
        assertEquals("2", h.contents("D4"), "a reference outside the table");
        // A2 = C3 closes a loop through row 2, so C3 turns red and the resource-12 dialog is
        // shown.
        h.go("A2").type("\b=C3\r");
        assertEquals(0xff0000, ((SheetTableCell)h.table().getTableCell(3, 3)).getBackgroundColor());
        assertNotNull(Hiptop.dialog(12));
    }

    @Test
    void job05_numbersAlignRightTooWideShowsHashesTilingAndFullScreen() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // A 15-digit number does not fit D2's width and shows as ###.
        h.go("D2").type("\b123456789012345\r");
        String screen = Launcher.screen();
        assertTrue(screen.contains("\n 1       10        20       30\n 2        5         7       12       ###\n 3.......15"), screen);
        // Enter from D2 left the cursor on A3, so the tiled field shows '=sum(A1:A2)'.
        h.menu("Toggle tiling");
        assertTrue(h.window.isTiled());
        assertTrue(Launcher.screen().contains("\n=sum(A1:A2)\n"), Launcher.screen());
        int height = h.window.getHeight();
        h.shortcut('T', false);
        assertTrue(h.window.isFullScreen());
        assertTrue(h.window.getHeight() > height);
    }

    @Test
    void job06_sheetsMenuSwitchesAndMakesSheets() throws Exception
    {
        Hiptop h = new Hiptop(device);
        h.menu("Sheets/Prices");
        assertEquals("Prices", h.window.getTitle());
        assertEquals(1, h.app.getSheetNumber());
        h.menu("Insert/Rows");
        h.menu("Sheets/New sheet");
        assertEquals(2, h.app.getSheetNumber());
        DialogWindow settings = Hiptop.dialog(31);
        ((TextField)settings.getDescendantWithID(2)).setText("");
        h.press(31, "Done");
        assertEquals("Sheet 2", h.window.getTitle());
        // The new sheet starts at DEFAULT_ROWS even though Prices just had a row inserted.
        assertEquals(SheetTable.DEFAULT_ROWS, h.table().getRows(), "not the row count of the sheet before");
        h.menu("Discard/Sheet").press(20, "Discard");
        assertEquals(2, h.app.getSheetCount());
        assertEquals("Prices", h.window.getTitle());
    }

    @Test
    void job07_insertAndDiscardRowsAndColumnsMoveFormulas() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // A row inserted at A2 leaves row 1 alone: old A2 (5) is now A3, old C2 reads =A3+B3, and
        // the total's range grows to A1:A3.
        h.go("A2").menu("Insert/Rows");
        assertEquals("=A1+B1", h.contents("C1"));
        assertEquals("5", h.contents("A3"));
        assertEquals("=A3+B3", h.contents("C3"));
        assertEquals("=sum(A1:A3)", h.contents("A4"));
        h.go("B1").menu("Insert/Columns");
        ((PopupMenu)Hiptop.dialog(41).getDescendantWithID(1)).setValue(2);
        h.press(41, "Insert");
        assertEquals("=A1+C1", h.contents("D1"));
        assertEquals("20", h.contents("C1"));
        // Discarding row 1 turns references to it into #REF!, and lower rows move up one.
        h.go("A1").menu("Discard/Rows");
        h.press(45, "Discard");
        assertEquals("=A2+C2", h.contents("D2"));
        assertEquals("=sum(#REF!:A2)", h.contents("A3"));
        h.go("C2").menu("Discard/Columns");
        ((NumberEditor)Hiptop.dialog(46).getDescendantWithID(3)).setValue(1);
        h.press(46, "Discard");
        assertEquals("=A2+#REF!", h.contents("C2"));
    }

    @Test
    void job08_columnSettingsShiftAndFitTheColumn() throws Exception
    {
        Hiptop h = new Hiptop(device);
        h.go("B1").menu("Settings/Column");
        ((NumberEditor)Hiptop.dialog(39).getDescendantWithID(3)).setValue(10);
        h.press(39, "Shift right");
        // cellWidths[1] is column A; Shift right by 10 makes B 65 and C 45.
        assertEquals(65, h.table().cellWidths[2]);
        assertEquals(45, h.table().cellWidths[3]);
        h.shortcut('n', true);
        assertEquals(64, h.table().cellWidths[2]);
        h.menu("Settings/Column").press(39, "Fit");
        assertEquals(12, h.table().cellWidths[2]);
        h.go("A1").menu("Settings/Column");
        ((NumberEditor)Hiptop.dialog(39).getDescendantWithID(3)).setValue(60);
        // Shifting 60 from A's 55 would leave less than one pixel, so it beeps and A keeps 55.
        assertTrue(printed(() -> h.press(39, "Shift left")).contains("Speaker"), "column A cannot be narrower than a pixel");
        assertEquals(55, h.table().cellWidths[1]);
    }

    @Test
    void job09_onLoadExpressionsRunAndAreKept() throws Exception
    {
        Hiptop h = new Hiptop(device);
        h.menu("Settings/On load");
        ((EditText)Hiptop.dialog(18).getDescendantWithID(1)).setText("setbg(blue, A1:B2)\nlock(1, A1)");
        h.press(18, "Done");
        assertEquals(0x0000ff, ((SheetTableCell)h.table().getTableCell(2, 2)).getBackgroundColor());
        assertTrue(h.table().isCellLocked(1, 1));
        assertTrue(h.window.getCSV().contains("#=setbg(blue, A1:B2)\n#=lock(1, A1)\n"));
        h.menu("Settings/On load");
        ((EditText)Hiptop.dialog(18).getDescendantWithID(1)).setText("if(");
        h.press(18, "Done");
        assertNotNull(Hiptop.dialog(35));
    }

    @Test
    void job10_cellSettingsBecomeOnLoadExpressions() throws Exception
    {
        Hiptop h = new Hiptop(device);
        h.go("B2").menu("Settings/Cell");
        DialogWindow d = Hiptop.dialog(38);
        assertEquals("black", d.getDescendantWithID(3).toString());
        ((CheckBox)d.getDescendantWithID(1)).setValue(1);
        ((TextField)d.getDescendantWithID(3)).setText("red");
        h.press(38, "Done");
        // The cell dialog writes its choices for B2 as on-load expressions, lock before setcolor,
        // and the lock applies at once.
        assertEquals("lock(1, B2)\nsetcolor(red, B2)\n", h.table().getOnLoadText());
        assertTrue(h.table().isCellLocked());
    }

    @Test
    void job11_displaySettingsAreSavedForTheNextStart() throws Exception
    {
        Hiptop h = new Hiptop(device);
        h.menu("Settings/Display");
        DialogWindow d = Hiptop.dialog(22);
        assertEquals(1, ((CheckBox)d.getDescendantWithID(1)).getValue());
        ((CheckBox)d.getDescendantWithID(1)).setValue(0);
        ((CheckBox)d.getDescendantWithID(2)).setValue(1);
        h.press(22, "Done");
        assertTrue(h.table().getUseOutline());
        assertTrue(Launcher.screen().contains("\n [       10]"), Launcher.screen());
        // Space makes the wheel axis vertical, so 62 notches from A1 reach A63; the cell's rect,
        // moved by the view's origin, must end within the view.
        h.type(" ").wheel(62);
        assertEquals("A63", h.table().getCellName());
        danger.ui.Rect cell = h.table().getInterestingRect(new danger.ui.Rect());
        cell.translate(h.window.sheetScrollView.getOrigin(new danger.ui.Point()));
        assertTrue(cell.bottom <= h.window.sheetScrollView.getHeight(), "taller rows scroll to A63");
        h.stop();
        Hiptop again = new Hiptop(device);
        assertTrue(again.app.showDescenders);
        assertTrue(again.table().getUseOutline());
    }

    @Test
    void job12_editCsvReplacesTheSheet() throws Exception
    {
        Hiptop h = new Hiptop(device);
        h.menu("Edit CSV");
        EditText t = (EditText)Hiptop.dialog(19).getDescendantWithID(1);
        assertTrue(t.toString().startsWith("# -A1 Budget\n"));
        // Replacing the CSV rebuilds the sheet: header -B1 puts the cursor on B1, and =A1*3 with
        // A1 = 1 shows 3.
        t.setText("# -B1 Edited\n\"1\",\"=A1*3\",,\n");
        h.press(19, "Done");
        assertEquals("3", h.shown("B1"));
        assertEquals("B1", h.table().getCellName());
        assertTrue(h.app.getCSV().contains("Edited"));
    }

    @Test
    void job13_mailSendsTheCsvToEmail() throws Exception
    {
        Hiptop h = new Hiptop(device);
        String mail = printed(() -> h.menu("Mail sheet"));
        // The send request's subject is 'flipsheet: ' plus the sheet name and its body is the CSV;
        // one file is left in the device's mail folder.
        assertTrue(mail.startsWith("Email got:\naction: send\nsubject: flipsheet: Budget\nbody: # -A1 Budget\n"), mail);
        assertTrue(mail.contains("attachment_name: flipsheet: Budget.csv\n"));
        assertEquals(1, new File(device.toFile(), "mail").list().length);
    }

    @Test
    void job14_15_flipOutGoesThroughTheServiceAndComesBackAsAFlipIn() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // Enter from D1 leaves the cursor on A2, which the flipped CSV's header records.
        h.go("D1").type("7\r");
        h.menu("Flip sheet");
        ((TextField)Hiptop.dialog(28).getDescendantWithID(1)).setText("sidekick");
        h.press(28, "Flip");
        File[] spooled = new File(device.toFile(), "spool/sidekick").listFiles();
        assertEquals(1, spooled.length);
        assertTrue(new String(Files.readAllBytes(spooled[0].toPath())).startsWith("# -A2 Budget\n#.9\n\"10\",\"20\",\"=A1+B1\",\"7\"\n"));
        // The flip comes back to this same app in the resource-30 dialog; Accept adds it as sheet
        // 2, where C1 computes 10+20 = 30.
        Launcher.checkMessages(h.app);
        DialogWindow in = Hiptop.dialog(30);
        assertEquals("A sheet flipped to you by sidekick:", in.getDescendantWithID(1).toString());
        h.press(30, "Accept");
        assertEquals(3, h.app.getSheetCount());
        assertEquals(2, h.app.getSheetNumber());
        assertEquals("30", h.shown("C1"));
    }

    @Test
    void job16_aboutShowsTheVersionAndHelpOpensTheBrowser() throws Exception
    {
        Hiptop h = new Hiptop(device);
        h.menu("About");
        assertTrue(((AlertWindow)Hiptop.dialog(11)).getMessage().startsWith("flipsheet version 1.0-renronia"));
        assertEquals("Browser: http://flipsheet.example/help?version=1.0\n", printed(() -> h.menu("Help")));
    }

    @Test
    void job17_shortcutDRecomputesTheOrderOfCalculation() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // Dependencies exist after start; shortcut D drops them, and the next edit rebuilds them
        // before C1 becomes 1+20 = 21.
        assertNotNull(h.table().masterDependencies);
        h.shortcut('D', false);
        assertNull(h.table().masterDependencies);
        h.go("A1").type("\b1\r");
        assertNotNull(h.table().masterDependencies);
        assertEquals("21", h.shown("C1"));
    }

    @Test
    void job18_suspendingKeepsTheSheetForTheNextStart() throws Exception
    {
        Hiptop h = new Hiptop(device);
        // Enter from B2 moves to C2 and space flips the axis; after restart the contents, cursor,
        // axis and C2 = 5+8 = 13 come back, but not the resource-25 dialog.
        h.go("B2").type("\b8\r");
        h.type(" ");
        h.stop();
        Hiptop again = new Hiptop(device);
        assertEquals("8", again.contents("B2"));
        assertEquals("C2", again.table().getCellName());
        assertFalse(again.table().isWheelAxisHorizontal());
        assertEquals("13", again.shown("C2"));
        assertNull(Hiptop.dialog(25), "no welcome on a later start");
    }
}
