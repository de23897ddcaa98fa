package com.ralnetra.cdb;

/**
 * Flags the server sets on a notification.
 */
public enum CdbSubscriptionFlagType {
    /** no later subscriber is notified of this change */
    SUB_FLAG_IS_LAST
}
