/*
 * Splits a CSV string into cell values, one per call, after first reading an optional header of
 * lines starting with '#'. Those lines set on-load texts, display precision, column widths with a
 * row count, and the wheel axis, cursor cell and sheet name. The constructor reads the header, and
 * pos then points at the first data line. Callers loop on hasNext and next: next returns each cell
 * as a String and returns null for each row break, updating currentRow and currentCol as it goes.
 */
package com.renronia.flipsheet;

import danger.app.Application;
import danger.util.LinkedList;
import danger.util.StringTokenizer;
import danger.util.StringUtils;

final class CSVParser {
  final private static boolean debugcsv = false;

  // fields
  final String csv;
  final int length;
  /**
   * Read position in csv, shared by parseComment, next and the EOL helpers; each of them keeps it
   * within 0..length.
   */
  int pos;
  int currentRow = 1, currentCol = 1;
  /**
   * Set when a cell ended at an unquoted '\n'; the next call to next() then returns null as an
   * end-of-row marker instead of reading text.
   */
  boolean newlineNext;

  // comments
  String sheetName;
  /**
   * Trimmed non-empty texts from '#=' lines, in file order; null when no such line was seen,
   * though a '#.' line also creates it empty.
   */
  LinkedList onLoad; // of Strings
  /**
   * Kept together with nRows, and only when a '##' line passes every check in parseComment.
   */
  int[] cellWidths;
  /**
   * Defaults remain unless header lines override them: precision from '#.', cursor cell from '# ',
   * nRows from '##'.
   */
  int precision = 9, cursorRow, cursorCol, nRows;
  boolean isWheelAxisHorizontal = true;  // else vertical

  /**
   * The header is read at once, so its fields are set when the constructor returns; a false result
   * restarts at 0 so the whole text is read as cells, while fields set by earlier header lines
   * stay set.
   */
  CSVParser(String csv) {
    this.newlineNext = false;
    this.pos = 0;
    this.csv = csv;
    this.length = csv.length();
    if (!parseComment()) {
      pos = 0; // restart parsing
    }
  }

  /**
   * Stays true after the last character while a row break is pending, so a text ending in '\n'
   * yields one final null.
   */
  public boolean hasNext() {
    return pos < length || this.newlineNext;
  }

  /**
   * Returns the next cell as a String, "" for an empty cell, or null to mark the end of a row; for
   * 'a,"x,y"\n' successive calls return "a", "x,y", then null.
   */
  public Object next() {
    if (newlineNext) {
      newlineNext = false;
      advanceRow();
      return null;
    }
    advanceCol();
    boolean done = false, inquote = false, quotemode = false;
    StringBuffer sb = null;
    while (pos < length && !done) {
      final char c = csv.charAt(pos);
      switch (c) {
      case ',':
        if (inquote) {
          if (sb == null)
            sb = new StringBuffer();
          sb.append(c);
        } else {
          done = true;
          quotemode = false; // don't warn about invalid chars
        }
        pos++;
        break;

      case '\n':
        if (inquote) {
          if (sb == null)
            sb = new StringBuffer();
          sb.append(c);
        } else {
          done = true;
          newlineNext = true;
        }
        quotemode = false; // don't warn about invalid chars
        pos++;
        break;

      // Inside quotes the next character is taken literally, even a quote or comma; outside quotes
      // the backslash is dropped and the next character read normally.
      case '\\':
        pos++;
        if (inquote && pos < length) {
          if (sb == null)
            sb = new StringBuffer();
          sb.append(csv.charAt(pos));
          pos++;
        }
        break;

      // Quote characters only toggle quoting and are never kept, so a doubled quote closes and
      // reopens: '"a""b"' yields ab.
      case '"':
        pos++;
        if (!inquote) {
          inquote = true;
          quotemode = true;
        } else {
          inquote = false;
          quotemode = false; // don't warn about invalid chars
          if (pos >= length) {
            done = true;
          }
        }
        break;

      // Outside quotes a carriage return is dropped, so CRLF line ends act like '\n'.
      case '\r':
        if (inquote) {
          if (sb == null)
            sb = new StringBuffer();
          sb.append(c);
        }
        pos++;
        break;

      default:
        if (!inquote && quotemode) {
          System.err.println(
                             "flipsheet: Ignoring character " + c
                             + " outside required quotes");
        } else {
          if (sb == null)
            sb = new StringBuffer();
          sb.append(c);
        }
        pos++;
        break;
      }
    }
    if (sb == null)
      return "";
    else
      return sb.toString();
  }

