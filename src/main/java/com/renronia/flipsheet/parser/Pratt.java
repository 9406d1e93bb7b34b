/*
 * Parses spreadsheet formula text into prefix-list trees with a Pratt (operator precedence) parser
 * and evaluates them against a SheetTable, using ICU BigDecimal arithmetic at a settable
 * precision. Tokenizer splits the text into interned tokens, and each operator or function word
 * maps to one Primitive instance. parse then uses each token's binding powers and nud/led codes to
 * build Node lists that hold the operator first and its operands after it. Evaluating a Node hands
 * the unevaluated operand list to the head Primitive's apply, and cell references read their
 * cell's text back through the same tokenizer. reposition re-tokenizes a formula and rewrites its
 * cell references after rows or columns are inserted or deleted. Each setString call replaces the
 * tokenizer's token list, so parses on one Pratt must not interleave.
 */
package com.renronia.flipsheet.parser;

import com.renronia.flipsheet.SheetTable;
import com.renronia.flipsheet.SheetTableCell;
import com.ibm.icu.math.BigDecimal;
import com.ibm.icu.math.MathContext;

import danger.ui.Color;
import danger.util.LinkedList;
import danger.util.StringUtils;

import java.util.Hashtable;

public final class Pratt implements Constants {
  /**
   * Created on first use by toplevelParse or reposition and reused afterwards; CellRef.eval also
   * interns cell text through it.
   */
  Tokenizer tokenizer;
  /**
   * Sheet that cell references read from and that setbg, setcolor and lock write to.
   */
  SheetTable env;

  /**
   * Default context: nine significant digits, plain notation, half-up rounding. Percent always
   * uses it, whatever setPrecision chose.
   */
  public static final MathContext NINEDIGITS = 
    new MathContext(9, MathContext.PLAIN, false, MathContext.ROUND_HALF_UP);

  /**
   * Zero digits selects ICU's unlimited-precision mode; setPrecision(0) maps to this shared
   * instance.
   */
  public static final MathContext UNLIMITED = 
    new MathContext(0, MathContext.PLAIN, false, MathContext.ROUND_HALF_UP);

  /**
   * Context used by Minus, Plus, Times, Divide, Sum, Product and the Min/Max comparisons; only
   * setPrecision changes it.
   */
  MathContext context = NINEDIGITS;

  public Pratt(SheetTable env) {
    this.env = env;
  }
  
  /**
   * Reuses the shared constants for 0 and 9 digits and builds a new half-up plain context
   * otherwise; for example setPrecision(4) makes 2/3 evaluate to 0.6667.
   */
  public void setPrecision(int digits) {
    if (digits == 0) {
      context = UNLIMITED;
    } else if (digits == 9) {
      context = NINEDIGITS;
    } else {
      context = new MathContext(digits, MathContext.PLAIN, false, MathContext.ROUND_HALF_UP);
    }
  }

  /**
   * Returns 0 while unlimited precision is in effect.
   */
  public int getPrecision() {
    return context.getDigits();
  }

  /**
   * Base of every parse result, both tokens and Node lists; the defaults make a plain value
   * evaluate to itself and contribute no cell references.
   */
  public abstract static class Tree implements EvaluatorResult {
    Tree reverse() {
      return this;
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer("");
      addToString(sb);
      return sb.toString();
    }
    
    abstract void addToString(StringBuffer sb);
    
    public Tree eval() {
      return this;
    }

    /**
     * Returns null rather than an empty list when the tree holds no cell reference, because only
     * CellRef.addCellRefs allocates the list, on the first reference it meets.
     */
    public final LinkedList getCellRefs() {
      return addCellRefs(null);
    }
    
    LinkedList addCellRefs(LinkedList cellRefs) {
      return cellRefs;
    }
    
    /**
     * Anything without a numeric override, such as symbols and quoted text, reads as zero wherever
     * an operator asks for a number.
     */
    public BigDecimal bigDecimalValue() {
      return BigDecimal.ZERO;
    }
    
    public boolean isNumber() {
      return false;
    }
  }
  
  /**
   * A cons cell: left is the element and right is the rest of the list, so (+ 1 2) is Node(+,
   * Node(1, Node(2, null))); the parse methods put the operator token in the first cell.
   */
  public final static class Node extends Tree {
    Tree left;
    Node right;
    
    Node(Tree left, Node right) {
      this.left = left;
      this.right = right;
    }
    
    /**
     * A one-element list, such as a parenthesised group, evaluates to its element; otherwise the
     * head Primitive receives the operand list unevaluated and decides what to evaluate. A
     * ValueException from a #REF! operand becomes that #REF! token as the result, the next
     * enclosing operator fails on it again, and so the error rises to the top.
     */
    public Tree eval() {
      if (right == null) {
        return left.eval();
      } else if (left instanceof Primitive) {
        try {
          return ((Primitive)left).apply(right);
        } catch (ValueException v) {
          System.err.println("valueexception=" + v + " v.value=" + v.value);
          return (Tree)v.value;
        }
      } else {
        // A head that is not a Primitive, such as the number leading a list like (1,2), cannot be
        // applied.
        throw new EvaluatorException("#FUNC! "+left.toString());
      }
    }
    
    /**
     * Walks the head before the tail, so references are collected left to right; a range like
     * A1:B3 contributes only its two end cells.
     */
    LinkedList addCellRefs(LinkedList cellRefs) {
      if (left != null) {
        cellRefs = left.addCellRefs(cellRefs);
      }
      if (right != null) {
        cellRefs = right.addCellRefs(cellRefs);
      }
      return cellRefs;
    }

    /**
     * A single-element list is already in order; a longer one is rebuilt reversed.
     */
    Tree reverse() {
      if (right == null) {
        return this;
      } else {
        return reverse1(this, null);
      }
    }
    
    /**
     * Accumulator reversal: each step moves the front element onto acc, so (3 2 1) becomes (1 2
     * 3). The parser's list builders prepend as they read and call this once at the end.
     */
    private static Tree reverse1(Node node, Node acc) {
      if (node == null) {
        return acc;
      } else {
        return reverse1(node.right, new Node(node.left, acc));
      }
    }
    
    /**
     * Prints Lisp style, for example 1+2*3 as (+ 1 (* 2 3)); a null element prints as nil.
     */
    void addToString(StringBuffer sb) {
      Node it = this;
      sb.append("(");
      while (true) {
        if (it.left == null) {
          sb.append("nil ");
        } else {
          it.left.addToString(sb);
        }
        if (it.right == null) {
          break;
        }
        sb.append(" ");
        if (!(it.right instanceof Node)) {
          sb.append(". ");
          it.right.addToString(sb);
          break;
        }
        it = it.right;
      }
      sb.append(")");
    }
  }

  /**
   * Leaf of the grammar. The static fields hold the shared end marker, delimiter and constant
   * tokens that the first Tokenizer creates and the parser compares by identity. The defaults make
   * a token a plain operand with no prefix or infix role.
   */
  private abstract static class Token extends Tree implements Constants {
    static Token COMMA;
    static Token RPAR;
    static Token EOD;
    static BigDecimalToken ZERO;
    static BigDecimalToken ONE;
    static BigDecimalToken TEN;


