package com.ralnetra.navu;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.maapi.MaapiSchemas.CSNode;

/**
 * A node of the data, named by its key path and described by its schema node.
 */
public class NavuNode {
    /** What a diff iteration did to this node; set by the subscriber before the handler runs. */
    public DiffIterateOperFlag change;

    protected final NavuContext context;
    protected final CSNode csNode;
    /**
     * Target at index 0; held as passed, not copied.
     */
    protected final ConfObject[] kp;

    NavuNode(NavuContext context, CSNode csNode, ConfObject[] kp) {
        this.context = context;
        this.csNode = csNode;
        this.kp = kp;
    }

    /**
     * @return the node's path, such as /pfx:tag/list{key}/leaf
     */
    public String getKeyPath() {
        // An empty key path gives "".
        return new ConfPath(kp).toString();
    }

    public NavuNodeInfo getInfo() {
        // The top container has no schema node, so this gets null there.
        return new NavuNodeInfo(csNode);
    }
}
