package com.ralnetra.navu;

import com.ralnetra.conf.ConfObject;

/**
 * This interface provides the methods for user to implement
 * for use with the config subscriber.
 **/
public interface NavuCdbSubscriptionConfigContext
        extends NavuCdbSubscriptionContext {
    /**
     * Get the old value for the the iterating leaf.
     *
     * @return ConfObject oldValue
     * @see com.ralnetra.conf.ConfObject
     **/
    ConfObject getOldValue();
}
