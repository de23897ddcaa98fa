package com.ralnetra.navu;

import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateFlags;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;

/**
 * The common control and registration API of config and oper subscribers.
 */
public interface NavuCdbSubscriber {

    /**
     * Instantiates a new thread
     *
     * @return boolean <code>true</code> if ok Start
     *         else <code>false</code> if already started
     **/
    boolean subscriberStart();
    /**
     * Stop the subscriber from running
     *
     * @return boolean <code>true</code> it stopped ok.
     *         <code>false</code> it was already stopped.
     */
    boolean subscriberStop();

    /** Await operational.
     */
    void awaitRunning() throws InterruptedException;

    /**
     * Await termination on the main thread until the daemon is complete.
     *
     */
    void awaitStopped() throws InterruptedException;

    /**
     * Whether the subscriber is running.
     *
     * @return boolean
     **/
    boolean isRunning();

    /**
     * Whether the subscriber is stopped.
     *
     * @return boolean
     **/
    boolean isStopped();

    /**
     * Returns the ExecutorService for the thread.
     *
     * @return ExecutorService for the thread
     **/
    ExecutorService executor();
    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time data specified by the path.
     *           is created, modified or deleted.
     * @param path to subscribe iter for using CLI statement.
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    NavuCdbSubscriber register(NavuCdbDiffIterate cb, ConfPath path)
            throws NavuException;

    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time data specified by the path.
     *           is created, modified or deleted.
     * @param path Path to the node to register for
     * @param flags settings for how to iterate
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    NavuCdbSubscriber register(NavuCdbDiffIterate cb, ConfPath path, EnumSet<DiffIterateFlags> flags) throws NavuException;
    
    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time the changed node specified by node.
     *           is created, modified or deleted.
     * @param node Path to the node to register for
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    NavuCdbSubscriber register(NavuCdbDiffIterate cb, NavuNode node)
            throws NavuException;

    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time the changed node specified by node.
     *           is created, modified or deleted.
     * @param node Path to the node to register for
     * @param flags settings for how to iterate
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    NavuCdbSubscriber register(NavuCdbDiffIterate cb, NavuNode node, EnumSet<DiffIterateFlags> flags)
            throws NavuException;

    /**
     * Gets the iteration queue for this subscriber.
     *
     * @return NavuCdbSubscriptionIterQueue
     * @see com.ralnetra.navu.NavuCdbSubscriptionIterQueue
     **/
    NavuCdbSubscriptionIterQueue getIterationQueue();

    /**
     * Registers a handler that is invoked when the subscriber stops.
     *
     **/
    void registerStoppedHandler(NavuCdbStoppedHandler handler);

    /**
     * Sets whether the subscriber stops when a callback
     * throws an exception.
     *
     **/
    void shutDownOnException(boolean shutdownonexc);
}
