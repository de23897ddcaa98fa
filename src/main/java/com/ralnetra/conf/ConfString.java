package com.ralnetra.conf;

/**
 * A plain string value, such as a leaf value or a CLI line.
 */
public class ConfString extends ConfObject {
    private final String value;

    /**
     * For leaf values the leading "=" has already been stripped.
     */
    public ConfString(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
