/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.renronia.flipsheet.parser;

public final class EvaluatorException extends RuntimeException {
    public EvaluatorException(String message) {
        super(message);
    }
}
