package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;

/**
 * Carries the message with which a subscriber refuses a transaction.
 */
public class CdbExtendedException extends ConfException {
    private static final long serialVersionUID = 1L;

    /**
     * abortTransaction sends this message to the server as the refusal.
     */
    public CdbExtendedException(String message) {
        super(message);
    }
}
