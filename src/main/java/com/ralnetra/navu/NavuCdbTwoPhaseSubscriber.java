package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbSubscriptionSyncType;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateFlags;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Map;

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
            // After an unhandled exception the sync type configured for that case is used instead
            // of the normal prepare handling.
            if (caughtException) {
                subscription.sync(this.syncTypeOnException);
                // An abort from this batch is not sent, and must not be sent at the next sync.
                for (SubscriptionEntry subEntry : this.map.values())
                    subEntry.getDiffHandler().hasAbortedInPrepare = false;
                if (this.shutDownOnException) {
                    log.warn(" Subscriber is shutting down due to unhandled exception!");
                    this.subscriberStop();
                    this.cleanUp();
                    // shutdownNow interrupts running tasks, unlike the plain shutdown used by the
                    // error path below.
                    this.executor().shutdownNow();
                }
            } else {
                // abort the transaction once, with the first entry that aborted in prepare
                boolean sentAbort = false;
                for (Map.Entry<Integer, SubscriptionEntry> entry : this.map
                        .entrySet()) {
                    DiffHandler diffHandler = entry.getValue().getDiffHandler();
                    if (diffHandler.hasAbortedInPrepare) {
                        if (!sentAbort)
                            subscription.abortTransaction(diffHandler.abortedExceptionMsg);
                        // The flag is cleared on every entry, or the abort would be sent again at
                        // the next sync.
                        diffHandler.hasAbortedInPrepare = false;
                        sentAbort = true;
                    }
                }
                // A DONE_PRIORITY sync is sent only when no abort went out, so the two replies
                // never both go for one transaction.
                if (!sentAbort)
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