    int getLBP() {
      return DEFAULT_LBP;
    }
    
    int getRBP() {
      return DEFAULT_RBP;
    }

    int getNUD() {
      return NONE;
    }

    int getLED() {
      return NONE;
    }

    /**
     * Token placed at the head of the Node that this token builds as an operator.
     */
    Token getHeader() {
      return this;
    }
    
    Token getComma() {
      return COMMA;
    }

    Token getMatch() {
      return this;
    }

    abstract String getSymbol();
    
    void addToString(StringBuffer sb) {
      sb.append(getSymbol());
    }
  }
  
  /**
   * Token whose printed form is the text it was read from; a name that matches nothing else, such
   * as red, stays a Symbol and evaluates to itself.
   */
  private static class Symbol extends Token {
    String symbol;

    String getSymbol() {
      return symbol;
    }
    
    Symbol(String symbol) {
      this.symbol = symbol;
    }
  }
  
  /**
   * Prints as #REF!; using it as an argument or as a number raises a ValueException holding this
   * token, which Node.eval turns into the result.
   */
  private class RefError extends Symbol {
    RefError() {
      super("#REF!");
    }

    Tree apply(Node args) {
      throw new ValueException(this);
    }
    
    public BigDecimal bigDecimalValue() {
      throw new ValueException(this);
    }
  }

  Tree apply(Node args) {
    throw new EvaluatorException("#APPLY!");
  }
  
  /**
   * Relative reference of one column letter and a row number; the letter maps A=1 through Z=26
   * case-insensitively, so c7 gives column 3, row 7.
   */
  public class CellRef extends Symbol {
    int column;
    int row;

    public boolean isRowAbsolute() {
      return false;
    }

    public boolean isColumnAbsolute() {
      return false;
    }

    /**
     * Expects one letter followed only by digits; AbsoluteCellRef strips any '$' before calling
     * this.
     */
    CellRef(String symbol) {
      super(symbol);
      column = Character.toUpperCase(symbol.charAt(0)) - 'A'  + 1;
      row = Integer.parseInt(symbol.substring(1));
    }
    
    public int getRow() {
      return row;
    }

    public int getColumn() {
      return column;
    }

    /**
     * Compares by position only, so a1 and A1, which are interned as separate tokens, are equal
     * here.
     */
    public boolean equal(Object b) {
      if (b == null || !(b instanceof CellRef)) {
        return false;
      } else {
        CellRef other = (CellRef)b;
        return other.row == row && other.column == column;
      }
    }

    /**
     * Prints the column in upper case, so a formula typed with a1 prints as A1.
     */
    void addToString(StringBuffer sb) {
      sb.append((char)(column + 'A' - 1));
      sb.append(row);
    }
    
    /**
     * Reads the cell's text and classifies it exactly like formula text: a number becomes a
     * BigDecimalToken, quoted text a StringToken, and other text the token already interned under
     * it or a new Symbol. A missing cell or null text is treated as empty. Only intern is called,
     * so the token list being parsed is untouched.
     */
    public Tree eval() {
      SheetTableCell td = (SheetTableCell)env.getTableCell(row, column);
      String str = null;
      if (td != null) {
        str = td.getElementAsString();
      }
      if (str == null) {
        str = "";
      }
      return tokenizer.intern(str);
    }

    Tree apply(Node args) {
      return eval();
    }
    
    /**
     * Creates the list on the first reference met, which is why getCellRefs can return null.
     */
    LinkedList addCellRefs(LinkedList cellRefs) {
      if (cellRefs == null) {
        cellRefs = new LinkedList();
      }
      cellRefs.add(this);
      return cellRefs;
    }

    /**
     * Writes this reference as it reads after -rowDelta rows are deleted or rowDelta rows inserted
     * at atRow (columns likewise with colDelta and atCol). A reference inside a deleted band
     * becomes #REF!, and one at or past the edit point shifts. Deleting 2 rows at row 3 turns B3
     * and B4 into #REF!, B5 into B3 and leaves B2; inserting 1 row at row 2 turns A2 into A3.
     */
    public void reposition(StringBuffer sb, int rowDelta, int atRow, int colDelta, int atCol) {
      boolean bad = false;
      if (rowDelta < 0) {
        if (row >= atRow && row < atRow + -rowDelta) {
          bad = true;
        } else {
          sb.append((char)(column + 'A' - 1));
          sb.append(row + (row >= atRow ? rowDelta : 0));
        }
      } else if (rowDelta > 0) {
        sb.append((char)(column + 'A' - 1));
        sb.append(row + (row >= atRow ? rowDelta : 0));
      } else if (colDelta < 0) {
        if (column >= atCol && column < atCol + -colDelta) {
          bad = true;
        } else {
          // The new letter comes from char arithmetic, so deleting one column at column 2
          // (colDelta -1, atCol 2) turns D1 into C1 and B1 into #REF!.
          sb.append((char)(column + (column >= atCol ? colDelta : 0) + 'A' - 1));
          sb.append(row);
        }
      } else if (colDelta > 0) {
        sb.append((char)(column + (column >= atCol ? colDelta : 0) + 'A' - 1));
        sb.append(row);
      }
      if (bad) {
        sb.append("#REF!");
      }
    }
  }

  /**
   * Reference holding at least one '$': a leading '$' pins the column and a '$' after the letter
   * pins the row.
   */
  public final class AbsoluteCellRef extends CellRef {
    private boolean rowIsAbsolute;
    private boolean columnIsAbsolute;

    public final boolean isRowAbsolute() {
      return rowIsAbsolute;
    }

    public final boolean isColumnAbsolute() {
      return columnIsAbsolute;
    }

    AbsoluteCellRef(String symbol) {
      super(StringUtils.stripChar(symbol, '$'));
      if (symbol.charAt(0) == '$') {
        columnIsAbsolute = true;
      }
      // lastIndexOf is 0 only when the only '$' is the leading one, so $A1 pins just the column,
      // A$1 just the row, and $A$1 both.
      if (symbol.lastIndexOf('$') != 0) {
        rowIsAbsolute = true;
      }
    }
    
    void addToString(StringBuffer sb) {
      if (columnIsAbsolute) {
        sb.append('$');
      }
      sb.append((char)(column + 'A' - 1));
      if (rowIsAbsolute) {
        sb.append('$');
      }
      sb.append(row);
    }

