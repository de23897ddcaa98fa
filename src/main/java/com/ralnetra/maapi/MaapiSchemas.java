package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data model, read from a text file of lines
 * "namespace prefix uri" and "path container|list|leaf [oper]"; a node's parent comes before it.
 */
public class MaapiSchemas {
    private final Map<String, String> namespaces = new HashMap<String, String>();
    private final Map<String, CSNode> nodes = new HashMap<String, CSNode>();
    private final List<CSNode> rootNodes = new ArrayList<CSNode>();

    MaapiSchemas(InputStream in) throws IOException, ConfException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null;) {
            // A blank line splits to a single empty field, which the next check skips.
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#"))
                continue;
            // Only a line with exactly three fields is a namespace line; any other is read as a
            // node.
            if (f[0].equals("namespace") && f.length == 3) {
                namespaces.put(f[1], f[2]);
                continue;
            }
            int slash = f[0].lastIndexOf('/');
            if (f.length < 2 || slash < 0)
                throw new ConfException("Malformed model line: " + line);
            String name = f[0].substring(slash + 1);
            // The parent is looked up by the text before the last slash, so it must appear earlier
            // in the file. A top-level path gives an empty parent path, which matches no node.
            CSNode parent = nodes.get(f[0].substring(0, slash));
            // An unprefixed name inherits its parent's prefix. A top-level node without a prefix
            // gets null and is refused below.
            String prefix = name.contains(":") ? name.substring(0, name.indexOf(':'))
                    : parent == null ? null : parent.tag.getPrefix();
            if (findNamespace(prefix) == null)
                throw new ConfException("No namespace for model line: " + line);
            // indexOf(':') + 1 is 0 without a colon, so "sys:system" gives "system" and "hostname"
            // stays whole.
            CSNode node = new CSNode(new ConfTag(prefix, findNamespace(prefix),
                    name.substring(name.indexOf(':') + 1)), f[1],
                    (f.length > 2 && f[2].equals("oper")) || (parent != null && parent.oper));
            // Keyed by the path exactly as written in the file, since findCSNode looks up by that
            // text.
            nodes.put(f[0], node);
            // A single leading slash marks a top-level node.
            if (slash == 0)
                rootNodes.add(node);
        }
    }

    /**
     * @return the URI of the namespace with this prefix, or null
     */
    public String findNamespace(String prefix) {
        return prefix == null ? null : namespaces.get(prefix);
    }

    /**
     * @return the top-level nodes of the model
     */
    public List<CSNode> getRootNodes() {
        return rootNodes;
    }

    /**
     * Finds the node of a path in the namespace uri; keys in the path are ignored.
     *
     * @return the node, or null when there is none
     */
    public CSNode findCSNode(String uri, String path) {
        // Keys are removed: "/sys:system/server{www}/ip" becomes "/sys:system/server/ip". A node
        // found in another namespace counts as none.
        CSNode node = nodes.get(path.replaceAll("\\{[^}]*\\}", ""));
        return node != null && node.tag.getURI().equals(uri) ? node : null;
    }

    /**
     * A node of the model.
     */
    public static class CSNode {
        private final ConfTag tag;
        private final String kind;
        private final boolean oper;

        CSNode(ConfTag tag, String kind, boolean oper) {
            this.tag = tag;
            this.kind = kind;
            this.oper = oper;
        }

        public ConfTag getTag() {
            return tag;
        }

        public int getNSHash() {
            return tag.getNSHash();
        }

        /**
         * @return container, list or leaf
         */
        public String getKind() {
            return kind;
        }

        /**
         * @return true when the node or an ancestor is operational data
         */
        public boolean isOper() {
            return oper;
        }
    }
}
