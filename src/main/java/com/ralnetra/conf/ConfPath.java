/*
 * Converts between a textual path and a key path. Parsing takes one /prefix:tag{key} segment at a
 * time, resolves each prefix to a URI through the data model, and then reverses the elements.
 * toString walks back from the last element and prints a prefix only where the URI changes.
 */
package com.ralnetra.conf;

import com.ralnetra.maapi.Maapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A path into the data, such as /pfx:tag/list{key}/leaf. Its key path holds the target at index 0
 * and the top-level tag last; a prefix is printed on the first tag and where the namespace changes.
 */
public class ConfPath {
    /**
     * Groups are the optional prefix, the tag, and the optional key in braces; prefix and tag
     * exclude / : { }, while the key excludes only braces.
     */
    private static final Pattern SEGMENT =
            Pattern.compile("/(?:([^/:{}]+):)?([^/:{}]+)(?:\\{([^{}]*)\\})?");

    private final ConfObject[] kp;

    public ConfPath(ConfObject[] kp) {
        this.kp = kp;
    }

    /**
     * @throws ConfException for a malformed path or an unknown prefix
     */
    public ConfPath(String path) throws ConfException {
        List<ConfObject> elems = new ArrayList<ConfObject>();
        Matcher m = SEGMENT.matcher(path);
        String prefix = null;
        String uri = null;
        int pos = 0;
        while (pos < path.length()) {
            // Each segment must start exactly where the last one ended, so stray text between
            // segments fails the parse.
            if (!m.find(pos) || m.start() != pos)
                throw new ConfException("Malformed path: " + path);
            // A tag without a prefix keeps the prefix and URI of the tag before it, so only the
            // first tag needs one.
            if (m.group(1) != null) {
                prefix = m.group(1);
                uri = Maapi.getSchemas().findNamespace(prefix);
                if (uri == null)
                    throw new ConfException("Unknown prefix " + prefix + " in " + path);
            } else if (uri == null) {
                throw new ConfException("No prefix on the first tag of " + path);
            }
            elems.add(new ConfTag(prefix, uri, m.group(2)));
            if (m.group(3) != null)
                elems.add(new ConfKey(new ConfString(m.group(3))));
            pos = m.end();
        }
        if (elems.isEmpty())
            throw new ConfException("Malformed path: " + path);
        Collections.reverse(elems);
        this.kp = elems.toArray(new ConfObject[elems.size()]);
    }

    public ConfObject[] getKP() {
        return kp;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        String uri = null;
        for (int i = kp.length - 1; i >= 0; i--) {
            if (kp[i] instanceof ConfTag) {
                ConfTag tag = (ConfTag) kp[i];
                sb.append('/');
                // Keys are not tags and leave uri unchanged, so the tag after a key compares
                // against the tag before it.
                if (!tag.getURI().equals(uri))
                    sb.append(tag.getPrefix()).append(':');
                uri = tag.getURI();
            }
            sb.append(kp[i]);
        }
        return sb.toString();
    }
}
