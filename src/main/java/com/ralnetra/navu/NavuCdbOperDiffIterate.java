package com.ralnetra.navu;

/**
 * Oper handlers get no node for deleted data.
 */
public interface NavuCdbOperDiffIterate extends NavuCdbDiffIterate {
    /**
     * Invoked when data for which the subscription has been
     * registered has been modified.
     *
     * @param subctx NavuCdbSubscriptionContext
     */
     void iterate(NavuCdbSubscriptionOperContext subctx);
}
