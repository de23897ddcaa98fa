package com.ralnetra.navu;

import com.ralnetra.cdb.CdbNotificationType;
import com.ralnetra.cdb.CdbSubscriptionFlagType;
import com.ralnetra.conf.ConfCLIToken;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.DiffIterateOperFlag;

import java.util.EnumSet;

/**
 * This interface provides the methods for user to implement
 * for use with the oper/two phase subscriber.
 **/
public interface NavuCdbSubscriptionContext {

    /**
     * Get the subscription point for this iteration.
     *
     * @return Integer
     **/
    Integer subScriptionPoint();


    /**
     * Get the DiffIterateOperFlag for iterated data
     *
     * @return DiffIterateOperFlag
     * @see com.ralnetra.conf.DiffIterateOperFlag
     **/
    DiffIterateOperFlag getOperFlag();


    /**
     * Get the notification type that this iteration is part of.
     *
     * @return CdbNotificationType
     * @see com.ralnetra.cdb.CdbNotificationType
     */
    CdbNotificationType getNotifType();


    /**
     * Get the current Subscription flags
     *
     * @return subscriptionFlags that this subscription where registered
     * with on java API level.
     */
    EnumSet<CdbSubscriptionFlagType> getSubscriptionFlags();


    /**
     * Get the NavuContainer root for this type of iteration.
     *
     * @return NavuContainer - the root of the subtree for
     * this subscription..
     * @see com.ralnetra.navu.NavuContainer
     * @see com.ralnetra.navu.NavuNode
     */
    NavuContainer root();


    /**
     * Get the exact key path for where the iteration is at the moment.
     *
     * @return ConfObject[]
     **/
    ConfObject[] keyPath();


    /**
     * Get the {@link NavuNode} where the iteration currently is.
     *
     * @return NavuNode
     * @see com.ralnetra.navu.NavuNode
     */
    NavuNode getNode();


    /**
     * Invoked by the user from the
     * NavuCdbDiffIterate interface's
     * iterate method to continue the iteration tree.
     *
     * @see com.ralnetra.navu.NavuCdbDiffIterate
     */
    void iterContinue();


    /**
     * Invoked by the user from the
     * NavuCdbDiffIterate interface's
     * iterate method to recurse further down the tree.
     *
     * @see com.ralnetra.navu.NavuCdbDiffIterate
     */
    void iterRecurse();


    /**
     * Invoked by the user from the
     * NavuCdbDiffIterate interface's
     * iterate method to stop further down the tree.
     *
     * @see com.ralnetra.navu.NavuCdbDiffIterate
     */
    void iterStop();


    /**
     * Get the new value for the the iterating leaf.
     *
     * @return ConfObject newValue
     * @see com.ralnetra.conf.ConfObject
     */
    ConfObject getNewValue();


    /**
     * Get the CLI tokens for this iteration.
     *
     * @return ConfCLIToken[]
     * @see com.ralnetra.conf.ConfCLIToken
     **/
    ConfCLIToken[] getCLITokens();


    /**
     * Get the one line CLI string for this iteration.
     *
     * @return ConfObject
     * @see com.ralnetra.conf.ConfObject
     **/
    ConfObject getCLIStr();
}
