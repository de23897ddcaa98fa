/*
 * Turns each change reported by a CDB diff iteration into a call on the registered Navu handler.
 * Both `iterate` overloads (plain and CLI) first fill the shared subscription context with the key
 * path, the old and new values, the operation flag, a root container and the changed `NavuNode`.
 * Then `invokeIterate` calls the handler according to its kind, reads the result flag it left in
 * the context, may queue an `IterationEntry`, and ends any pre-commit session. For deletions seen
 * by config handlers, the node is read over a second `Cdb` socket, which `closeCdbSocket` later
 * releases together with every context that was collected. `addCurrentSubscriptionContext` must be
 * called before any `iterate`, because the context is used without a null check.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbCLIDiffIterate;
import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbDiffIterate;
import com.ralnetra.cdb.CdbExtendedException;
import com.ralnetra.cdb.CdbNotificationType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfCLIToken;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;
import com.ralnetra.conf.SocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements both the plain and the CLI diff-iterate callbacks, so one instance can be passed to
 * either kind of iteration.
 */
class DiffHandler implements CdbDiffIterate,CdbCLIDiffIterate  {
    private static final Logger log = Logger.getLogger(DiffHandler.class);

    protected Cdb cdb;
    protected NavuCdbSubscriptionContextImpl subctx;
    /**
     * Held only as the marker interface; `isOperHandler`, the notification type and `instanceof`
     * checks decide which cast is used at call time.
     */
    private NavuCdbDiffIterate handler;
    protected NavuCdbSubscriptionIterQueue notifQueue;
    protected boolean isOperHandler;
    /**
     * Opened only in `getNavuNode` for deleted data, and ended in `endSession` after each
     * callback.
     */
    protected CdbSession preCommitRunningSession;
    /**
     * Created lazily on the first deletion, then reused by later iterations while its socket stays
     * open.
     */
    protected Cdb cdbReadSock = null;
    /**
     * Collects the context of every node handed out, so that `closeCdbSocket` can remove their CDB
     * sessions in one pass.
     */
    protected Set<NavuContext> navuContexts =  new HashSet<NavuContext>();
    protected ConfTag rootTag;



    /**
     * Copied from the context after a two-phase prepare so the abort state survives past the
     * callback.
     */
    protected boolean hasAbortedInPrepare;
    protected CdbExtendedException abortedExceptionMsg;

    public DiffHandler(Cdb cdb, NavuCdbDiffIterate handler, boolean isOperHandler) {
        this.handler = handler;
        this.cdb = cdb;
        this.isOperHandler = isOperHandler;
    }

    public DiffHandler(Cdb cdb, NavuCdbDiffIterate handler) {
        // Derives the flag from the handler's type: a handler implementing
        // `NavuCdbOperDiffIterate` is treated as operational, any other as config.
        this(cdb, handler, (handler instanceof NavuCdbOperDiffIterate));
    }

    protected void addCurrentSubscriptionContext(NavuCdbSubscriptionContextImpl ctx) {
        subctx = ctx;
    }

    protected void addNotifQueue(NavuCdbSubscriptionIterQueue notifQueue) {
        this.notifQueue = notifQueue;
    }

    /**
     * Requires `subctx` to be set and `kp` to be non-empty, because the last element is read
     * without a check. A failure to build the root is logged and leaves the previous root in the
     * context. The node may end up null.
     */
    protected void populateSubContext(ConfObject[] kp, DiffIterateOperFlag op,
                                      ConfObject oldValue, ConfObject newValue,
                                      ConfObject clistr, ConfCLIToken[] tokens,
                                      Object initstate) {
        if (log.isDebugEnabled())
            log.debug(" populateSubContext =>");
        subctx.setKeyPath(kp);
        subctx.setValue(newValue);
        subctx.setOldValue(oldValue);
        subctx.setOperFlag(op);
        subctx.setCLIStr(clistr);
        subctx.setCLITokens(tokens);

        // The top-level tag is the last element of the key path, and its namespace hash selects
        // the root container.
        rootTag = (ConfTag)kp[kp.length-1];

        NavuContainer rootModuleCont = null;
        try {
            if (log.isTraceEnabled())
                log.trace(" creating root =>");
            // The root is always read through the main `cdb`, even for deletions, where the node
            // itself comes from the pre-commit session.
            rootModuleCont = new NavuContainer(new NavuContext(cdb))
                    .container(rootTag.getNSHash());
            if (log.isTraceEnabled())
                log.trace(" creating root => ok");
            subctx.setRoot(rootModuleCont);
        } catch (NavuException e) {
            log.error("", e);

        }
        NavuNode node = getNavuNode(op, kp);
        subctx.setNode(node);
        if (log.isDebugEnabled())
            log.debug(" populateSubContext => ok");
    }

