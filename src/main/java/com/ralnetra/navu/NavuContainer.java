package com.ralnetra.navu;

import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas.CSNode;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A container of the data; new NavuContainer(context) is the top of all data.
 */
public class NavuContainer extends NavuNode {
    private static final Logger log = Logger.getLogger(NavuContainer.class);

    public NavuContainer(NavuContext context) {
        // The top has an empty key path and no schema node.
        super(context, null, new ConfObject[0]);
    }

    NavuContainer(NavuContext context, CSNode csNode, ConfObject[] kp) {
        super(context, csNode, kp);
    }

    /**
     * @return the top container of the namespace with this hash
     * @throws NavuException when the model has no such container
     */
    public NavuContainer container(Integer nsHash) throws NavuException {
        try {
            for (CSNode node : Maapi.getSchemas().getRootNodes()) {
                // Comparing an Integer with an int unboxes, so values are compared. A null nsHash
                // throws NullPointerException.
                if (node.getNSHash() == nsHash && new NavuNodeInfo(node).isContainer())
                    return new NavuContainer(context, node, new ConfObject[] {node.getTag()});
            }
        } catch (ConfException e) {
            throw new NavuException("No data model", e);
        }
        throw new NavuException("No top container in the namespace with hash " + nsHash);
    }

    /**
     * Ends the CDB sessions of this node's context.
     */
    public void stopCdbSession() {
        // Failures are logged and the loop goes on, so every session is tried. The list is not
        // emptied afterwards.
        for (CdbSession session : context.sessions) {
            try {
                session.endSession();
            } catch (IOException e) {
                log.warn("", e);
            } catch (ConfException e) {
                log.warn("", e);
            }
        }
    }
}