    /**
     * Same rules as CellRef.reposition, except that a pinned row or column keeps its number while
     * the other part still moves; a reference inside a deleted band still becomes #REF! even when
     * pinned. Inserting 2 rows at row 1 leaves A$3 as A$3 and turns $A3 into $A5.
     */
    public void reposition(StringBuffer sb, int rowDelta, int atRow, int colDelta, int atCol) {
      boolean bad = false;
      if (rowDelta < 0) {
        if (row >= atRow && row < atRow + -rowDelta) {
          bad = true;
        } else {
          if (columnIsAbsolute) {
            sb.append('$');
          }
          sb.append((char)(column + 'A' - 1));
          if (rowIsAbsolute) {
            sb.append('$');
          }
          sb.append(row + (rowIsAbsolute || row < atRow ? 0 : rowDelta));
        }
      } else if (rowDelta > 0) {
        if (columnIsAbsolute) {
          sb.append('$');
        }
        sb.append((char)(column + 'A' - 1));
        if (rowIsAbsolute) {
          sb.append('$');
        }
        sb.append(row + (rowIsAbsolute || row < atRow ? 0 : rowDelta));
      } else if (colDelta < 0) {
        if (column >= atCol && column < atCol + -colDelta) {
          bad = true;
        } else {
          if (columnIsAbsolute) {
            sb.append('$');
          }
          sb.append((char)(column + (columnIsAbsolute || column < atCol ? 0 : colDelta) + 'A' - 1));
          if (rowIsAbsolute) {
            sb.append('$');
          }
          sb.append(row);
        }
      } else if (colDelta > 0) {
        if (columnIsAbsolute) {
          sb.append('$');
        }
        sb.append((char)(column + (columnIsAbsolute || column < atCol ? 0 : colDelta) + 'A' - 1));
        if (rowIsAbsolute) {
          sb.append('$');
        }
        sb.append(row);
      }
      if (bad) {
        sb.append("#REF!");
      }
    }
  }

  /**
   * Operator or function token. The constructor fixes its binding powers and the nud/led codes
   * that tell nudcall and ledcall how to parse it, and apply computes its value from the operand
   * list. A higher power binds tighter: | 60, & 65, ! 70, comparisons 80, + and - 100, * / % 120,
   * ^ 140.
   */
  private abstract static class Primitive extends Symbol {
    String symbol;
    int lbp;
    int rbp;
    int nud;
    int led;
    Token header;
    Token comma;
    Token match;

    Primitive(String symbol, int lbp, int rbp, int nud, int led) {
      super(symbol);
      this.lbp = lbp;
      this.rbp = rbp;
      this.nud = nud;
      this.led = led;
    }
    
    int getLBP() {
      return lbp;
    }
    
    int getRBP() {
      return rbp;
    }

    int getNUD() {
      return nud;
    }
    
    int getLED() {
      return led;
    }

    Token getComma() {
      if (comma == null) {
        return comma;
      } else {
        return super.getComma();
      }
    }

    Token getMatch() {
      if (match != null) {
        return match;
      } else {
        return super.getMatch();
      }
    }

    /**
     * A set header stands in for this token at the head of the Node it builds.
     */
    Token getHeader() {
      if (header != null) {
        return header;
      } else {
        return super.getHeader();
      }
    }

    abstract Tree apply(Node args);
  }


  /**
   * Function words such as if and sum are parsed only in prefix position. The parenthesised
   * argument list after the word becomes their single operand, so apply finds the arguments in
   * args.left.
   */
  private abstract static class PrefixPrimitive extends Primitive {
    PrefixPrimitive(String symbol) {
      super(symbol, DEFAULT_LBP, DEFAULT_RBP, PARSE_PREFIX, NONE);
    }
  }
  
  /**
   * End marker appended to every token list. Its left binding power of -1 equals the top-level
   * level, so the top-level parse stops in front of it and leaves it unread. Meeting it where an
   * operand is expected, as after 1+, is a syntax error.
   */
  private static class EOD extends Primitive {
    EOD() {
      super("", -1, DEFAULT_RBP, NONE, PRETERM_ERR);
    }
    
    Tree apply(Node args) {
      throw new ParserException("#EOD!");
    }
  }
  
  /**
   * In prefix position '(' starts a group or argument list through openParenNud; after an
   * expression it starts a call on that expression through openParenLed.
   */
  private static class LPar extends Primitive {
    LPar() {
      super("(", DEFAULT_LBP, DEFAULT_RBP, OPEN_PAREN_NUD, OPEN_PAREN_LED);
    }
    
    Tree apply(Node args) {
      return ((Node)(args.right.left)).eval();
    }
  }
  
  /**
   * Left binding power 5 is below the argument level 10, so argument parses stop in front of it; a
   * stray ')' at top level is reached as an infix operator and reported as #MANY!, as for 1).
   */
  private static class RPar extends Primitive {
    RPar() {
      super(")", 5, DEFAULT_RBP, DELIM_ERR, ERB_ERR);
    }
    
    Tree apply(Node args) {
      throw new ParserException("#RPAR!");
    }
  }
  
  /**
   * Left binding power 10 equals the level prsmatch parses arguments at, so each argument ends at
   * the next comma; a comma outside an argument list is a syntax error.
   */
  private static class Comma extends Primitive {
    Comma() {
      super(",", 10, DEFAULT_RBP, NONE, DELIM_ERR);
    }
    
    Tree apply(Node args) {
      throw new ParserException("#COMMA!");
    }
  }

  /**
   * Builds a range: A1:B3 parses to (: A1 B3), and apply returns its own unevaluated operand list
   * (A1 B3), which the range consumers recognise by its CellRef head. Both operands must be cell
   * references or the casts throw ClassCastException.
   */
  private static class Colon extends Primitive {
    Colon() {
      super(":", DEFAULT_LBP, DEFAULT_RBP, NONE, PARSE_INFIX);
    }
    
    Tree apply(Node args) {
      System.err.println("args.left=" + args.left + " " + args.left.getClass());
      System.err.println("args.right=" + args.right + " " + args.right.getClass());
      System.err.println("args.right.left=" + args.right.left + " " + args.right.left.getClass());
      CellRef start = (CellRef)args.left;
      CellRef end = (CellRef)args.right.left;
      return args;
    }
  }
  
  /**
   * The prefix form negates and the infix form collects a chain: 10-3-2 parses to (- 10 3 2) and
   * gives 5, while -4 parses to (- 4) and gives 0-4. An empty operand list yields zero.
   */
  private class Minus extends Primitive {
    Minus() {
      super("-", 100, 100, PARSE_PREFIX, PARSE_NARY);
    }
    
    Tree apply(Node args) {
      BigDecimal val = BigDecimal.ZERO;
      if (args != null) {
        BigDecimal arg1 = args.left.eval().bigDecimalValue();
	args = args.right;
	if (args != null) {
	  val = arg1;
	  for (; args != null; args = args.right) {
	    val = val.subtract(args.left.eval().bigDecimalValue(), context);
	  }
	} else {
	  val = val.subtract(arg1, context);
	}
      }
      return new BigDecimalToken(val);
    }
  }
  
  /**
   * Adds every operand to zero, so unary +x gives x and 1+2+3 sums one three-element list.
   */
  private class Plus extends Primitive {
    Plus() {
      super("+", 100, 100, PARSE_PREFIX, PARSE_NARY);
    }
    
    Tree apply(Node args) {
      BigDecimal val = BigDecimal.ZERO;
      for (; args != null; args = args.right) {
        val = val.add(args.left.eval().bigDecimalValue(), context);
      }
      return new BigDecimalToken(val);
    }
  }

  /**
   * Multiplies every operand of a chain such as 2*3*4, starting from one.
   */
  private class Times extends Primitive {
    Times() {
      super("*", 120, 120, NONE, PARSE_NARY);
    }