  /**
   * Each header line must begin with '#', and the character after it picks the kind. Line breaks
   * between lines are skipped, and the first line not starting with '#' ends the header with pos
   * at its start and a true result. Returns false when the text does not start with '#' or a '# '
   * line is malformed.
   */
  private boolean parseComment() {
    if (pos < length && csv.charAt(pos) == '#') {
      while (pos < length) {
        char c = csv.charAt(pos);
        if (c == '\r' || c == '\n')
          pos++;
        else {
          if (csv.charAt(pos) != '#')
            return true; // malformed, but we tried
          // A lone '#' at the end of the text ends the header.
          if (++pos >= length)
            return true;
          switch (csv.charAt(pos)) {
          case '=':
            pos++;
            final int eol = findEOL();
            if (onLoad == null)
              onLoad = new LinkedList();
            final String p = csv.substring(pos, eol).trim();
            if (p.length() > 0)
              onLoad.add(p);
            skipEOL();
            break;
          case '.':
            pos++;
            final int eol2 = findEOL();
            if (onLoad == null)
              onLoad = new LinkedList();
            final String p2 = csv.substring(pos, eol2).trim();
            try {
              if (p2.length() > 0)
                precision = StringUtils.toInt(p2);
            } catch (NumberFormatException e) {
              // a malformed precision is ignored
            }
            skipEOL();
            break;
          // A '##' line holds the row count and then one width per column: '##20 40 60' gives
          // nRows 20, cellWidths {40, 60} and a width sum w of 100.
          case '#':
            pos++;
            int eol3 = findEOL();
            if (eol3 == -1)
              eol3 = csv.length();
            final String data = csv.substring(pos, eol3);
            int[] cw = null;
            // count number of columns
            int i = 0;
            StringTokenizer st = new StringTokenizer(data, " \r\n");
            while (st.hasMoreTokens()) {
              st.nextToken();
              i++;
            }
            final int nc = i - 1; // first token is the row count
            // Fewer than two widths leaves cw null, so that line changes no field.
            if (nc >= 2)
              cw = new int[nc];
            i = 0;
            int w = 0;
            st = new StringTokenizer(data, " \r\n");
            int nr = 0;
            try {
              nr = StringUtils.toInt(st.nextToken().trim());
              while (st.hasMoreTokens()) {
                final int val = StringUtils.toInt(st.nextToken().trim());
                w += val;
                if (cw != null)
                  cw[i++] = val;
              }
            } catch (NumberFormatException | java.util.NoSuchElementException fe) {
              cw = null;
            }
            // bad data!
            if (w != SheetTable.TABLE_WIDTH
                && ((flipsheet)Application.getCurrentApp()).exactTableWidth) {
              SheetWindow.errorprint("table width " + w + "!="
                                     + SheetTable.TABLE_WIDTH + "; ignoring");
              cw = null;
            }
            if (nr > SheetTable.MAX_ROWS) {
              SheetWindow.errorprint("nRows=" + nr + ">"
                                     + SheetTable.MAX_ROWS + "; ignoring");
              cw = null;
            }
            if (cw != null) {
              this.cellWidths = cw;
              this.nRows = nr;
            }
            skipEOL();
            break;
          // Format is '# ', an optional '-' (horizontal) or '|' (vertical), a column letter, the
          // row digits, a space, then the name: '# |C7 Budget' gives a vertical axis, cursorCol 3,
          // cursorRow 7 and the name Budget.
          case ' ': // wheel axis, cursor cell and sheet name
            if (++pos >= length)
              return false;
            char lett = csv.charAt(pos);
            if (lett == '-') {
              this.isWheelAxisHorizontal = true;
              pos++;
            } else if (lett == '|') {
              this.isWheelAxisHorizontal = false;
              pos++;
            }
            if (pos >= length)
              return false;
            lett = Character.toUpperCase(csv.charAt(pos++));
            if (!('A' <= lett && lett <= 'Z'))
              return false;
            // Letters map A to 1 through Z to 26.
            this.cursorCol = lett - 'A' + 1;
            if (pos >= length)
              return false;
            final int j = csv.indexOf(' ', pos);
            if (j == -1)
              return false;
            try {
              if (pos >= length)
                return false;
              this.cursorRow = StringUtils.toInt(csv.substring(pos, j));
              pos = j + 1;
            } catch (NumberFormatException e) {
              return false;
            }
            StringBuffer sb = new StringBuffer();
            while (pos < length && csv.charAt(pos) != '\r'
                   && csv.charAt(pos) != '\n') {
              sb.append(csv.charAt(pos++));
              if (pos >= length)
                break; // the name ends the text
            }
            skipEOL();
            this.sheetName = sb.toString();
            break;
          // Unknown kinds are reported and their line skipped, so header reading goes on.
          default:
            System.err.println("did not understand char " + csv.charAt(pos)
                               + " at column " + pos);
            skipEOL();
            break;
          }
        }
      }
      return true;
    } else
      return false;
  }

  /**
   * Moves just past the first line-break character at or after pos; the other half of a CRLF pair
   * is skipped by the loop in parseComment.
   */
  private void skipEOL() {
    pos = findEOL() + 1;
    if (pos > length)
      pos = length;
  }

  /**
   * Returns the index of the first CR or LF at or after pos, or length when there is none; pos
   * itself does not move.
   */
  private int findEOL() {
    int i = pos;
    while (i < length) {
      final char c = csv.charAt(i);
      if (c == '\r' || c == '\n')
        break;
      i++;
    }
    return i;
  }

  private void advanceRow() {
    currentCol = 1;
    currentRow++;
  }

  private void advanceCol() {
    currentCol++;
  }

}
