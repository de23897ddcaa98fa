package com.ralnetra.conf;

/**
 * Base of the values and key path elements that the CDB API hands out.
 */
public abstract class ConfObject {
}