    /**
     * Plain iterations carry no CLI data, so the CLI string and tokens are stored as null.
     */
    protected void populateSubContext(ConfObject[] kp, DiffIterateOperFlag op,
                                      ConfObject oldValue, ConfObject newValue, Object state) {
        populateSubContext(kp,op,oldValue,newValue,null,null,state);
    }

    public DiffIterateResultFlag iterate(ConfObject[] kp,
                                         DiffIterateOperFlag op,
                                         ConfObject oldValue,
                                         ConfObject newValue,
                                         ConfObject clistr,
                                         ConfCLIToken[] tokens,
                                         Object initstate) {
        if(log.isDebugEnabled())
            log.debug("CALL iterate("+new ConfPath(kp)+","+op+","+
                        oldValue+","+newValue+","+
                        clistr+","+Arrays.toString(tokens)+") -->");
        this.populateSubContext(kp,op,oldValue,newValue,clistr,tokens,initstate);
        if (log.isDebugEnabled())
            log.debug(" call invoker =>");
        // The result is never null here, because `invokeIterate` turns a missing flag into
        // `ITER_CONTINUE`.
        DiffIterateResultFlag resultFlag = invokeIterate(kp);
        if (log.isDebugEnabled()) {
            log.debug(" call invoker => "+resultFlag);
            log.debug("CALL iterate("+new ConfPath(kp)+","+op+","+
                    oldValue+","+newValue+","+
                    clistr+","+Arrays.toString(tokens)+") --> "+resultFlag);
        }
        return resultFlag;

    }

    /**
     * Dispatches to the handler, collects its result flag from the context, and releases any
     * per-callback session before returning.
     */
    protected DiffIterateResultFlag invokeIterate(ConfObject[] kp) {
        if (log.isTraceEnabled())
            log.trace(" #CALL iterate() =>");
        DiffIterateResultFlag retFlag = DiffIterateResultFlag.ITER_CONTINUE;
        if (! isOperHandler) {
            // `prepare` is called only for `SUB_PREPARE` on a two-phase handler. In every other
            // non-operational case the handler must implement `NavuCdbConfigDiffIterate`, or the
            // cast fails.
            if (subctx.getNotifType() == CdbNotificationType.SUB_PREPARE &&
                handler instanceof NavuCdbTwoPhaseDiffIterate) {
                NavuCdbTwoPhaseDiffIterate twoPhaseHandler = (NavuCdbTwoPhaseDiffIterate)handler;
                twoPhaseHandler.prepare(subctx);
                this.hasAbortedInPrepare = subctx.hasAbortedInPrepare();
                this.abortedExceptionMsg = subctx.getAbortedExceptionMsg();
            } else {
                NavuCdbConfigDiffIterate configHandler = (NavuCdbConfigDiffIterate)handler;
                configHandler.iterate(subctx);
            }
        } else {
            NavuCdbOperDiffIterate operHandler = (NavuCdbOperDiffIterate)handler;
            operHandler.iterate(subctx);
        }

        // The handler sets this flag by calling `iterContinue`, `iterRecurse` or `iterStop` on the
        // context, and it stays null if the handler called none of them.
        retFlag = subctx.resultFlag();
        if (notifQueue != null) {
            // The queued entry receives the raw flag, so it can hold null even though the caller
            // gets `ITER_CONTINUE`.
            notifQueue.getQueue().offer(new IterationEntry(new ConfPath(kp),
                    subctx.subScriptionPoint(),
                    subctx.getNotifType(),
                    subctx.getOperFlag(),
                    retFlag));
        }
        // Ends the pre-commit session after each callback, so no session outlives one node, while
        // the socket stays open for reuse.
        endSession();
        if (retFlag == null)
            retFlag = DiffIterateResultFlag.ITER_CONTINUE;
        if (log.isTraceEnabled())
            log.trace(" #CALL iterate() => ok");
        return retFlag;
    }


    public DiffIterateResultFlag iterate(ConfObject[] kp,
                                         DiffIterateOperFlag op,
                                         ConfObject oldValue,
                                         ConfObject newValue,
                                         Object state) {
        // The path is built even when debug logging is off.
        ConfPath keyPath = new ConfPath(kp);
        if (log.isDebugEnabled()) {
            log.debug(" #CALL iterate("+
                    keyPath+","+
                    op+","+
                    oldValue+","+
                    newValue+") -->");
        }
        populateSubContext(kp,op,oldValue,newValue,state);
        if (log.isDebugEnabled())
            log.debug(" invoke iterate =>");
        DiffIterateResultFlag resultFlag = invokeIterate(kp);
        if (log.isDebugEnabled()) {
            log.debug(" invoke iterate => "+resultFlag);
            log.debug(" #CALL iterate("+
                    keyPath+","+
                    op+","+
                    oldValue+","+
                    newValue+") --> "+resultFlag);
        }
        return resultFlag;
    }

