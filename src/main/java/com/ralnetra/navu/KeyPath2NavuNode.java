package com.ralnetra.navu;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas.CSNode;

/**
 * Builds the node that a key path names, from the data model.
 */
public class KeyPath2NavuNode {
    /**
     * @param kp a key path, target at index 0
     * @return a container, a list entry (a key at index 0), or a leaf
     * @throws NavuException when the model has no such node
     */
    public static NavuNode getNode(ConfObject[] kp, NavuContext ctx) throws NavuException {
        // kp must not be empty. For a list entry the key is at index 0 and its tag at 1.
        ConfTag tag = (ConfTag) (kp[0] instanceof ConfKey ? kp[1] : kp[0]);
        CSNode csNode;
        try {
            // The path text still holds keys; findCSNode removes them.
            csNode = Maapi.getSchemas().findCSNode(tag.getURI(), new ConfPath(kp).toString());
        } catch (ConfException e) {
            throw new NavuException("No data model", e);
        }
        if (csNode == null)
            throw new NavuException("No node " + new ConfPath(kp) + " in the data model");
        NavuNodeInfo info = new NavuNodeInfo(csNode);
        if (info.isLeaf())
            return new NavuLeaf(ctx, csNode, kp);
        // A list node is returned as a list entry, whether or not kp carries a key.
        if (info.isList())
            return new NavuListEntry(ctx, csNode, kp);
        return new NavuContainer(ctx, csNode, kp);
    }
}
