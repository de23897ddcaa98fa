package com.ralnetra.navu;

/**
 * Specialization of the subscription context for oper callbacks.
 *
 */
public interface NavuCdbSubscriptionOperContext
        extends NavuCdbSubscriptionContext {

}