    /**
     * Closes the extra read socket if it is still open, then removes the CDB sessions of all
     * collected contexts and forgets them.
     */
    protected void closeCdbSocket() {
        if (log.isDebugEnabled()) {
            log.debug(" closeCdbSocket() =>");
            log.debug("  cdbReadSock =" + cdbReadSock);
        }
        if (cdbReadSock != null) {
            if (log.isDebugEnabled())
                log.debug(" cdbReadSock.isClosed() ="+cdbReadSock.getSocket().isClosed());
            if(!cdbReadSock.getSocket().isClosed()) {
                try {
                    if (log.isDebugEnabled())
                        log.debug("  closing ..");
                    cdbReadSock.getSocket().close();
                } catch (IOException ie) {
                    log.error("could not close socket!", ie);
                }
            }
        }
        for (NavuContext ctx:navuContexts) {
            log.debug("ctx="+ctx+".removeCdbSessions() ");
            ctx.removeCdbSessions();
        }
        navuContexts.clear();
        if (log.isDebugEnabled())
            log.debug(" closeCdbSocket() => ok");
    }

    protected void endSession() {
        if (log.isDebugEnabled())
            log.debug(" endSession() =>");
        // Acts only when both the read socket and a pre-commit session exist, which is only after
        // a deletion has been handled.
        if(cdbReadSock!= null && preCommitRunningSession != null) {
            try {
                if (log.isDebugEnabled())
                    log.debug(" closing session "+preCommitRunningSession);
                preCommitRunningSession.endSession();
            } catch (ConfException e) {
                log.warn("", e);
                try {
                    if (log.isDebugEnabled())
                        log.debug(" closing socket ="+cdbReadSock.getSocket());
                    // On a failed `endSession` the socket is closed, and the `isClosed` check in
                    // `getNavuNode` then opens a fresh one on the next deletion.
                    cdbReadSock.getSocket().close();
                } catch (IOException ie) {
                    log.error("could not close socket!", ie);
                }
            } catch (IOException e) {
                try {
                    log.warn(" closing socket ="+cdbReadSock.getSocket());
                    cdbReadSock.getSocket().close();
                } catch (IOException ie) {
                    log.error("could not close socket!", ie);
                }
            }
        }
        if (log.isDebugEnabled())
            log.debug(" endSession() => ok");
    }

    /**
     * Resolves the key path to a node and stamps the operation flag on it. It returns null on any
     * `ConfException` or `IOException`.
     */
    protected NavuNode getNavuNode(DiffIterateOperFlag op, ConfObject[] kp) {
        if (log.isDebugEnabled())
            log.debug(" getNavuNode() =>");
        NavuNode node = null;
        NavuContext navuCtx = new NavuContext(cdb);
        try {
            // Only deletions need the pre-commit view. Other operations are read through a context
            // on the main `cdb`.
            if (op == DiffIterateOperFlag.MOP_DELETED) {
                if (isOperHandler)
                    // oper handlers get no node for deleted data
                    return null;
                // Opens a new socket when none exists or the last one was closed, for example
                // after `endSession` failed.
                if (cdbReadSock == null || cdbReadSock.getSocket().isClosed()) {
                    try {
                        // Connects to the same address and port as the subscriber's own socket,
                        // with `TCP_NODELAY` enabled.
                        Socket s = SocketFactory.getSocket(this,
                                cdb.getSocketChannel().socket().getInetAddress(),
                                cdb.getSocketChannel().socket().getPort());
                        s.setTcpNoDelay(true);
                        // The name combines the subscriber name and the subscription point, so
                        // name `sub` with point 7 gives `sub(7)-Temp`.
                        cdbReadSock = new Cdb(
                                cdb.getName()+"("+subctx.subScriptionPoint()+")-Temp", s);
                    } catch (IOException e) {
                        log.error("", e);
                        return null;
                    } catch (ConfException e) {
                        log.error("", e);
                        return null;
                    }
                }
                // A new session is started for every deleted node and is ended again by
                // `endSession` after the callback.
                preCommitRunningSession = cdbReadSock.startSession(CdbDBType.CDB_PRE_COMMIT_RUNNING);
                navuCtx = new NavuContext(preCommitRunningSession);
            }
            node = KeyPath2NavuNode.getNode(kp,navuCtx);
            NavuNodeInfo info = node.getInfo();
            //Set the change flags in the node to pick up easier for the user.
            if (info.isLeaf())
                ((NavuLeaf)node).change = op;
            else if (info.isListEntry())
                ((NavuListEntry)node).change = op;
            else if (info.isList())
                ((NavuListEntry)node).change = op;
            else if (info.isContainer())
                ((NavuContainer)node).change = op;
        } catch (ConfException e) {
            log.error("", e);
            return null;
        } catch (IOException e) {
            log.error("", e);
            return null;
        }
        // Reached only when a node was built, so contexts from the failing branches are never
        // collected for cleanup.
        navuContexts.add(navuCtx);
        if (log.isDebugEnabled())
            log.debug(" getNavuNode() => ok");
        return node;
    }
}
