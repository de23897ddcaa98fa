package com.ralnetra.navu;

/**
 * Interface for implementing the two-phase diff iteration on the config stream.
 *
 */
public interface NavuCdbTwoPhaseDiffIterate extends NavuCdbConfigDiffIterate {

    /**
     * Prepare method - invoked in the prepare phase of a two-phase
     * subscription. A transaction can be aborted by calling
     * abort() on the context.
     *
     * @param ctx -  NavuCdbSubscriptionTwoPhaseContext instance
     *            holding info for the current iteration
     */
    void prepare(NavuCdbSubscriptionTwoPhaseContext ctx);

}
