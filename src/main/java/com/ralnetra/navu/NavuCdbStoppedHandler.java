package com.ralnetra.navu;

/**
 * A callback for the stop of a subscriber.
 */
public interface NavuCdbStoppedHandler {
    /**
     * Invoked when a subscriber is stopped.
     **/
    public void subscriberStop();
}
