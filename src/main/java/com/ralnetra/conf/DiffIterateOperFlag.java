package com.ralnetra.conf;

/**
 * What happened to an element in a diff iteration.
 */
public enum DiffIterateOperFlag {
    /**
     * Parsed by name from an ITER line; a renamed constant breaks parsing.
     */
    MOP_CREATED,
    MOP_DELETED,
    MOP_MODIFIED,
    MOP_VALUE_SET
}
