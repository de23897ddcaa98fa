package com.ralnetra.cdb;

/**
 * The data and phases a subscription point is notified of.
 */
public enum CdbSubscriptionType {
    /**
     * Sent by name in a SUBSCRIBE request.
     */
    SUB_RUNNING,
    SUB_RUNNING_TWOPHASE,
    SUB_OPERATIONAL
}
