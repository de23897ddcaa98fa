package com.ralnetra.navu;

/**
 * Config handlers get a config context, which also carries the old value.
 */
public interface NavuCdbConfigDiffIterate extends NavuCdbDiffIterate {
    /**
     * Invoked when data for which the subscription has been
     * registered has been modified.
     *
     * @param subctx NavuCdbSubscriptionContext
     */
    void iterate(NavuCdbSubscriptionConfigContext subctx);
}