    Tree apply(Node args) {
      BigDecimal val = BigDecimal.ONE;
      for (; args != null; args = args.right) {
        val = val.multiply(args.left.eval().bigDecimalValue(), context);
      }
      return new BigDecimalToken(val);
    }
  }
  
  /**
   * Numeric equality through compareTo, so 2 = 2.00 is true; the tokenizer drops a formula's
   * leading '=', so only later ones reach this operator.
   */
  private class Equals extends MathComparatorPrimitive {
    Equals() {
      super("=", 80, 80, NONE, PARSE_INFIX);
    }

    protected boolean compare(BigDecimal arg1, BigDecimal arg2) {
      return arg1.compareTo(arg2) == 0;
    }
  }
  
  /**
   * Right binding power 139 is just below the left power 140, so a following ^ binds first and
   * 2^3^2 parses as 2^(3^2). The power is computed without this Pratt's precision context.
   */
  private static class Exponent extends Primitive {
    Exponent() {
      super("^", 140, 139, NONE, PARSE_INFIX);
    }
    
    Tree apply(Node args) {
      BigDecimal arg1 = args.left.eval().bigDecimalValue();
      BigDecimal arg2 = args.right.left.eval().bigDecimalValue();
      return new BigDecimalToken(arg1.pow(arg2));
    }
  }
  
  /**
   * Parsed as a binary infix operator, so a/b/c nests as (/ (/ a b) c); apply still divides the
   * first operand by each later one. At nine digits 2/3 gives 0.666666667.
   */
  private class Divide extends Primitive {
    Divide() {
      super("/", 120, 120, NONE, PARSE_INFIX);
    }
    
    Tree apply(Node args) {
      BigDecimal val = BigDecimal.ONE;
      if (args != null) {
        val = args.left.eval().bigDecimalValue();
        for (args = args.right; args != null; args = args.right) {
          val = val.divide(args.left.eval().bigDecimalValue(), context);
        }
      }
      return new BigDecimalToken(val);
    }
  }
  
  /**
   * Postfix: 50% parses to (% 50), and apply evaluates the one-element operand list itself, which
   * yields 50; dividing by ten twice at nine digits gives 0.5.
   */
  private static class Percent extends Primitive {
    Percent() {
      super("%", 120, 120, NONE, PARSE_POSTFIX);
    }
    
    Tree apply(Node arg) {
      BigDecimal val = arg.eval().bigDecimalValue();
      val = val.divide(BigDecimal.TEN, NINEDIGITS).divide(BigDecimal.TEN, NINEDIGITS);
      
      return new BigDecimalToken(val);
    }
  }

  /**
   * Evaluates exactly two operands and returns the shared ONE or ZERO token.
   */
  private abstract class MathComparatorPrimitive extends Primitive {
    MathComparatorPrimitive(String symbol, int lbp, int rbp, int nud, int led) {
      super(symbol, lbp, rbp, nud, led);
    }
    
    Tree apply(Node args) {
      BigDecimal arg1 = args.left.eval().bigDecimalValue();
      BigDecimal arg2 = args.right.left.eval().bigDecimalValue();
      return compare(arg1, arg2) ? Token.ONE : Token.ZERO;
    }
    
    protected abstract boolean compare(BigDecimal arg1, BigDecimal arg2);
  }

  /**
   * Relies on compareTo returning exactly -1 when the left operand is smaller.
   */
  private class Less extends MathComparatorPrimitive {
    Less() {
      super("<", 80, 80, NONE, PARSE_INFIX);
    }

    protected boolean compare(BigDecimal arg1, BigDecimal arg2) {
      return arg1.compareTo(arg2) == -1;
    }
  }
  
  private class Greater extends MathComparatorPrimitive {
    Greater() {
      super(">", 80, 80, NONE, PARSE_INFIX);
    }

    protected boolean compare(BigDecimal arg1, BigDecimal arg2) {
      return arg1.compareTo(arg2) == 1;
    }
  }

  private class GreaterEqual extends MathComparatorPrimitive {
    GreaterEqual() {
      super(">=", 80, 80, NONE, PARSE_INFIX);
    }

    protected boolean compare(BigDecimal arg1, BigDecimal arg2) {
      return arg1.compareTo(arg2) >= 0;
    }
  }

  private class NotEqual extends MathComparatorPrimitive {
    NotEqual() {
      super("!=", 80, 80, NONE, PARSE_INFIX);
    }

    protected boolean compare(BigDecimal arg1, BigDecimal arg2) {
      return arg1.compareTo(arg2) != 0;
    }
  }

  private class LessEqual extends MathComparatorPrimitive {
    LessEqual() {
      super("<=", 80, 80, NONE, PARSE_INFIX);
    }

    protected boolean compare(BigDecimal arg1, BigDecimal arg2) {
      return arg1.compareTo(arg2) <= 0;
    }
  }

  /**
   * Right binding power 70 is below the comparisons' 80, so !a<b negates the whole comparison a<b;
   * a zero value gives ONE and any other value gives ZERO.
   */
  private class Not extends Primitive {
    Not() {
      super("!", 70, 70, PARSE_PREFIX, NONE);
    }

    Tree apply(Node args) {
      BigDecimal val = args.left.eval().bigDecimalValue();
      return val.signum() == 0 ? Token.ONE : Token.ZERO;
    }
  }

  /**
   * Binary infix, so a chain nests to the left. Returns the first operand whose value is zero,
   * exactly as evaluated and without evaluating the rest, or ONE when none is zero.
   */
  private class And extends Primitive {
    And() {
      super("&", 65, 65, NONE, PARSE_INFIX);
    }

    Tree apply(Node args) {
      for (; args != null; args = args.right) {
        Tree val = args.left.eval();
        if (val.bigDecimalValue().signum() == 0) {
          return val;
        }
      }
      return Token.ONE;
    }
  }

  /**
   * Collects a chain like a|b|c into one list. Returns the first non-zero value itself, so 0|7
   * gives 7, or ZERO when every value is zero; operands after the first non-zero value are not
   * evaluated.
   */
  private class Or extends Primitive {
    Or() {
      super("|", 60, 60, NONE, PARSE_NARY);
    }

    Tree apply(Node args) {
      for (; args != null; args = args.right) {
        Tree val = args.left.eval();
        if (val.bigDecimalValue().signum() != 0) {
          return val;
        }
      }
      return Token.ZERO;
    }
  }

  /**
   * if(pred, then, else): the argument list sits in args.left, and only the branch that is chosen
   * gets evaluated.
   */
  private static class If extends PrefixPrimitive {
    If() {
      super("if");
    }

    Tree apply(Node args) {
      args = (Node)args.left;
      BigDecimal pred = args.left.eval().bigDecimalValue();
      if (pred.compareTo(BigDecimal.ZERO) != 0) {
        return args.right.left.eval();
      } else {
        return args.right.right.left.eval();
      }
    }
  }

  private abstract class RangePrimitive extends PrefixPrimitive {
    RangePrimitive(String name) {
      super(name);
    }
    
