/*
 * Contract for a result that reports whether it is numeric and renders itself as text.
 */
package com.renronia.flipsheet.parser;

public interface EvaluatorResult {
    public boolean isNumber();
    public String toString();
}
