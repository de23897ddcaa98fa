/*
 * Declares one callback, extending ConfIterate, that takes a key path, an operation flag, old and
 * new values, a CLI string object, CLI tokens and a caller context, and returns a result flag.
 */
package com.ralnetra.cdb;

import com.ralnetra.conf.ConfCLIToken;
import com.ralnetra.conf.ConfIterate;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;

public interface CdbCLIDiffIterate extends ConfIterate {
    /**
     * ctx is a plain Object, so an implementation must cast it to whatever type the caller
     * supplied.
     */
    public DiffIterateResultFlag iterate(ConfObject[] kp,
                                         DiffIterateOperFlag op,
                                         ConfObject oldValue,
                                         ConfObject newValue,
                                         ConfObject clistr,
                                         ConfCLIToken[] tokens,
                                         Object ctx);
}
