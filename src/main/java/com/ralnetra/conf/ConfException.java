/*
 * Checked exception for CDB API errors, with or without an underlying cause.
 */
package com.ralnetra.conf;

/**
 * Error reported by the CDB API.
 */
public class ConfException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfException(String message) {
        super(message);
    }

    public ConfException(String message, Throwable cause) {
        super(message, cause);
    }
}