    /**
     * Reads one cell as a number; a missing or empty cell counts as zero, while text that is not a
     * number throws NumberFormatException out of the evaluation.
     */
    BigDecimal fetch(int row, int column) throws NumberFormatException {
      SheetTableCell td = (SheetTableCell)env.getTableCell(row, column);
      String str = null;
      if (td != null) {
        str = td.getElementAsString();
      }
      if (str == null || str.length() == 0) {
        return BigDecimal.ZERO;
      }
      return new BigDecimal(str);
    }
  }
  
  private abstract class MathRangePrimitive extends RangePrimitive {
    MathRangePrimitive(String name) {
      super(name);
    }
    
    abstract BigDecimal initialValue();
    
    abstract BigDecimal operate(BigDecimal val1, BigDecimal val2);
    
    /**
     * A numeric argument is folded in directly, and a single cell argument counts only when its
     * content is numeric. A range value (the list a Colon returns) is walked with fetch, and other
     * values such as text are skipped. A single column or row is walked along its length and
     * anything else row by row, so A1:B2 visits A1, B1, A2, B2; a range whose start lies after its
     * end visits nothing.
     */
    Tree apply(Node args) {
      BigDecimal val = initialValue();

      for (args = (Node)args.left; args != null; args = args.right) {
        Tree arg1v = args.left.eval();
        if (arg1v instanceof BigDecimalToken) {
          val = operate(val, ((BigDecimalToken)arg1v).bigDecimalValue());
        } else if (arg1v instanceof Node && ((Node)arg1v).left instanceof CellRef) {
	  CellRef start = (CellRef)((Node)arg1v).left;
	  CellRef end = (CellRef)((Node)arg1v).right.left;
	  if (start.column == end.column) {
	    for (int row = start.row; row <= end.row; row += 1) {
	      val = operate(val, fetch(row, start.column));
	    }
	  } else if (start.row == end.row) {
	    for (int column = start.column; column <= end.column; column += 1) {
	      val = operate(val, fetch(start.row, column));
	    }
	  } else {
	    for (int row = start.row; row <= end.row; row += 1) {
	      for (int column = start.column; column <= end.column; column += 1) {
		val = operate(val, fetch(row, column));
	      }
	    }
	  }
	} else {
	  System.err.println("skipping mathrange arg " + arg1v);
	}
      }
      return new BigDecimalToken(val);
    }
  }

  private class Sum extends MathRangePrimitive {
    Sum() {
      super("sum");
    }
    
    final BigDecimal initialValue() {
      return BigDecimal.ZERO;
    }

    final BigDecimal operate(BigDecimal val1, BigDecimal val2) {
      return val1.add(val2, context);
    }

  }

  private class Product extends MathRangePrimitive {
    Product() {
      super("product");
    }
    
    final BigDecimal initialValue() {
      return BigDecimal.ONE;
    }

    final BigDecimal operate(BigDecimal val1, BigDecimal val2) {
      return val1.multiply(val2, context);
    }
  }

  /**
   * Starts from null so that the first value becomes the minimum; for 3, 1, 2 the running value is
   * 3, then 1, then 1.
   */
  private class Min extends MathRangePrimitive {
    Min() {
      super("min");
    }
    
    final BigDecimal initialValue() {
      return null;
    }

    final BigDecimal operate(BigDecimal val1, BigDecimal val2) {
      if (val1 == null) {
        return val2;
      }
      return val1.compareTo(val2, context) == -1 ? val1 : val2;
    }
  }

  private class Max extends MathRangePrimitive {
    Max() {
      super("max");
    }
    
    final BigDecimal initialValue() {
      return null;
    }

    final BigDecimal operate(BigDecimal val1, BigDecimal val2) {
      if (val1 == null) {
        return val2;
      }
      return val1.compareTo(val2, context) == 1 ? val1 : val2;
    }
  }

  /**
   * Adds one for every value visited, whatever that value is, so empty cells inside a range count
   * too, because fetch turns them into zero.
   */
  private class Count extends MathRangePrimitive {
    Count() {
      super("count");
    }
    
    final BigDecimal initialValue() {
      return BigDecimal.ZERO;
    }

    final BigDecimal operate(BigDecimal val1, BigDecimal val2) {
      return val1.add(BigDecimal.ONE, UNLIMITED);
    }
  }

  /**
   * Evaluates each argument and prints the results comma-separated to standard error; returns its
   * own unevaluated argument list.
   */
  private static class Debug extends PrefixPrimitive {
    Debug() {
      super("debug");
    }
    
    Tree apply(Node argv) {
      StringBuffer sb = new StringBuffer();
      Node args = (Node)argv.left;
      sb.append("flipsheet debug: ");
      while (args != null) {
        Tree v = args.left.eval();
        args = args.right;
        sb.append(v.toString());
        if (args != null) {
          sb.append(", ");
        }
      }
      System.err.println(sb.toString());
    
      return argv;
    }
  }

  /**
   * Applies one integer to each cell named by the arguments, through setRangeInt.
   */
  private abstract class RangeIntOp extends PrefixPrimitive {
    RangeIntOp(String symbol) {
      super(symbol);
    }

    abstract void setRangeInt(int row, int col, int value);

    /**
     * A bare cell reference is recognised before evaluation, because evaluating it would read the
     * cell's content; any other argument must evaluate to a range list, which is walked as in
     * MathRangePrimitive.
     */
    void processRange(int value, Node args) {
      while (args != null) {
        Tree arg = args.left;
        if (arg instanceof CellRef) {
          CellRef cell = (CellRef)arg;
          setRangeInt(cell.getRow(), cell.getColumn(), value);
        } else {
          Node arg1v = (Node)arg.eval();
          CellRef start = (CellRef)arg1v.left;
          CellRef end = (CellRef)arg1v.right.left;
          if (start.column == end.column) {
            for (int row = start.row; row <= end.row; row += 1) {
              setRangeInt(row, start.column, value);
            }
          } else if (start.row == end.row) {
            for (int column = start.column; column <= end.column; column += 1) {
              setRangeInt(start.row, column, value);
            }
          } else {
            for (int row = start.row; row <= end.row; row += 1) {
              for (int column = start.column; column <= end.column; column += 1) {
                setRangeInt(row, column, value);
              }
            }
          }
        }
        args = args.right;
      } 
    }
  }

  /**
   * The first argument picks the colour: a number is used directly, while quoted text or a bare
   * word such as red goes to Color.fromString. The remaining arguments name the cells, as in
   * setbg(red, A1:B2), and the evaluated colour argument is returned.
   */
  private abstract class SetColor extends RangeIntOp {
    SetColor(String symbol) {
      super(symbol);
    }
    
    final Tree apply(Node argv) {
      Node args = (Node)argv.left;
      Tree nColor = args.left.eval();
      int color = 0;
      
      if (nColor instanceof BigDecimalToken) {
	color = nColor.bigDecimalValue().intValue();
      } else if (nColor instanceof StringToken) {
	color = Color.fromString(((StringToken)nColor).stringVal());
      } else if (nColor instanceof Symbol) {
	color = Color.fromString(((Symbol)nColor).getSymbol());
      } else {
	throw new EvaluatorException("unknown color arg: " +  nColor + " (" + nColor.getClass().getName() + ")");
      }
      processRange(color, args.right);
      return nColor;
    }
  }
  
