package com.renronia.flipsheet;

import danger.app.Application;
import danger.util.DEBUG;
import danger.util.LinkedList;
import danger.util.StringTokenizer;

/**
 * Reads one sheet's saved text. The leading lines that start with '#' fill the fields below, then
 * next() returns the cell fields in order.
 */
final class CSVParser
{
   private static final boolean debugcsv = false;
   
   final String csv;
   final int length;
   int pos = 0;
   
   CSVParser( String csv )
   {
      this.csv = csv;
      this.length = csv.length();
      // When the header is malformed pos is meaningless, so cells are read from the first
      // character. Fields set before the failure keep their values.
      if( !parseComment() )	// skips the comment in pos
	 pos = 0;
   }
	 
   public boolean hasNext()
   { 
      return pos < length;
   }
   
   /**
    * Returns the next field, or "" when it is empty. Only text between double quotes is kept, and
    * other characters outside quotes are dropped. An unquoted comma or newline ends the field. A
    * second quote closes the quote, so "ab""c" reads as abc; a quote inside a value must be
    * written as \" instead.
    */
   public Object next()
   {
      StringBuffer sb = new StringBuffer();
      boolean done = false;
      boolean inquote = false;
      while( pos < length && !done )
      {
	 char c = csv.charAt(pos);
	 switch(c)
	 {
	 case '"':
	    pos++;
	    if( !inquote )
	       inquote = true;
	    else
	    {
	       if( pos >= length )
	       {
		  done = true;
		  break;
	       }
	       inquote = !inquote;
	    }
	    break;
	 case ',':
	 case '\n':
	    if( inquote )
	       sb.append( c );
	    else
	       done = true;
	    pos++;
	    break;
	 // A lone \r outside quotes is skipped, so "\r\n" ends a field only once, at the \n.
	 case '\r':
	    if( inquote )
	       sb.append( c );
	    pos++;
	    break;
	 case '\\':
	    /* escape of next char */
	    pos++;
	    // Outside quotes the backslash is dropped and the following character is read normally.
	    if( inquote && pos < length )
	    {
	       sb.append( csv.charAt(pos) );
	       pos++;
	    }
	    break;
	 default:
	    if( inquote )
	       sb.append( c );
	    else
	       DEBUG.p( "flipsheet: Ignoring character "+c+" outside quotes" );
	    pos++;
	    break;
	 }	 
      }
      return sb.toString();
   }
   
