/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.renronia.flipsheet.parser;

public final class ParserException extends RuntimeException {
    public ParserException(String message) {
        super(message);
    }
}
