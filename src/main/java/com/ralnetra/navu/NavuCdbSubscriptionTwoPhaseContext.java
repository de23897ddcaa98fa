package com.ralnetra.navu;

import com.ralnetra.cdb.CdbExtendedException;

/**
 * Specialization NavuCdbSubscriptionConfigContext for two-phase diff iterate methods.
 * 
 *
 */
public interface NavuCdbSubscriptionTwoPhaseContext extends NavuCdbSubscriptionConfigContext {

    /**
     * This method will mark the subscription as interested to abort the current transaction.
     * @param cdbExtendedException messages for aborting
     */
	public abstract void abort(CdbExtendedException cdbExtendedException);

    /**
     * This method will tell if the subscription has aborted the current transaction.
     * @return true if it was aborted.
     */
	public abstract boolean hasAbortedInPrepare();

    /**
     * return exception message set in abort
     * @return CdbExtendedException message that was set in abort
     */
	public CdbExtendedException getAbortedExceptionMsg();

}
