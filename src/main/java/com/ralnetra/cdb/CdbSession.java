package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;

import java.io.IOException;

/**
 * A read session on a CDB socket.
 */
public class CdbSession {
    private final Cdb cdb;

    CdbSession(Cdb cdb) {
        this.cdb = cdb;
    }

    /**
     * An ERR reply throws ConfException.
     */
    public void endSession() throws IOException, ConfException {
        cdb.request("END_SESSION");
    }
}
