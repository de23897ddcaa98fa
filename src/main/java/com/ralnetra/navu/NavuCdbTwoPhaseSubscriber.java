package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbExtendedException;
import com.ralnetra.cdb.CdbSubscriptionSyncType;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateFlags;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import org.apache.log4j.Logger;

/**
 * Implements {@link NavuCdbSubscriber} - two-phase style.
 *
 */
public class NavuCdbTwoPhaseSubscriber extends NavuCdbConfigSubscriber
        implements NavuCdbSubscriber, Runnable {

    private static Logger log = Logger
            .getLogger(NavuCdbTwoPhaseSubscriber.class);

    /**
     * Constructor for the two-phased CDB based configuration subscriber.
     *
     * @param cdb
     *            an already ready and connected CDB socket.
     * @throws ConfException
     *             if any error from confd
     * @throws IOException
     *             if any socket error
     */
    protected NavuCdbTwoPhaseSubscriber(Cdb cdb)
            throws IOException, ConfException {
        super(cdb);
    }

    /**
     * Constructor for the two-phased CDB based configuration subscriber.
     *
     * @param host
     *            host to connect to
     * @param port
     *            port to connect to
     * @throws ConfException
     *             if any error from ConfD
     * @throws IOException
     *             if any socket error
     */
    protected NavuCdbTwoPhaseSubscriber(String host, int port)
            throws IOException, ConfException {
        super(host, port);
    }

    /**
     * Constructor for the two-phased CDB based configuration subscriber.
     *
     * @param host
     *            host to connect to
     * @param port
     *            port to connect to
     * @param name
     *            a name for the subscriber
     * @throws ConfException
     *             if any error from ConfD
     * @throws IOException
     *             if any socket error
     */
    protected NavuCdbTwoPhaseSubscriber(String host, int port, String name)
            throws IOException, ConfException {
        super(host, port, name);
    }

    /**
     * Constructor for the two-phased CDB based configuration subscriber.
     *
     * @param addr
     *            address to connect to
     * @throws ConfException
     *             if any error from ConfD
     * @throws IOException
     *             if any socket error
     */
    protected NavuCdbTwoPhaseSubscriber(InetSocketAddress addr)
            throws IOException, ConfException {
        super(addr);
    }

    /**
     * Every register form of this subscriber ends here, so it takes two-phase handlers only.
     */
    @Override
    protected NavuCdbSubscriber registerConfig(NavuCdbDiffIterate cb, ConfPath path,
            EnumSet<DiffIterateFlags> flags) throws NavuException {
        return register2Phase(cb, path, flags);
    }

    @Override
    protected void sync() {
        try {

            if (log.isInfoEnabled()) {
                log.info(" sync() =>");
            }
            // The first abort from prepare in this batch, if any. Every entry's flag is cleared
            // here, so no abort is sent again at a later sync.
            CdbExtendedException abort = null;
            for (SubscriptionEntry subEntry : this.map.values()) {
                DiffHandler diffHandler = subEntry.getDiffHandler();
                if (diffHandler.hasAbortedInPrepare && abort == null)
                    abort = diffHandler.abortedExceptionMsg;
                diffHandler.hasAbortedInPrepare = false;
            }
            // After an unhandled exception the sync type configured for that case is used instead
            // of the normal prepare handling, and no abort is sent.
            if (caughtException) {
                subscription.sync(this.syncTypeOnException);
                if (this.shutDownOnException) {
                    log.warn(" Subscriber is shutting down due to unhandled exception!");
                    this.subscriberStop();
                    this.cleanUp();
                    // shutdownNow interrupts running tasks, unlike the plain shutdown used by the
                    // error path below.
                    this.executor().shutdownNow();
                }
            } else if (abort != null) {
                // abort the transaction once, with the first entry that aborted in prepare
                subscription.abortTransaction(abort);
            } else {
                // A DONE_PRIORITY sync is sent only when no abort went out, so the two replies
                // never both go for one transaction.
                subscription.sync(
                        CdbSubscriptionSyncType.DONE_PRIORITY);
            }
            if (log.isInfoEnabled()) {
                log.info(" sync() => ok");
            }
        } catch (Throwable ee) {
            log.error("Sync Error ", ee);
            log.warn(" Subscriber will stop!");
            this.subscriberStop();
            this.cleanUp();
            this.executor().shutdown();
        }
    }

}
