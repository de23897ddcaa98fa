package com.ralnetra.navu;

import com.ralnetra.conf.ConfPath;

/**
 * Internal (package private) interface for subscription points.
 *
 */
interface SubscriptionPoint {

    /**
     * @return subscriptionPoint for this entry
     */
    public int subScriptionPoint();

    /**
     * @return path (statement) for the subscription point
     */
    public ConfPath getPath();

}
