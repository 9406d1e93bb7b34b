/*
 * Unchecked exception that carries an arbitrary value and no message text.
 */
package com.renronia.flipsheet.parser;

public final class ValueException extends RuntimeException {

    /**
     * Package-private, so only code in this package can read it.
     */
    Object value;

    public ValueException(Object value) {
        this.value = value;
    }
}
