package com.ralnetra.navu;

import com.ralnetra.cdb.CdbNotificationType;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;

/**
 * Each iteration of a registered subscription can be placed
 * as an IterationEntry on a queue, so that the iterating
 * notifications can be handled by the client application
 * instead of inside this library.
 **/
public class IterationEntry {
    /**
     * An immutable record of one handled diff element, placed on the subscriber's iteration queue.
     */
    private ConfPath path;
    private Integer subScriptionPoint;
    private CdbNotificationType notifType;
    private DiffIterateResultFlag resultFlag;
    private DiffIterateOperFlag operFlag;

    /**
     * Built only inside this package, after the handler has run, so resultFlag is the handler's
     * flag and may be null.
     */
    protected IterationEntry(ConfPath path,
                          Integer subScriptionPoint,
                          CdbNotificationType notifType,
                          DiffIterateOperFlag operFlag,
                          DiffIterateResultFlag resultFlag) {
        this.path = path;
        this.subScriptionPoint = subScriptionPoint;
        this.notifType = notifType;
        this.operFlag = operFlag;
        this.resultFlag = resultFlag;
    }

    /**
     * Get the ConfPath of the iterated data.
     *
     * @return ConfPath
     * @see com.ralnetra.conf.ConfPath
     **/
    public ConfPath keyPath() {
        return this.path;
    }

    /**
     * Get the DiffIterateOperFlag for iterated data.
     *
     * @return DiffIterateOperFlag
     * @see com.ralnetra.conf.DiffIterateOperFlag
     **/
    public DiffIterateOperFlag getOperFlag() {
        return this.operFlag;
    }

    /**
     * Get the subscriptionPoint for this iteration.
     *
     * @return Integer
     **/
    public Integer subScriptionPoint() {
        return subScriptionPoint;
    }

    /**
     * Get the notification type that this iteration is part of.
     *
     * @return CdbNotificationType
     * @see com.ralnetra.cdb.CdbNotificationType
     **/
    public CdbNotificationType getNotifType() {
        return notifType;
    }

    /**
     * Get the result flag for this iteration
     * after invoking the iterator callback function.
     * One of: ITER_STOP, ITER_CONTINUE and ITER_RECURSE.
     *
     * @return DiffIterateResultFlag
     * @see com.ralnetra.conf.DiffIterateResultFlag
     **/
    public DiffIterateResultFlag getLastResultFlag() {
        // May return null when the callback set no flag, although the iteration itself then
        // continued.
        return resultFlag;
    }
}
