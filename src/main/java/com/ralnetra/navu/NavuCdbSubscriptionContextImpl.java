/*
 * Mutable per-iteration context handed to subscription callbacks, with the oper, config and
 * two-phase views implemented by one class. The constructor fixes the notification type,
 * subscription flags and subscription point. The protected setters fill in key path, operation,
 * values, node, root and CLI data, which the public getters then expose. A callback answers
 * through iterContinue, iterRecurse or iterStop, which record the flag that resultFlag() returns.
 * It can also call abort, whose exception is read back by getAbortException,
 * getAbortedExceptionMsg and hasAbortedInPrepare.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.CdbExtendedException;
import com.ralnetra.cdb.CdbNotificationType;
import com.ralnetra.cdb.CdbSubscriptionFlagType;
import com.ralnetra.conf.ConfCLIToken;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;

import java.util.EnumSet;

/**
 * Class with context information for a {@link NavuCdbDiffIterate}.
 *
 */
class NavuCdbSubscriptionContextImpl implements NavuCdbSubscriptionOperContext,
        NavuCdbSubscriptionConfigContext, NavuCdbSubscriptionTwoPhaseContext {

    private CdbNotificationType ntype;
    private EnumSet<CdbSubscriptionFlagType> subFlags;
    /**
     * Boxed, so it stays null when the constructor receives null, and subScriptionPoint() returns
     * it unchanged.
     */
    private Integer subpoint;

    // root container
    private NavuContainer root;
    private ConfObject[] kp; //key path for subscription point
    /**
     * Null until one of the iter methods runs; each call overwrites it, so resultFlag() returns
     * the last choice the callback made.
     */
    private DiffIterateResultFlag flag;
    private DiffIterateOperFlag op;
    private ConfObject val;
    private ConfObject oldval;
    private NavuNode target;
    private ConfCLIToken[] tokens;
    private ConfObject clistr;
    /**
     * Null means no abort; getAbortException and getAbortedExceptionMsg both return this same
     * object.
     */
    private CdbExtendedException cdbExtendedException;

    /**
     * The flag set is kept by reference, not copied, so getSubscriptionFlags() returns the
     * caller's own set.
     */
    protected NavuCdbSubscriptionContextImpl(CdbNotificationType ntype,
            EnumSet<CdbSubscriptionFlagType> subFlags, Integer subpoint) {
        this.ntype = ntype;
        this.subFlags = subFlags;
        this.subpoint = subpoint;
    }

    protected void setOperFlag(DiffIterateOperFlag flag) {
        this.op = flag;
    }

    protected void setKeyPath(ConfObject[] kp) {
        this.kp = kp;
    }

    protected void setValue(ConfObject value) {
        this.val = value;
    }

    protected void setNode(NavuNode target) {
        this.target = target;
    }

    protected void setRoot(NavuContainer root) {
        this.root = root;
    }

    protected void setOldValue(ConfObject value) {
        this.oldval = value;
    }

    protected void setCLIStr(ConfObject clistr) {
        this.clistr = clistr;
    }

    protected void setCLITokens(ConfCLIToken[] tokens) {
        this.tokens = tokens;
    }

    protected DiffIterateResultFlag resultFlag() {
        return this.flag;
    }

    /**
     * @return the exception set in abort, or null if not aborted
     */
    protected CdbExtendedException getAbortException() {
        return this.cdbExtendedException;
    }

    public NavuNode getNode() {
        return this.target;
    }

    public CdbNotificationType getNotifType() {
        return this.ntype;
    }

    public EnumSet<CdbSubscriptionFlagType> getSubscriptionFlags() {
        return this.subFlags;
    }

    public Integer subScriptionPoint() {
        return subpoint;
    }

    public DiffIterateOperFlag getOperFlag() {
        return this.op;
    }

    public NavuContainer root() {
        return this.root;
    }

    public ConfObject[] keyPath() {
        return this.kp;
    }

    public void iterContinue() {
        flag = DiffIterateResultFlag.ITER_CONTINUE;
    }

    public void iterRecurse() {
        flag = DiffIterateResultFlag.ITER_RECURSE;
    }

    public void iterStop() {
        flag = DiffIterateResultFlag.ITER_STOP;
    }

    public ConfObject getNewValue() {
        return val;
    }

    public ConfObject getOldValue() {
        return oldval;
    }

    public ConfObject getCLIStr() {
        return clistr;
    }

    public ConfCLIToken[] getCLITokens() {
        return tokens;
    }

    /**
     * A later call replaces the earlier exception, and abort(null) makes hasAbortedInPrepare()
     * return false again.
     */
    public void abort(CdbExtendedException e) {
        cdbExtendedException = e;
    }

    public boolean hasAbortedInPrepare() {
        return (cdbExtendedException != null);
    }

    public CdbExtendedException getAbortedExceptionMsg() {
        return cdbExtendedException;
    }
}