   // returns false if there is no comment or the sheet line is malformed; in that case the contents of pos is meaningless
   private boolean parseComment()
   {
      if( pos >= length || csv.charAt(pos) != '#' )
	 return false;		// no # char at start: there is no comment
      
      // Consumes every consecutive line starting with '#'. It returns true with pos at the start
      // of the first other line, or at the end of the text.
      for( ; pos < length; )
      {
	 if( csv.charAt(pos)=='\r' || csv.charAt(pos)=='\n' )
	    pos++;		// skip any line end
	 else if( csv.charAt(pos)!='#' )
	    return true;	// a non-comment line starts
	 else				// a comment line: ##, #<space>, #= or #.
	 {
	    pos++;		// skips the #
	    if( pos >= length )
	       return true;	// just a '#'
	    switch( csv.charAt(pos) )
	    {
	    case '#':
	       {
		  // ##<rows> <width> <width> ...: number of rows and column widths
		  pos++;	// skip the #
		  int p = findEOL();
		  if( p==-1 )
		     p = csv.length();
		  String s = csv.substring(pos,p);
		  int[] cellWidths = null;	// stays null if no column widths are given
		  int nTokens = 0;
		  StringTokenizer st = new StringTokenizer(s," \r\n");
		  while( st.hasMoreTokens() )
		  {
		     st.nextToken();
		     nTokens++;
		  }
		  // Widths are kept only when at least two follow the row count. "## 64 12 55 55 55 60"
		  // gives 64 rows and five widths summing to 237, the table width.
		  int nCols = nTokens-1;	// the first token is the row count
		  if( nCols >= 2 )
		     cellWidths = new int[nCols];
		  int n = 0;
		  int total = 0;
		  st = new StringTokenizer(s," \r\n");
		  int rows = 0;
		  try
		  {
		     rows = Integer.valueOf(st.nextToken().trim()).intValue();
		     while( st.hasMoreTokens() )
		     {
			int w = Integer.valueOf(st.nextToken().trim()).intValue();
			total += w;
			if( cellWidths != null )
			   cellWidths[n++] = w;
		     }
		  }
		  catch( NumberFormatException | java.util.NoSuchElementException nfe )
		  {
		     cellWidths = null;	// ignore malformed widths, or a missing or malformed row count
		  }
		  if( total != SheetTable.TABLE_WIDTH && ((flipsheet)Application.getCurrentApp()).exactTableWidth )
		  {
		     SheetWindow.errorprint(  "table width "+total+"!="+SheetTable.TABLE_WIDTH+"; ignoring" );
		     cellWidths = null;	// ignore bad *table* width
		  }			   
		  if( rows > SheetTable.MAX_ROWS )
		  {
		     SheetWindow.errorprint(  "nRows="+rows+">"+SheetTable.MAX_ROWS+"; ignoring" );
		     cellWidths = null;	// ignore too many rows
		  }			   

		  // nRows and cellWidths are only set together. Without a valid widths line, nRows stays
		  // 0.
		  if( cellWidths != null )
		  {
		     this.cellWidths = cellWidths;
		     nRows = rows;
		  }
		  skipEOL();
	       }		  
	       break;
	    case '=':
	       // #=expression to evaluate on load
	       pos++;
	       int p = findEOL();
	       if( onLoad == null )
		  onLoad = new LinkedList();
	    
	       String expr = csv.substring(pos,p).trim();
	       if( expr.length() > 0 )
		  onLoad.add(expr);
	       skipEOL();
	       break;
	    case '.':
	       // #.decimalplaces
	       pos++;
	       p = findEOL();
	       if( onLoad == null )
		  onLoad = new LinkedList();
	    
	       String ndps = csv.substring(pos,p).trim();
	       try
	       {
		  if( ndps.length() > 0 )
		     precision = Integer.valueOf(ndps).intValue();
	       }
	       catch( NumberFormatException nfe )
	       {
		  // ignore a malformed precision
	       }
	       skipEOL();
	       break;
	    // "# -B3 Sheet 1" sets a horizontal wheel axis, col 2, row 3 and the sheet name "Sheet 1".
	    // A missing letter, row or space makes the whole header count as malformed.
	    case ' ':
	       // #<space>[-|]<column letter><row> <sheet name>
	       char in;
	       pos++;			// skip the space
	       if( pos >= length )
		  return false;
	       in = csv.charAt(pos);
	       if( in == '-' )
	       {
		  isWheelAxisHorizontal = true;
		  pos++;
	       }
	       else if( in == '|' )
	       {
		  isWheelAxisHorizontal = false;
		  pos++;
	       }
	       if( pos >= length )
		  return false;
	       in = Character.toUpperCase(csv.charAt(pos++));
	       if( 'A' <= in && in <= 'Z' )
		  col = in-'A'+1;
	       else
		  return false;
	       if( pos >= length )
		  return false;
	       p = csv.indexOf(' ',pos);
	       if( p==-1 )
		  return false;		// is an error: a row number is needed
	       try
	       {
		  if( pos >= length )
		     return false; 
		  row = Integer.parseInt(csv.substring(pos,p));
		  pos = p+1;
	       }
	       catch( NumberFormatException nfe )
	       {
		  return false;
	       }
	       StringBuffer sb = new StringBuffer();
	       for( ;; )
	       {
		  if( pos >= length || csv.charAt(pos)=='\r' || csv.charAt(pos)=='\n' )
		     break;
		  sb.append(csv.charAt(pos));
		  pos++;
		  if( pos >= length )
		     break;		// the name ends the text
	       }
	       skipEOL();
	       sheetName = sb.toString();
	       break;
		 
	    default:
	       // any unknown comment line
	       DEBUG.p(  "did not understand char "+csv.charAt(pos)+
			" at column "+pos ); 
	       skipEOL();
	       break;
	    }
	 }
      }
      return true;
   }
   
   // moves pos to the start of the next line
   private void skipEOL()
   {
      // Steps over one line-end character. The \n of a "\r\n" pair is left for the loop in
      // parseComment to skip.
      pos = findEOL()+1;
      if( pos > length )
	 pos = length;
   }
   
   /**
    * Returns length when no line end follows.
    */
   private int findEOL()
   {
      // find end of line, starting from pos
      int p = pos;
      while( p < length )
      {
	 // works on Windows (\r\n) Unix (\n) and Mac (\r)
	 if( csv.charAt(p) == '\r' || csv.charAt(p) == '\n' )
	    break;
	 p++;
      }
      return p;
   }

   /**
    * cell column position
    */
   int row;
   /**
    * col is 1 for A through 26 for Z. row stays 0 unless a "# " line was read; SheetTable then
    * puts the cursor at A1.
    */
   int col;
    
   /**
    * sheet name 
    */
   String sheetName;

   /**
    * decimal places for double result
    */
   int precision = 9;
   
   /**
    * wheel direction of the sheet
    */
   boolean isWheelAxisHorizontal = true;
   
   /**
    * array of column sizes
    */
   int[] cellWidths;
   
   /**
    * rows, if !=0
    */
   int nRows;

   LinkedList onLoad;
   
}
