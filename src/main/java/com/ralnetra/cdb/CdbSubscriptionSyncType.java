package com.ralnetra.cdb;

/**
 * How a subscriber tells the server that it has handled a notification.
 */
public enum CdbSubscriptionSyncType {
    /**
     * Sent by name in a SYNC line.
     */
    DONE_PRIORITY,
    DONE_OPERATIONAL
}
