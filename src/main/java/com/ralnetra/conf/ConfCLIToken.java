package com.ralnetra.conf;

/**
 * One word of the CLI line that describes a change.
 */
public class ConfCLIToken {
    private final String token;

    /**
     * Holds one field of an ITER line, from field 6 on, as sent.
     */
    public ConfCLIToken(String token) {
        this.token = token;
    }

    public String toString() {
        return token;
    }
}