  private class SetBackgroundColor extends SetColor {
    SetBackgroundColor() {
      super("setbg");
    }

    void setRangeInt(int row, int col, int color) {
      env.setCellBackgroundColor(row, col, color);
    }
  }
  
  private class SetForegroundColor extends SetColor {
    SetForegroundColor() {
      super("setcolor");
    }

    void setRangeInt(int row, int col, int color) {
      env.setCellForegroundColor(row, col, color);
    }
  }
  
  /**
   * lock(1, A1:B2) locks the cells and lock(0, A1:B2) unlocks them; the flag must evaluate to a
   * number.
   */
  private class LockRange extends RangeIntOp {
    LockRange() {
      super("lock");
    }

    void setRangeInt(int row, int col, int value) {
      env.setLocked(row, col, value != 0);
    }
    
    final Tree apply(Node argv) {
      Node args = (Node)argv.left;
      Tree nValue = args.left.eval();
      int value = 0;
      if (nValue instanceof BigDecimalToken) {
        value = nValue.bigDecimalValue().intValue();
        processRange(value, args.right);
      } else {
        throw new EvaluatorException("unknown locked/unlocked arg" + nValue);
      }
      return nValue;
    }
  }


  /**
   * Holds quoted text without its quotes; setString has already resolved the backslash escapes.
   */
  private static class StringToken extends Symbol {
    StringToken(String string) {
      super(string);
    }
    
    String stringVal() {
      return getSymbol();
    }
  }
  
  /**
   * Marker type: nudcall returns any number as a leaf, and ledcall rejects one that is reached in
   * operator position.
   */
  private abstract static class NumberToken extends Token {
    private NumberToken() { }
  }
  
  private final static class IntegerToken extends NumberToken {
    int value;

    IntegerToken(String string) {
      value = Integer.parseInt(string);
    }
    
    public String toString() {
      return String.valueOf(value);
    }

    String getSymbol() {
      return String.valueOf(value);
    }
    
    public int intVal() {
      return value;
    }
  }
  
  /**
   * Numeric literal or computed result; literals are interned, so every 5 in a formula is the same
   * instance.
   */
  private final static class BigDecimalToken extends NumberToken {
    BigDecimal value;

    BigDecimalToken(BigDecimal value) {
      this.value = value;
    }
    
    BigDecimalToken(String string) {
      value = new BigDecimal(string);
    }
    
    public String toString() {
      return value.toString();
    }
    
    String getSymbol() {
      return value.toString();
    }
    
    public BigDecimal bigDecimalValue() {
      return value;
    }
    
    public boolean isNumber() {
      return true;
    }
  }

  /**
   * Re-emits the formula token by token after a leading '=', without the original spacing. Cell
   * references shift as in CellRef.reposition, quoted text is re-quoted with a backslash before
   * each backslash or quote so setString reads it back unchanged, and other tokens print their
   * symbol. After one row is inserted at row 2, =A1+B3 becomes =A1+B4; a call that moves both rows
   * and columns is rejected.
   */
  public final String reposition(String string, int rowDelta, int atRow, int colDelta, int atCol) {
    if (tokenizer == null) {
      tokenizer = new Tokenizer();
    }
    tokenizer.setString(string);

    Token token;
    StringBuffer sb = new StringBuffer("=");
    if (rowDelta != 0 && colDelta != 0) {
      throw new RuntimeException("Cannot handle rowDelta = " + rowDelta + " colDelta=" + colDelta);
    }

    while ((token = tokenizer.readToken()) != null) {
      if (token instanceof CellRef) {
	CellRef cr = (CellRef)token;
	cr.reposition(sb, rowDelta, atRow, colDelta, atCol);
      } else if (token instanceof StringToken) {
	String s = ((StringToken)token).stringVal();
	sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
      } else {
	sb.append(token);
      }
    }
    return sb.toString();
  }
  
  /**
   * Creates the tokenizer on first use, then replaces its token list with the tokens of this
   * string.
   */
  public final Tree toplevelParse(String string) {
    if (tokenizer == null) {
      tokenizer = new Tokenizer();
    }
    tokenizer.setString(string);
    return toplevelParse(tokenizer);
  }

  /**
   * Returns null only for a stream already read to its end; setString always appends EOD, so an
   * empty string reaches parse and fails there as a syntax error.
   */
  public final Tree toplevelParse(Tokenizer stream) {
    if (stream.peekToken() == null) {
      return null;
    } else {
      return parse(-1, stream);
    }
  }
  
  /**
   * Core Pratt step: reads one token, translates it in prefix position, then keeps extending that
   * result with operators whose left binding power is above rbpLevel.
   */
  private Tree parse(int rbpLevel, Tokenizer stream) {
    return parseLoop(rbpLevel, stream, nudcall(stream.readToken(), stream));
  }
  
  /**
   * A null token, returned past the end of the list, gets the default powers and codes.
   */
  private int lbp(Token t) {
    return t == null ? DEFAULT_LBP : t.getLBP();
  }
  
  private int rbp(Token t) {
    return t == null ? DEFAULT_RBP : t.getRBP();
  }

  private int led(Token t) {
    return t == null ? NONE : t.getLED();
  }

  private int nud(Token t) {
    return t == null ? NONE : t.getNUD();    
  }
  
  /**
   * The strict comparison makes an equal power stop the loop: at level 100 a following + (100) is
   * not consumed, which leaves it for parseNary. For 1-2+3 the - chain ends at +, and this loop at
   * level -1 then applies + to (- 1 2).
   */
  private Tree parseLoop(int rbpLevel, Tokenizer stream, Tree translation) {
    return rbpLevel < lbp(stream.peekToken()) ?
      parseLoop(rbpLevel, stream, ledcall(stream.readToken(), translation, stream)) :
      translation;
  }
  
  /**
   * Numbers return as leaves. A token with neither a prefix nor an infix role, such as a name,
   * cell reference or quoted text, is an operand; an infix-only operator here, such as a leading
   * *, is a syntax error.
   */
  private Tree nudcall(Token token, Tokenizer stream) {
    if (token instanceof NumberToken) {
      return token;
    }
    int nud = nud(token);
    switch (nud) {
    case NONE:
      if (led(token) == NONE) {
	return token;
      } else {
	throw new ParserException("#SYNTAX!" + token + " (not a prefix operator)");
      }
    case DELIM_ERR:
      throw new ParserException("#ILLEGAL! " + token + " (use of delimiter)");
    case ERB_ERR:
      throw new ParserException("#MANY!" + token);
    case OPEN_PAREN_NUD:
      return openParenNud(token, stream);
    case PARSE_PREFIX:
      return parsePrefix(token, stream);
    case PRETERM_ERR:
      throw new ParserException("#EOD!" + token);
    default:
      throw new ParserException("#ERR! " + nud + " (not a prefix operator)");
    }
  }
  
