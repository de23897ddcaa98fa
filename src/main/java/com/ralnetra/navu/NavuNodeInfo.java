package com.ralnetra.navu;

import com.ralnetra.maapi.MaapiSchemas.CSNode;

/**
 * What kind of data a node holds, read from its schema node. A list entry and its list share one
 * schema node.
 */
public class NavuNodeInfo {
    private final CSNode csNode;

    public NavuNodeInfo(CSNode csNode) {
        this.csNode = csNode;
    }

    /**
     * @return true when the node or an ancestor is operational data
     */
    public boolean isOper() {
        return csNode.isOper();
    }

    public boolean isLeaf() {
        return csNode.getKind().equals("leaf");
    }

    /**
     * An entry shares its list's schema node, so this cannot tell an entry from its list and
     * answers as isList does.
     */
    public boolean isListEntry() {
        return isList();
    }

    public boolean isList() {
        return csNode.getKind().equals("list");
    }

    public boolean isContainer() {
        return csNode.getKind().equals("container");
    }
}
