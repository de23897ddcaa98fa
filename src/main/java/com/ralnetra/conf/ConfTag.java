package com.ralnetra.conf;

/**
 * A tag of a key path, with the namespace it belongs to.
 */
public class ConfTag extends ConfObject {
    private final String prefix;
    private final String uri;
    private final String tag;

    public ConfTag(String prefix, String uri, String tag) {
        this.prefix = prefix;
        this.uri = uri;
        this.tag = tag;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    /**
     * The namespace hash, computed from the namespace URI.
     */
    public int getNSHash() {
        // String.hashCode gives the same value for the same URI in every JVM. A tag with a null
        // URI throws here.
        return uri.hashCode();
    }

    public String toString() {
        return tag;
    }
}
