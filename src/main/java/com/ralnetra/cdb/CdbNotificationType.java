package com.ralnetra.cdb;

/**
 * The kind of notification a subscription got.
 */
public enum CdbNotificationType {
    /**
     * Parsed by name from a NOTIFY line; a renamed constant breaks read.
     */
    SUB_PREPARE,
    SUB_COMMIT,
    SUB_ABORT,
    SUB_OPER
}
