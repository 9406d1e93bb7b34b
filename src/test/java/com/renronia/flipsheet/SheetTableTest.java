/*
 * Tests SheetTable's CSV output and recalculation. toCSV with no arguments reproduces the CSV the
 * table was built from. With arguments it writes the sheet as if rows or columns were inserted
 * (positive counts) or discarded (negative) at the cursor, carrying widths, the header and
 * formulas along.
 */
package com.renronia.flipsheet;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SheetTableTest
{
    @TempDir
    Path device;

    Hiptop h;

    @BeforeEach
    void start() throws Exception
    {
        h = new Hiptop(device);
    }

    /**
     * Cursor B2, a name with quotes, 64 rows, precision 4, an on-load line and an escaped quote.
     */
    static final String CSV = "# |B2 Quoted \"name\"\n## 64 12 40 70 55 60 \n#.4\n#=setbg(red, A1:B1)\n"
                              + "\"1\",\"say \\\"hi\\\"\",\"=A1*2\",\n,\"=sum(A1:A2)\",,\"x\"\n";

    @Test
    void toCsvRoundTripsWidthsCursorPrecisionOnLoadAndQuotes()
    {
        SheetTable t = new SheetTable(CSV, "unused");
        assertEquals(CSV, t.toCSV());
        assertEquals("say \"hi\"", t.getCellContents(1, 2));
        assertEquals("2", t.getTableCell(1, 3).getElementAsString());
        assertEquals(0xff0000, t.getTableCell(1, 2).getBackgroundColor());
        assertEquals("", new SheetTable("", "empty").toCSV(), "a blank sheet writes nothing");
    }

    @Test
    void toCsvInsertsAndDiscardsRowsAtTheCursor()
    {
        SheetTable t = new SheetTable(CSV, "unused");
        assertEquals("# |B2 Quoted \"name\"\n## 65 12 40 70 55 60 \n#.4\n#=setbg(red,A1:B1)\n"
                     + "\"1\",\"say \\\"hi\\\"\",\"=A1*2\",\n,,,\n,\"=sum(A1:A3)\",,\"x\"\n", t.toCSV(1, 0, false, false));
        t.setCursor(1, 1);
        // With the cursor on A1, discarding row 1 leaves 63 rows and breaks each reference to row
        // 1.
        assertEquals("# |A1 Quoted \"name\"\n## 63 12 40 70 55 60 \n#.4\n#=setbg(red,#REF!:#REF!)\n"
                     + ",\"=sum(#REF!:A1)\",,\"x\"\n", t.toCSV(-1, 0, false, false));
    }

    @Test
    void toCsvInsertsAndDiscardsColumnsAndSplitsTheirWidths()
    {
        SheetTable t = new SheetTable(CSV, "unused");
        t.setCursor(1, 1);
        // A column inserted after A: with shrink, A's 40 is split into two 20s; with wider, both
        // get 40.
        assertEquals("## 64 12 20 20 70 55 60 \n",
                     t.toCSV(0, 1, true, false).split("\n")[1] + "\n", "shrink: A's width is shared");
        assertEquals("## 64 12 40 40 70 55 60 \n",
                     t.toCSV(0, 1, false, true).split("\n")[1] + "\n", "wider: A's width again");
        String inserted = t.toCSV(0, 1, false, true);
        assertTrue(inserted.endsWith("\"1\",,\"say \\\"hi\\\"\",\"=A1*2\",\n,,\"=sum(A1:A2)\",,\"x\"\n"), inserted);
        t.setCursor(1, 2);
        String discarded = t.toCSV(0, -1, false, false);
        // Discarding B adds its 70 to C's 55, giving 125, and setbg's B1 becomes #REF!.
        assertTrue(discarded.contains("## 64 12 40 125 60 \n"), discarded);
        assertTrue(discarded.endsWith("\"1\",\"=A1*2\",\n,,\"x\"\n"), discarded);
        assertTrue(discarded.contains("#=setbg(red,A1:#REF!)\n"), discarded);
    }

    @Test
    void toCsvDiscardsTheLastColumnsIntoTheColumnBefore()
    {
        SheetTable t = new SheetTable(CSV.replace("A1:A2", "A1:C1"), "unused");
        t.setCursor(1, 3);
        String discarded = t.toCSV(0, -2, false, false);
        // C and D are the last columns, so their widths go to B: 70+55+60 = 185, and each row
        // loses two fields.
        assertEquals("# |C1 Quoted \"name\"\n## 64 12 40 185 \n#.4\n#=setbg(red,A1:B1)\n"
                     + "\"1\",\"say \\\"hi\\\"\"\n,\"=sum(A1:#REF!)\"\n", discarded);
        SheetTable back = new SheetTable(discarded, "unused");
        assertEquals(3, back.getColumns());
        assertEquals("say \"hi\"", back.getCellContents(1, 2));
        t.setCursor(1, 1);
        // Discarding all four leaves one blank column 40+70+55+60 = 225 wide.
        assertTrue(t.toCSV(0, -4, false, false).endsWith("## 64 12 225 \n#.4\n#=setbg(red,#REF!:#REF!)\n"), "all columns: one blank one");
    }

    @Test
    void calculationFollowsDependenciesNotCellOrder()
    {
        h.go("A1").type("\b=B1*2\r");
        h.go("B1").type("\b=C1+1\r");
        h.go("C1").type("\b5\r");
        // The cells are entered before their inputs, yet A1 = (5+1)*2 = 12, and C1 = 6 gives B1 7
        // and A1 14.
        assertEquals("12", h.shown("A1"));
        h.go("C1").type("\b6\r");
        assertEquals("14", h.shown("A1"));
        assertEquals("7", h.shown("B1"));
    }

    @Test
    void circularReferencesSkipCalculationAndTurnRed()
    {
        h.go("A1").type("\b=B1\r");
        h.go("B1").type("\b=A1\r");
        // A loop clears masterDependencies, colours A1 red and lists the loop in the resource-12
        // alert.
        assertNull(h.table().masterDependencies);
        assertEquals(0xff0000, h.table().getTableCell(1, 1).getBackgroundColor());
        assertTrue(((danger.ui.AlertWindow)Hiptop.dialog(12)).getMessage().startsWith("Circular references: "));
    }
}
