package com.renronia.flipsheet.parser;

/**
 * Fields here are implicitly public, static and final, so classes that implement this interface
 * can use these names unqualified.
 */
public interface Constants {
    
    /**
     * Left and right binding powers share the same default of 200.
     */
    public final static int DEFAULT_LBP = 200;
    public final static int DEFAULT_RBP = 200;

    // The following are parser-specifc constant values for readability.
    
    /**
     * NONE implies the token's parse function is not required
     */
    public final static int NONE = 0;

    /**
     * DELIM_ERR implies delimiter missing, for example: '{ sin(x) ) }'
     */
    public final static int DELIM_ERR = 1;
    
    /**
     * ERB_ERR implies compile time error, for example: '(5+6))'
     */
    public final static int ERB_ERR = 2;

    /**
     * OPEN_PAREN_LED implies '(' encountered in infix position
     */
    public final static int OPEN_PAREN_LED = 3;

    /**
     * OPEN_PAREN_NUD implies '(' encountered starting an expression
     */
    public final static int OPEN_PAREN_NUD = 4;

    /**
     * PARSE_INFIX implies general case for subsequent terms
     */
    public final static int PARSE_INFIX = 5;

    /**
     * PARSE_NARY implies max possible number of subsequent terms (n-ary)
     */
    public final static int PARSE_NARY = 6;

    /**
     * PARSE_PREFIX implies first in line of subsequent terms
     */
    public final static int PARSE_PREFIX = 7;

    /**
     * PARSE_POSTFIX implies previous ends an expression
     */
    public final static int PARSE_POSTFIX = 8;

    /**
     * PRETERM_ERR implies requisite follow-on missing, eg. '(b++)+c'
     */
    public final static int PRETERM_ERR = 9;

}
