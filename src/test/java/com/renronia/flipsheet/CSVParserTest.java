/*
 * Checks CSVParser on its own: the comment lines at the top that set the sheet name, wheel axis,
 * cursor, row count, widths, precision and on-load expressions, then the quoted fields. fields
 * drains the parser through hasNext and next into a list.
 */
package com.renronia.flipsheet;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVParserTest
{
    @TempDir
    Path device;

    static List<Object> fields(CSVParser p)
    {
        List<Object> f = new ArrayList<Object>();
        while (p.hasNext()) f.add(p.next());
        return f;
    }

    @Test
    void commentLinesSetTheSheetAndQuotesKeepCommasAndEscapes()
    {
        // '# |C3 My sheet' gives a wheel axis that is not horizontal and cursor row 3, column 3;
        // '## 10 ...' gives 10 rows and then the widths. A quoted field keeps commas,
        // backslash-escaped quotes and a CRLF, and each empty field comes back as an empty string.
        CSVParser p = new CSVParser("# |C3 My sheet\r\n## 10 12 50 50 50 75\n#.4\n#=setbg(red, A1)\n"
                                    + "\"1\",\"a,b\",\"say \\\"hi\\\"\",\n,\"x\r\ny\",,\n");
        assertEquals("My sheet", p.sheetName);
        assertFalse(p.isWheelAxisHorizontal);
        assertEquals(3, p.row);
        assertEquals(3, p.col);
        assertEquals(10, p.nRows);
        assertArrayEquals(new int[] { 12, 50, 50, 50, 75 }, p.cellWidths);
        assertEquals(4, p.precision);
        assertEquals("setbg(red, A1)", p.onLoad.get(0));
        assertEquals(Arrays.asList("1", "a,b", "say \"hi\"", "", "", "x\r\ny", "", ""), fields(p));
    }

    @Test
    void badWidthLinesAreIgnoredAndPlainCsvStartsAtOnce() throws Exception
    {
        new Hiptop(device);
        CSVParser tooMany = new CSVParser("## 200 12 55 55 55 60\n\"1\"\n");
        assertNull(tooMany.cellWidths);
        assertNotNull(Hiptop.dialog(35));
        assertNull(new CSVParser("## 10 12 x 55\n").cellWidths);
        CSVParser plain = new CSVParser("\"1\",\"2\"\n");
        assertNull(plain.sheetName);
        assertEquals(0, plain.row);
        // Without a header, precision defaults to 9 and the cursor row to 0.
        assertEquals(9, plain.precision);
        assertEquals(Arrays.asList("1", "2"), fields(plain));
        CSVParser unknown = new CSVParser("#? what\n# -B2 Named\n\"7\"\n");
        assertEquals("Named", unknown.sheetName);
        assertEquals(Arrays.asList("7"), fields(unknown));
    }
}