  /**
   * Dispatches a token that follows an expression by its led code; an operand or a number in this
   * position is a syntax error.
   */
  private Tree ledcall(Token token, Tree left, Tokenizer stream) {
    if (token instanceof NumberToken) {
      throw new ParserException("#SYNTAX!" + token);
    }
    int led = led(token);
    switch (led) {
    case NONE:
      System.err.println("ledcall NONE");
      throw new ParserException("#SYNTAX!" + token);
    case DELIM_ERR:
      System.err.println("ledcall DELIM_ERR");
      throw new ParserException("#SYNTAX!" + token);
    case ERB_ERR:
      throw new ParserException("#MANY!" + token);
    case OPEN_PAREN_LED:
      return openParenLed(token, left, stream);
    case PARSE_INFIX:
      return parseInfix(token, left, stream);
    case PARSE_NARY:
      return parseNary(token, left, stream);
    case PARSE_POSTFIX:
      return parsePostfix(token, left);
    case PRETERM_ERR:
      System.err.println("ledcall PRETERM_ERR");
      throw new ParserException("#SYNTAX!" + token);
    default:
      throw new IllegalArgumentException("#ERR!" + led);
    }
  }

  /**
   * Builds (op operand), parsing the operand at the operator's right power; -2*3 thus parses as (-
   * (* 2 3)) because * (120) binds tighter than - (100).
   */
  private Tree parsePrefix(Token token, Tokenizer stream) {
    return new Node(token.getHeader(), new Node(parse(rbp(token), stream), null));
  }
  
  private Node parseInfix(Token token, Tree left, Tokenizer stream) {
    return new Node(token.getHeader(), new Node(left, new Node(parse(rbp(token), stream), null)));
  }

  private Node parsePostfix(Token token, Tree left) {
    return new Node(token.getHeader(), new Node(left, null));
  }

  /**
   * Builds (op left a b ...), where prsnary gathers every further operand joined by the same
   * operator.
   */
  private Node parseNary(Token token, Tree left, Tokenizer stream) {
    return new Node(token.getHeader(), new Node(left, prsnary(token, stream)));
  }

  private Node prsnary(Token token, Tokenizer stream) {
    return prsnaryLoop(token, stream, new Node(parse(rbp(token), stream), null));
  }

  /**
   * Continues while the next token is the very same object, which works because the tokenizer
   * interns each operator once. Operands are prepended and the list is reversed at the end, and a
   * different operator of equal power ends the chain.
   */
  private Node prsnaryLoop(Token token, Tokenizer stream, Node l) {
    if (token == stream.peekToken()) {
      stream.readToken();
      return prsnaryLoop(token, stream, new Node(parse(rbp(token), stream), l));
    } else {
      return (Node)l.reverse();
    }
  }

  /**
   * Parses a comma-separated list up to the closing token, each item at level 10 so that it stops
   * at a comma (10) or ')' (5). A closer that comes at once gives null, the empty list.
   */
  private Node prsmatch(Token token, Token comma, Tokenizer stream) {
    if (token == stream.peekToken()) {
      stream.readToken();
      return null;
    } else {
      return prsmatchLoop(token, comma, stream, new Node(parse(10, stream), null));
    }
  }

  /**
   * Anything but the closer or a comma after an item is reported as #COMMA! along with the token
   * that was found.
   */
  private Node prsmatchLoop(Token token, Token comma, Tokenizer stream, Node l) {
    if (token == stream.peekToken()) {
      stream.readToken();
      return (Node)l.reverse();
    } else if (comma == stream.peekToken()) {
      stream.readToken();
      return prsmatchLoop(token, comma, stream, new Node(parse(10, stream), l));
    } else {
      throw new ParserException("#COMMA! " + stream.readToken());
    }
  }

  private Tree delimErr(Token token, Tokenizer stream) {
    System.err.println("delimErr");
    throw new ParserException("#SYNTAX!" + token);
  }
  
  private Tree erbErr(Token token, Tree left, Tokenizer stream) {
    System.err.println("erbErr");
    throw new ParserException("#SYNTAX!" + token);
  }
  
  private Tree pretermErr(Token token, Tokenizer stream) {
    System.err.println("pretermErr");
    throw new ParserException("#SYNTAX! " + token);
  }

  /**
   * Prefix '(' gives null for () and a list for (a, b); a group such as (1+2) becomes the
   * one-element list ((+ 1 2)), which Node.eval reduces to its element.
   */
  private Tree openParenNud(Token token, Tokenizer stream) {
    if (stream.peekToken() == Token.RPAR) {
      stream.readToken();
      return null;
    } else {
      return prsmatch(Token.RPAR, Token.COMMA, stream);
    }
  }

  /**
   * Infix '(' after an expression builds (head args...) from the left token's header; the left
   * side must be a single Token or the cast fails.
   */
  private Tree openParenLed(Token token, Tree left, Tokenizer stream) {
    return new Node(((Token)left).getHeader(), prsmatch(Token.RPAR, Token.COMMA, stream));
  }

  /**
   * Turns formula text into a list of interned tokens that peekToken and readToken walk. Repeated
   * text yields the same token instance, so the parser can compare tokens by identity.
   */
  final class Tokenizer implements Constants {
    /**
     * Maps each symbol text to its one token; it starts with the registered primitives and grows
     * with every new number, name and cell reference.
     */
    Hashtable objects = new Hashtable();
    /**
     * Quoted literals keyed by their text with quotes; the table is created on first use.
     */
    Hashtable strings = null;
    int pos;
    LinkedList tokens;

    /**
     * Splits on spaces and tabs and around the single-character operators, keeping other
     * characters together, so sum(A1:B2)*3 yields sum ( A1 : B2 ) * 3 followed by the end marker.
     * Resets pos so that reading starts at the first token.
     */
    final void setString(String string) {
      tokens = new LinkedList();
      pos = 0;
      int length = string.length();
      char prefix = 0;
      boolean inquote = false;
      char c;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < length; i += 1) {
        c = string.charAt(i);
        // A pending <, > or ! joins a following = into one token such as <=; otherwise it is
        // emitted alone and the current character is then handled normally. Buffered text goes out
        // first, so A1<B1 gives A1 < B1.
        if (prefix != 0) {
          switch (c) {
          case '=':
            if (sb.length() != 0) {
              tokens.add(intern(sb.toString()));
              sb.setLength(0);
            }
            sb.append(prefix);
            sb.append(c);
            prefix = 0;
            tokens.add(intern(sb.toString()));
            sb.setLength(0);
            continue;
          default:
            if (sb.length() != 0) {
              tokens.add(intern(sb.toString()));
              sb.setLength(0);
            }
            sb.append(prefix);
            tokens.add(intern(sb.toString()));
            sb.setLength(0);
            prefix = 0;
            break;
          }
        }
        // Inside quotes every character is kept, spaces and operators included; a backslash keeps
        // the next character literally, so \" does not end the string.
        if (inquote && c != '"') {
          if (c == '\\' && i + 1 < length) {
            i += 1;
            c = string.charAt(i);
          }
          sb.append(c);
        } else {
          switch (c) {
          case ' ':
          case '\t':
            if (sb.length() != 0) {
              tokens.add(intern(sb.toString()));
              sb.setLength(0);
            }
            continue;
          case '(':
          case ')':
          case ',':
          case '+':
          case '-':
          case '/':
          case '*':
          case '^':
	  case '%':
	  case ':':
	  case '&':
	  case '|':
            break;
	  case '=':
            // Only a leading = (the formula marker) is dropped; anywhere else = is the equality
            // operator.
            if (i == 0) {
              continue;
            }
            break;
          // These may start a two-character operator, so they wait for the next character.
          case '<':
          case '>':
          case '!':
            prefix = c;
            continue;
          // The quote characters stay in the buffer so that intern recognises the token as quoted;
          // text after a closing quote runs on into the same token until a delimiter.
          case '"':
            if (inquote) {
              inquote = false;
            } else {
              inquote = true;
            }
            sb.append(c);
            continue;
          default:
            sb.append(c);
            continue;
          }
          if (sb.length() != 0) {
            tokens.add(intern(sb.toString()));
            sb.setLength(0);
          }
          sb.append(c);
          tokens.add(intern(sb.toString()));
          sb.setLength(0);
        }
      }
      // A trailing <, > or ! is joined to any text still in the buffer.
      if (prefix != 0) {
        sb.append(prefix);
      }
      if (sb.length() != 0) {
        tokens.add(intern(sb.toString()));
      }
      // The end marker lets the top-level parse stop without running off the list.
      tokens.add(Token.EOD);
    }
    
