/*
 * A leaf node, built by KeyPath2NavuNode when the model node is a leaf.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.maapi.MaapiSchemas.CSNode;

/**
 * A leaf of the data.
 */
public class NavuLeaf extends NavuNode {
    NavuLeaf(NavuContext context, CSNode csNode, ConfObject[] kp) {
        super(context, csNode, kp);
    }
}
