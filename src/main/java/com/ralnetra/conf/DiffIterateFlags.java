package com.ralnetra.conf;

/**
 * Asks a diff iteration for more than the plain change.
 */
public enum DiffIterateFlags {
    /** old values of changed leaves */
    ITER_WANT_PREV,
    /** the CLI line and tokens of each change */
    ITER_WANT_CLI_STR,
    /** a deleted ancestor of the subscribed path as its own deletion */
    ITER_WANT_ANCESTOR_DELETE
}