    private void add(Token t) {
      objects.put(t.getSymbol(), t);
    }
    
    /**
     * Tests text in a fixed order: quoted, number, cell reference, then anything else. Each
     * registered operator and function name fails the earlier tests, so internSymbol finds its
     * primitive.
     */
    Token intern(String string) {
      if (isQuoted(string)) {
        return internString(string);
      } else if (isNumber(string)) {
        return internNumber(string);
      } else if (isCellRef(string)) {
        return internCellRef(string);
      } else {
        return internSymbol(string);
      }
    }

    private boolean isQuoted(String string) {
      return string.length() > 1 && string.charAt(0) == '"';
    }
    
    /**
     * Checks only the first one or two characters, so 12, .5 and -3 qualify; the BigDecimal
     * constructor then parses the whole text.
     */
    private boolean isNumber(String string) {
      int len = string.length();
      if (len > 0 && Character.isDigit(string.charAt(0))) {
	return true;
      } else if (len > 1 && string.charAt(0) == '.' && Character.isDigit(string.charAt(1))) {
	return true;
      } else if (len > 1 && string.charAt(0) == '-') {
	return isNumber(string.substring(1));
      } else {
	return false;
      }
    }
        
    /**
     * Returns the same StringToken each time the same quoted text is seen.
     */
    private Token internString(String string) {
      Token result = null;
      if (strings == null) {
        strings = new Hashtable();
      } else {
        result = (Token)strings.get(string);
        if (result != null) {
          return result;
        }
      }
      result = new StringToken(string.substring(1, string.length() - 1));
      strings.put(string, result);
      return result;
    }
    
    private Token internNumber(String string) {
      Token t = (Token)objects.get(string); 
      if (t == null) {
        t = new BigDecimalToken(string);
        add(t);
      }
      return t;
    }
    
    /**
     * Accepts an optional $, one letter, then only digits with at most one more $, and needs a
     * non-zero digit: B12 and $B$3 qualify, while A0, AB1 and sum do not.
     */
    private boolean isCellRef(String string) {
      int len = string.length();
      
      if (len < 2) {
        return false;
      } else {
        int i = 0;
        char c = string.charAt(i);
        if (c == '$') {
          i += 1;
          c = string.charAt(i);
        }
        if (!Character.isLetter(c)) {
          return false;
        } else {
          i += 1;
          if (i > len) {
            return false;
          } else {
            boolean rowdollar = false;
            boolean rowseen = false;
            char c1;
	    
            for (; i < len; i += 1) {
              c1 = string.charAt(i);
              if (c1 == '$') {
                if (rowdollar) {
                  break;
                } else {
                  rowdollar = true;
                }
              } else if (Character.isDigit(c1)) {
                if (c1 != '0') {
                  rowseen = true;
                }
              } else {
                break;
              }
            }
            if (i == len) {
              return rowseen;
            } else {
              return false;
            }
          }
        }
      }
    }
    
    /**
     * Text without $ becomes a relative CellRef and text with $ an AbsoluteCellRef; each spelling
     * is cached on its own.
     */
    private Token internCellRef(String string) {
      Token t = (Token)objects.get(string);
      
      if (t == null) {
        if (string.indexOf('$') == -1) {
          t = new CellRef(string);
        } else {
          t = new AbsoluteCellRef(string);
        }
        objects.put(string, t);
        return t;
      } else {
        return t;
      }
    }

    private Token internSymbol(String string) {
      Token t = (Token)objects.get(string);
      
      if (t == null) {
        t = new Symbol(string);
        add(t);
        return t;
      } else {
        return t;
      }
    }
    
    /**
     * Returns null once every token, the end marker included, has been read.
     */
    final Token readToken() {
      if (pos == tokens.size()) {
        return null;
      } else {
	return (Token)tokens.get(pos++);
      }
    }
    
    final Token peekToken() {
      if (pos == tokens.size()) {
        return null;
      } else {
	return (Token)tokens.get(pos);
      }
    }
    
    /**
     * Registers the operator and function instances by symbol; most capture this Pratt, so they
     * use its sheet and precision. The static shared tokens are created only by the first
     * Tokenizer and reused later, because the parser matches ')' and ',' by identity against
     * Token.RPAR and Token.COMMA.
     */
    Tokenizer() {
      if (Token.EOD == null) {
        Token.EOD = new EOD();
      }
      add(Token.EOD);
      add(new LPar());
      if (Token.RPAR == null) {
        Token.RPAR = new RPar();
      }
      add(Token.RPAR);
      add(new Colon());
      add(new Minus());
      add(new Plus());
      add(new Times());
      add(new Equals());
      add(new Exponent());
      add(new Divide());
      add(new Percent());
      add(new Less());
      add(new Greater());
      add(new GreaterEqual());
      add(new NotEqual());
      add(new LessEqual());
      add(new Not());
      add(new And());
      add(new Or());
      add(new If());
      add(new Sum());
      add(new Product());
      add(new Max());
      add(new Min());
      add(new Count());
      add(new Debug());
      add(new SetBackgroundColor());
      add(new SetForegroundColor());
      add(new LockRange());
      add(new RefError());
      if (Token.COMMA == null) {
        Token.COMMA = new Comma();
      }
      add(Token.COMMA);
      if (Token.ZERO == null) {
        Token.ZERO = new BigDecimalToken(BigDecimal.ZERO);
      }
      add(Token.ZERO);
      if (Token.ONE == null) {
        Token.ONE = new BigDecimalToken(BigDecimal.ONE);
      }
      add(Token.ONE);
      if (Token.TEN == null) {
        Token.TEN = new BigDecimalToken(BigDecimal.TEN);
      }
    }
  }
}
