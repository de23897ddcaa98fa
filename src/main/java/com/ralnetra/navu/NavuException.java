package com.ralnetra.navu;

import com.ralnetra.conf.ConfException;

/**
 * Error from the NAVU layer, such as a handler that cannot be registered.
 */
public class NavuException extends ConfException {
    private static final long serialVersionUID = 1L;

    public NavuException(String message) {
        super(message);
    }

    /**
     * For example, the ConfException from loading the data model.
     */
    public NavuException(String message, Throwable cause) {
        super(message, cause);
    }
}
