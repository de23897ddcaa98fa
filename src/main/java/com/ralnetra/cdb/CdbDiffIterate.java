/*
 * Callback for CdbSubscription.diffIterate, given each changed element and returning how the walk
 * goes on.
 */
package com.ralnetra.cdb;

import com.ralnetra.conf.ConfIterate;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;

/**
 * Called by CdbSubscription.diffIterate once per changed element.
 */
public interface CdbDiffIterate extends ConfIterate {
    /**
     * kp has the changed element at index 0, a missing value is null, and ITER_STOP ends the walk.
     */
    public DiffIterateResultFlag iterate(ConfObject[] kp,
                                         DiffIterateOperFlag op,
                                         ConfObject oldValue,
                                         ConfObject newValue,
                                         Object state);
}
