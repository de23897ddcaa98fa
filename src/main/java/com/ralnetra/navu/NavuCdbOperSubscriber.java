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

public class NavuCdbOperSubscriber
        extends NavuCdbSubscribers
        implements  NavuCdbSubscriber, Runnable {

    private Logger log = Logger.getLogger(NavuCdbOperSubscriber.class);

    private boolean shutDownOnException = true;

    protected NavuCdbOperSubscriber(Cdb cdb)
            throws IOException, ConfException {
        super(cdb);
    }

    protected NavuCdbOperSubscriber(String host, int port)
            throws IOException, ConfException {
        super(host, port);
    }

    protected NavuCdbOperSubscriber(String host, int port, String name)
            throws IOException, ConfException {
        super(host, port, name);
    }

    protected NavuCdbOperSubscriber(InetSocketAddress addr)
            throws IOException, ConfException {
        super(addr);
    }

    protected NavuCdbOperSubscriber(InetSocketAddress addr, String subName)
            throws IOException, ConfException {
        super(addr, subName);
    }


    public void run(){
        if(log.isDebugEnabled())
            log.debug("("+subName+").run() =>");
        subscriberRun();
        if(log.isDebugEnabled())
            log.debug("("+subName+").run() => ok");
    }

    /**
     * Oper subscriptions are always synced with DONE_OPERATIONAL, even after an exception; the
     * exception only decides whether to shut down.
     */
    protected void sync() {
        try {
            if(log.isInfoEnabled())
                log.info(" sync() =>");
            subscription.sync(CdbSubscriptionSyncType.DONE_OPERATIONAL);
            if(log.isInfoEnabled())
                log.info(" sync() => ok");
            if(caughtException) {
                // The warning is logged even when shutDownOnException is false and the subscriber
                // keeps running.
                log.warn(" Subscriber is shutting down due to"+
                             " unhandled exception!");
                if(this.shutDownOnException){
                    this.subscriberStop();
                    cleanUp();
                    this.executor().shutdownNow();
                }
            }
        }
        catch (Throwable e) {
            log.error("Sync Error",e);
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
        return registerOper(cb,path);
    }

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
    public NavuCdbSubscriber register(NavuCdbDiffIterate cb, ConfPath path,
    		EnumSet<DiffIterateFlags> flags ) throws NavuException {
        return registerOper(cb,path,flags);
    }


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
    public NavuCdbSubscriber register(NavuCdbDiffIterate cb, NavuNode node,
    		EnumSet<DiffIterateFlags> flags ) throws NavuException {
        return registerOper(cb,node,flags);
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
    public NavuCdbSubscriber register(NavuCdbDiffIterate cb, NavuNode node )
            throws NavuException {
        return registerOper(cb,node);
    }


    /**
     * Instantiates a new thread
     *
     * @return boolean <code>true</code> if ok Start
     *         else <code>false</code> if already started
     **/
    public synchronized boolean  subscriberStart() {
        // Passes this object as the Runnable to start the subscriber thread.
        return start(this);
    }


    /**
     * If the callback method throws an exception and this is set
     * for the given subscriber, the subscriber will stop operations.
     *
     * @param shutdownonexc if <code>true</code> | <code>false</code>
     **/
    public void shutDownOnException(boolean  shutdownonexc){
        shutDownOnException = shutdownonexc;
    }

}
