package com.ralnetra.cdb;

/**
 * The database a CDB session reads.
 */
public enum CdbDBType {
    /** running as it was before the transaction being committed */
    CDB_PRE_COMMIT_RUNNING
}
