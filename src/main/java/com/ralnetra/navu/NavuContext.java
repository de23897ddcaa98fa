package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The CDB connection that nodes are read through: a Cdb, or a session already started on one.
 */
public class NavuContext {
    final Cdb cdb;
    final List<CdbSession> sessions = new ArrayList<CdbSession>();

    public NavuContext(Cdb cdb) {
        this.cdb = cdb;
    }

    /**
     * A context built on a session has no Cdb; cdb is null.
     */
    public NavuContext(CdbSession session) {
        this.cdb = null;
        sessions.add(session);
    }

    /**
     * Lets go of the sessions without ending them.
     */
    public void removeCdbSessions() {
        // The sessions stay open, and a later stopCdbSession ends none of them.
        sessions.clear();
    }
}
