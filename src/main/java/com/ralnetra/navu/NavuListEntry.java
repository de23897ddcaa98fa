package com.ralnetra.navu;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.maapi.MaapiSchemas.CSNode;

/**
 * An entry of a list, its key first in its key path; without a key it stands for the list.
 */
public class NavuListEntry extends NavuNode {
    /**
     * When kp starts with a key, kp[0] is the entry's key.
     */
    NavuListEntry(NavuContext context, CSNode csNode, ConfObject[] kp) {
        super(context, csNode, kp);
    }
}
