package com.ralnetra.conf;

/**
 * The key of a list entry in a key path; printed as {key}.
 */
public class ConfKey extends ConfObject {
    private final ConfObject key;

    /**
     * In a key path, the key sits one index below its list tag.
     */
    public ConfKey(ConfObject key) {
        this.key = key;
    }

    public String toString() {
        return "{" + key + "}";
    }
}
