package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbSubscriptionSyncType;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateFlags;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import org.apache.log4j.Logger;

public class NavuCdbConfigSubscriber
        extends NavuCdbSubscribers
        implements NavuCdbSubscriber,Runnable {

    private Logger log = Logger.getLogger(NavuCdbConfigSubscriber.class);

    protected CdbSubscriptionSyncType syncTypeOnException =
            CdbSubscriptionSyncType.DONE_PRIORITY;
    protected boolean shutDownOnException = true;

    protected NavuCdbConfigSubscriber(Cdb cdb)
            throws IOException, ConfException {
        super(cdb);
    }

    protected NavuCdbConfigSubscriber(String host, int port)
            throws IOException, ConfException {
        super(host, port);
    }

    protected NavuCdbConfigSubscriber(String host, int port, String name)
            throws IOException, ConfException {
        super(host, port, name);
    }

    NavuCdbConfigSubscriber(InetSocketAddress addr)
            throws IOException, ConfException {
        super(addr);
    }

    public void run(){
        if(log.isTraceEnabled())
            log.trace(" CALL subscriberRun() =>");
        subscriberRun();
        if(log.isTraceEnabled())
            log.trace(" CALL subscriberRun() => ok");
    }


    /**
     * Runs after each notification is handled; the sync type depends on whether a callback threw.
     */
    protected void sync() {
        try {
            if(log.isInfoEnabled())
                log.info(" sync() =>");
            // After a callback exception, the subscription is synced with the configured type
            // before any shutdown, so the server is not left waiting.
            if(caughtException) {
                subscription.sync(syncTypeOnException);
                if (shutDownOnException) {
                    log.warn(" Subscriber is shutting down due to"+
                            " unhandled exception!");
                    // shutdownNow interrupts running tasks, while the catch below uses shutdown
                    // and lets them finish.
                    this.subscriberStop();
                    cleanUp();
                    this.executor().shutdownNow();
                }
            }else
                subscription.sync(CdbSubscriptionSyncType.DONE_PRIORITY);
            if(log.isInfoEnabled())
                log.info(" sync() => ok");
        }
        catch (Throwable ee) {
            log.error("Sync Error " ,ee);
            log.warn(" Subscriber will stop!");
            this.subscriberStop();
            cleanUp();
            this.executor().shutdown();
        }
    }

    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time data specified by the path.
     *           is created, modified or deleted.
     * @param path to subscribe iter for using CLI statement.
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    public NavuCdbSubscriber register(NavuCdbDiffIterate cb, ConfPath path)
            throws NavuException {
        return registerConfig(cb,path);
    }

    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time data specified by the path.
     *           is created, modified or deleted.
     * @param path Path to the node to register for
     * @param flags settings for how to iterate over the data.
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    public NavuCdbSubscriber register(NavuCdbDiffIterate cb, ConfPath path,
    							EnumSet<DiffIterateFlags> flags) throws NavuException {
        return registerConfig(cb,path,flags);
    }

    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time the changed node specified by node.
     *           is created, modified or deleted.
     * @param node Path to the node to register for
     * @param flags settings for how to iterate over the data.
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    public NavuCdbSubscriber register(NavuCdbDiffIterate cb, NavuNode node,
    						    EnumSet<DiffIterateFlags> flags) throws NavuException {
        return registerConfig(cb,node,flags);
    }

    /**
     * Register data type callback on subscriber.
     *
     * @param cb IterCallback called each time the changed node specified by node.
     *           is created, modified or deleted.
     * @param node Path to the node to register for
     * @return NavuCdbSubscriber
     * @throws NavuException
     **/
    public NavuCdbSubscriber register(NavuCdbDiffIterate cb, NavuNode node)
            throws NavuException {
        return registerConfig(cb,node);
    }

    /**
     * Instantiates a new thread
     *
     * @return boolean <code>true</code> if start was successful
     *         else <code>false</code> if subscriber is already started.
     **/
    public synchronized boolean subscriberStart() {
        // Passes this object as the Runnable, so the new thread runs run(), then subscriberRun().
        return start(this);
    }

    /**
     * If the callback method throws an exception and this is set
     * for the given subscriber, the subscriber will stop operations.
     *
     * @param shutdownonexc if <code>true</code> | <code>false</code>
     **/
    public void shutDownOnException(boolean  shutdownonexc){
        // Read only in sync(); false keeps the subscriber running after a callback exception.
        shutDownOnException = shutdownonexc;
    }

    /**
     * Sets the sync type used when a callback has thrown an exception.
     * By default it is DONE_PRIORITY.
     *
     * @see com.ralnetra.cdb.CdbSubscriptionSyncType
     **/
    public void registerSyncTypeOnException(CdbSubscriptionSyncType syncType){
        syncTypeOnException = syncType;
    }

}
