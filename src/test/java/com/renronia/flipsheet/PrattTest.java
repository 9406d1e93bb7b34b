/*
 * Tests the formula parser taken from a freshly started table: eval parses with toplevelParse,
 * evaluates and returns the result's text, so references read the Budget values. reposition
 * rewrites references for inserted or discarded rows and columns.
 */
package com.renronia.flipsheet;

import static org.junit.jupiter.api.Assertions.*;

import com.renronia.flipsheet.parser.EvaluatorException;
import com.renronia.flipsheet.parser.ParserException;
import com.renronia.flipsheet.parser.Pratt;

import danger.ui.AlertWindow;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Parsing and evaluation, on the first start's Budget sheet (A1 10, B1 20, A2 5, B2 7). */
class PrattTest
{
    @TempDir
    Path device;

    Hiptop h;
    Pratt parser;

    @BeforeEach
    void start() throws Exception
    {
        h = new Hiptop(device);
        parser = h.table().getParser();
    }

    String eval(String formula) { return parser.toplevelParse(formula).eval().toString(); }

    @Test
    void precedenceAndAssociativity()
    {
        assertEquals("14", eval("=2+3*4"));
        assertEquals("20", eval("=(2+3)*4"));
        assertEquals("18", eval("=2*3^2"));
        // ^ groups from the right: 3^2 first gives 2^9 = 512, while - and / group from the left.
        assertEquals("512", eval("=2^3^2"));
        assertEquals("5", eval("=10-2-3"));
        assertEquals("2", eval("=8/2/2"));
        assertEquals("-3", eval("=-5+2"));
        // % divides by 100 before adding: 10 + 0.5 = 10.5. 1/3 shows 9 decimals.
        assertEquals("10.5", eval("=10+50%"));
        assertEquals("0.17", eval("=5%+12%"));
        assertEquals("0.333333333", eval("=1/3"));
    }

    @Test
    void comparisonsAndLogic()
    {
        assertEquals("1", eval("=1<2"));
        assertEquals("0", eval("=2<1"));
        assertEquals("1", eval("=2>=2"));
        assertEquals("0", eval("=1<=0"));
        assertEquals("1", eval("=1!=2"));
        assertEquals("1", eval("=A1=10"));
        assertEquals("1", eval("=!0"));
        assertEquals("0", eval("=!5"));
        assertEquals("0", eval("=1&0"));
        // & and | return the deciding operand, not 1: 0|3 is 3, and 1&(0.5-0.5) is the right-hand
        // 0.0 as computed.
        assertEquals("3", eval("=0|3"));
        // & binds looser than >, so this is 1 & (2>1).
        assertEquals("1", eval("=1 & 2 > 1"));
        assertEquals("1", eval("=A1>5&B1>5"));
        assertEquals("1", eval("=!(0.5-0.5)"));
        assertEquals("0.0", eval("=1&(0.5-0.5)"));
        assertEquals("0", eval("=(0.5-0.5)|0"));
    }

    @Test
    void ifAndRangeFunctions()
    {
        assertEquals("10", eval("=if(A1>5,A1,B1)"));
        assertEquals("20", eval("=if(0,10,20)"));
        assertEquals("42", eval("=sum(A1:B2)"));
        // A3 is itself sum(A1:A2) = 15, so the range totals 10+5+15 = 30.
        assertEquals("30", eval("=sum(A1:A3)"));
        assertEquals("60", eval("=sum(A1:C1)"));
        assertEquals("47", eval("=sum(A1:B2, 5)"));
        assertEquals("200", eval("=product(A1:B1)"));
        assertEquals("5", eval("=min(A1:B2)"));
        assertEquals("20", eval("=max(A1:B2)"));
        assertEquals("4", eval("=count(A1:B2)"));
        assertEquals("30", eval("=$A$1+$B1"));
        assertEquals("30", eval("=a1+b1"));
    }

    @Test
    void errorsHaveTheirCodes()
    {
        assertTrue(assertThrows(ParserException.class, () -> eval("=1+")).getMessage().startsWith("#SYNTAX!"));
        assertTrue(assertThrows(ParserException.class, () -> eval("=1)")).getMessage().startsWith("#MANY!"));
        assertTrue(assertThrows(EvaluatorException.class, () -> eval("=foo(1)")).getMessage().startsWith("#FUNC!"));
        // Evaluated directly, 1/0 throws; in a cell, the cell shows 'Divide by 0' and the
        // resource-35 alert carries the same text.
        assertThrows(ArithmeticException.class, () -> eval("=1/0"));
        h.go("D1").type("=A1/0\r");
        assertEquals("Divide by 0", h.shown("D1"));
        assertEquals("Divide by 0", ((AlertWindow)Hiptop.dialog(35)).getMessage());
    }

    @Test
    void repositionMovesRelativeReferencesAndMarksDiscardedOnes()
    {
        // With one row inserted at row 2, relative rows from 2 on move down; rows marked $ stay,
        // so $A4 becomes $A5 but A$3 stays.
        assertEquals("=A1+$A$2+A$3+$A5+B6", parser.reposition("=A1+$A$2+A$3+$A4+B5", 1, 2, 0, 0));
        // Discarding row 2 turns even a $-fixed reference to row 2 into #REF!, and lower relative
        // rows move up.
        assertEquals("=A1+#REF!+A$3+$A3+B4", parser.reposition("=A1+$A$2+A$3+$A4+B5", -1, 2, 0, 0));
        assertEquals("=A1+$A1+C1+$B1+D1", parser.reposition("=A1+$A1+B1+$B1+C1", 0, 0, 1, 2));
        assertEquals("=A1+$A1+#REF!+#REF!+B1", parser.reposition("=A1+$A1+B1+$B1+C1", 0, 0, -1, 2));
        // Discarding rows 1-2 breaks the range start and moves A3 up to A1.
        assertEquals("=sum(#REF!:A1)", parser.reposition("=sum(A1:A3)", -2, 1, 0, 0));
        eval("=$A$3*2");
        // Evaluating an absolute reference first must not make the next plain reference act
        // absolute.
        assertEquals("=A4", parser.reposition("=A3", 1, 1, 0, 0), "a plain reference stays plain after an absolute one");
        // Text without '=' comes back with one added and its spaces removed.
        assertEquals("=setcolor(red,A2:B3)", parser.reposition("setcolor(red, A1:B2)", 1, 1, 0, 0));
    }
}
