/*
 * Base for CDB subscribers that register schema paths with diff-iterate callbacks, subscribe them
 * over a socket connection to CDB and run a read loop on a single daemon thread. Registration only
 * records SubscriptionEntry objects, after checking that the path's schema node is operational or
 * configuration data as required. subscriberRun later subscribes each entry, keeps a
 * point-to-entry map and selects on the channel, handing each batch of points to processPoints and
 * then to the subclass's sync(). start() checks or rebuilds the connection and submits the given
 * run method to the executor, while subscriberStop() sets a flag and wakes the selector. The lock
 * and its conditions coordinate the started, running and stopped flags, so awaitRunning() and
 * awaitStopped() can block until the loop has subscribed or has shut down.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbNotificationType;
import com.ralnetra.cdb.CdbSubscription;
import com.ralnetra.cdb.CdbSubscriptionFlagType;
import com.ralnetra.cdb.CdbSubscriptionType;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.maapi.MaapiSchemas.CSNode;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Subscriber base class and helper methods
 */
public abstract class NavuCdbSubscribers
	    implements
    	        NavuCdbSubscriber {

    private static Logger log = Logger.getLogger(NavuCdbSubscribers.class);

    protected Cdb cdb;
    /**
     * Kept so checkSocketConnection can open a fresh connection to the same address after the old
     * one is closed.
     */
    protected InetSocketAddress addr;

    /**
     * Replaced together with cdb whenever the connection is rebuilt; subscriberRun subscribes
     * every entry on whichever subscription is current.
     */
    protected CdbSubscription subscription;

    /**
     * Used both as the Cdb session name and as the subscriber thread's name.
     */
    protected String subName;

    /**
     * Selector the read loop blocks on, separate from the Cdb's own selector; cleanUp closes both,
     * and setup() replaces this one on each connection.
     */
    protected Selector selector;

    /**
     * Created on demand by getIterationQueue(); while it is null, processPoints attaches no queue
     * to entries.
     */
    protected NavuCdbSubscriptionIterQueue notifQueue = null;

    /**
     * One daemon thread runs the read loop, so it does not keep the JVM alive; the thread is made
     * at the first submit, after the constructor has set subName, and takes that name.
     */
    protected ExecutorService executor = Executors
	        .newSingleThreadExecutor(new ThreadFactory() {

		        @Override
		        public Thread newThread(Runnable r) {
			        Thread t = new Thread(r);
			        t.setDaemon(true);
			        t.setName(subName);
			        return t;
		        }
	        });

    /**
     * stopRequested ends the read loop after its current pass; started holds from start() until
     * stopped(), and running and stopped are changed under the lock by subscriberRun and
     * stopped(). Initially nothing is started and the subscriber counts as stopped.
     */
    protected volatile boolean stopRequested = false;
    protected volatile boolean startRequested = false;
    protected volatile boolean stopped = true;
    protected volatile boolean running = false;
    protected volatile boolean started = false;
    /**
     * Cleared at the start of each batch and set by processPoints when a callback or iteration
     * throws, so sync() sees the outcome of the batch just processed.
     */
    protected boolean caughtException = false;
    static int numsubscribers = 0;

    /**
     * Guards the flag changes in subscriberRun and stopped(); the conditions below are awaited or
     * signalled only while it is held.
     */
    protected Lock lock = new ReentrantLock();

    /**
     * Awaited by awaitRunning(); signalled once subscriptions are done and again from stopped(),
     * so waiters also wake when a start fails.
     */
    protected Condition cvNotStarted = lock.newCondition();

    /**
     * Awaited by awaitStopped() and signalled both when the loop begins and when it ends.
     */
    protected Condition cvNotStopped = lock.newCondition();
    protected Condition cvNotRunning = lock.newCondition();

    /**
     * Maps the point returned by subscribe() to its entry; filled in subscriberRun and read by
     * processPoints for each point a read reports.
     */
    protected HashMap<Integer, SubscriptionEntry> map = new HashMap<Integer, SubscriptionEntry>();
    /**
     * Registrations in call order; they outlive a reconnect and are subscribed afresh on every
     * run.
     */
    protected List<SubscriptionEntry> subEntries = new ArrayList<SubscriptionEntry>();
    protected NavuCdbStoppedHandler registeredStoppedHandler;

    /**
     * Finds the schema node for a registered path, or returns null when none is found or the key
     * path cannot be read, as the ConfException is only logged. The last key path element is taken
     * as the root tag and the first as the target, skipping one leading key: when the first
     * element is a list key, the element after it is the target. The lookup tries the root tag's
     * namespace URI first and falls back to the target's.
     */
    protected CSNode getCSNode(ConfPath path) {
	    CSNode csNode = null;
	    try {
		    ConfObject[] keypath = path.getKP();
		    ConfObject point = keypath[0];

		    if (point instanceof ConfKey) {
			    point = keypath[1];
		    }
		    ConfTag targetTag = (ConfTag) point;
		    ConfTag rootTag = (ConfTag) keypath[keypath.length - 1];
		    MaapiSchemas schemas = Maapi.getSchemas();
		    csNode = schemas.findCSNode(rootTag.getURI(), path.toString());
		    if (csNode == null)
			        csNode = schemas
			                .findCSNode(targetTag.getURI(), path.toString());
	    } catch (ConfException e) {
		    log.error(e.toString());
	    }
	    return csNode;
    }

    /**
     * Constructs the {@link NavuCdbSubscriptionIterQueue} on the first call
     * and returns it.
     * 
     * @return {@link NavuCdbSubscriptionIterQueue}
     */
    @Override
    public NavuCdbSubscriptionIterQueue getIterationQueue() {
	    if (notifQueue == null) {
		    BlockingQueue<IterationEntry> q = new LinkedBlockingQueue<IterationEntry>();
		    notifQueue = new NavuCdbSubscriptionIterQueue(q);
	    }
	    return notifQueue;
    }

    /**
     * Common internal use registration adding a subscription entry with the
     * namespace hash of the schema node; the entry is subscribed in the Cdb
     * subscription when the subscriber runs.
     */
    protected NavuCdbSubscriber register(NavuCdbOperDiffIterate cb, CSNode csNode,
	        ConfPath path, EnumSet<DiffIterateFlags> flags)
	        throws NavuException {
    	// The boolean argument marks the entry as operational; getNSHash() is called here, so
    	// csNode must be non-null, which registerOper ensures before calling.
    	subEntries.add(new SubscriptionEntry(cdb, path, cb, csNode.getNSHash(), true,
    			1, flags));
	    return this;
    }

    /**
     * Registers an operational path: its schema node must exist and be operational, and the
     * callback must be an operational diff-iterate callback; otherwise NavuException is raised and
     * no entry is recorded.
     */
    protected NavuCdbSubscriber registerOper(NavuCdbDiffIterate cb,
	        ConfPath path, EnumSet<DiffIterateFlags> flags) throws NavuException {
	    CSNode csNode = getCSNode(path);
	    // getCSNode() can return null; isCdbOperPath refuses it here and in registerConfig and
	    // register2Phase.
	    if (!isCdbOperPath(csNode))
		        throw new NavuException("Registered path " + path.toString()
		                + " is not CDB operational");

	    // The type check follows the path checks, so a bad path is reported before a wrong
	    // callback type.
	    if (cb instanceof NavuCdbOperDiffIterate) {
		    register((NavuCdbOperDiffIterate) cb, csNode, path, flags);
		    return this;
	    } else {
		    throw new NavuException("NavuCdbOperSubscriber Callback needs"
		            + " to be of type \""
		            + NavuCdbOperDiffIterate.class.toString() + "\"");
	    }
    }

    protected NavuCdbSubscriber registerOper(NavuCdbDiffIterate cb,
	        ConfPath path) throws NavuException {
	    // Null flags are passed on unchanged to the SubscriptionEntry.
	    return registerOper(cb, path, null);
    }

    protected NavuCdbSubscriber registerOper(NavuCdbDiffIterate cb, NavuNode node)
	        throws NavuException {
	    try {
		    // Building the ConfPath from the node's key path can throw ConfException, which is
		    // rethrown as NavuException naming the node.
		    return registerOper(cb, new ConfPath(node.getKeyPath()));
	    } catch (ConfException e) {
		    throw new NavuException("Point " + node + " could not be registered",
		            e);
	    }
    }

    protected NavuCdbSubscriber registerOper(NavuCdbDiffIterate cb, NavuNode node,
	        EnumSet<DiffIterateFlags> flags) throws NavuException {
	    try {
		    return registerOper(cb, new ConfPath(node.getKeyPath()), flags);
	    } catch (ConfException e) {
		    throw new NavuException("Point " + node + " could not be registered",
		            e);
	    }
    }

    /**
     * A null node, as getCSNode returns for an unknown path, raises an exception instead of
     * yielding false, so registerConfig and register2Phase cannot take it for configuration data.
     */
    protected boolean isCdbOperPath(CSNode csNode) throws NavuException {
	    if (csNode == null)
		    throw new NavuException("Registered path is not in the data model");
	    return new NavuNodeInfo(csNode).isOper();
    }

    protected NavuCdbSubscriber register(NavuCdbConfigDiffIterate cb, CSNode csNode,
	        ConfPath path, EnumSet<DiffIterateFlags> flags)
	        throws NavuException {
    	// Marked non-operational; the two-phase register passes the same arguments, so the two
    	// differ only in the callback type stored.
    	subEntries.add(new SubscriptionEntry(cdb, path, cb, csNode.getNSHash(),
    			false, 1, flags));
	    return this;
    }

    /**
     * An operational path is refused; any other path found in the schema counts as configuration
     * data.
     */
    protected NavuCdbSubscriber registerConfig(NavuCdbDiffIterate cb,
	        ConfPath path, EnumSet<DiffIterateFlags> flags) throws NavuException {
	    CSNode csNode = getCSNode(path);

	    if (isCdbOperPath(csNode)) {
		    throw new NavuException("Registered path " + path.toString()
		            + " is not Configuration Data path");
	    }
	    if (cb instanceof NavuCdbConfigDiffIterate) {
		    register((NavuCdbConfigDiffIterate) cb, csNode, path, flags);
		    return this;
	    } else
		    throw new NavuException("Subscriber Callback"
		            + " needs to be of type \""
		            + NavuCdbConfigDiffIterate.class.toString() + "\"");
    }

    protected NavuCdbSubscriber registerConfig(NavuCdbDiffIterate cb,
	        ConfPath path) throws NavuException {
	    return registerConfig(cb, path, null);
    }

    protected NavuCdbSubscriber registerConfig(NavuCdbDiffIterate cb, NavuNode node)
	        throws NavuException {
	    try {
		    return registerConfig(cb, new ConfPath(node.getKeyPath()));
	    } catch (ConfException e) {
		    throw new NavuException("Point " + node + " could not be registered",
		            e);
	    }
    }

    protected NavuCdbSubscriber registerConfig(NavuCdbDiffIterate cb, NavuNode node,
	        EnumSet<DiffIterateFlags> flags) throws NavuException {
	    try {
		    return registerConfig(cb, new ConfPath(node.getKeyPath()), flags);
	    } catch (ConfException e) {
		    throw new NavuException("Point " + node + " could not be registered",
		            e);
	    }
    }

    protected NavuCdbSubscriber register(NavuCdbTwoPhaseDiffIterate cb, CSNode csNode,
	        ConfPath path, EnumSet<DiffIterateFlags> flags)
	        throws NavuException {
    	subEntries.add(new SubscriptionEntry(cdb, path, cb, csNode.getNSHash(), false,
    			1, flags));
	    return this;
    }

    /**
     * Accepts the same paths as registerConfig but needs a two-phase callback; subscriberRun later
     * picks the two-phase subscription type for such an entry.
     */
    protected NavuCdbSubscriber register2Phase(NavuCdbDiffIterate cb,
	        ConfPath path, EnumSet<DiffIterateFlags> flags) throws NavuException {
	    CSNode csNode = getCSNode(path);
	    if (isCdbOperPath(csNode)) {
		    throw new NavuException("Registered path " + path.toString()
		            + " is not Configuration Data path");
	    }
	    if (cb instanceof NavuCdbTwoPhaseDiffIterate) {
		    register((NavuCdbTwoPhaseDiffIterate) cb, csNode, path, flags);
		    return this;
	    } else
		    throw new NavuException("Subscriber Callback"
		            + " needs to be of type \""
		            + NavuCdbTwoPhaseDiffIterate.class.toString() + "\"");
    }

    protected NavuCdbSubscriber register2Phase(NavuCdbDiffIterate cb,
	        ConfPath path) throws NavuException {
	    return register2Phase(cb, path, null);
    }

    protected NavuCdbSubscriber register2Phase(NavuCdbDiffIterate cb, NavuNode node)
	        throws NavuException {
	    try {
		    return register2Phase(cb, new ConfPath(node.getKeyPath()));
	    } catch (ConfException e) {
		    throw new NavuException("Point " + node + " could not be registered",
		            e);
	    }
    }

    protected NavuCdbSubscriber register2Phase(NavuCdbDiffIterate cb, NavuNode node,
	        EnumSet<DiffIterateFlags> flags) throws NavuException {
	    try {
		    return register2Phase(cb, new ConfPath(node.getKeyPath()), flags);
	    } catch (ConfException e) {
		    throw new NavuException("Point " + node + " could not be registered",
		            e);
	    }
    }

    protected NavuCdbSubscribers(String host, int port) throws IOException,
	        ConfException {
	    this(new InetSocketAddress(host, port));
    }

    protected NavuCdbSubscribers(String host, int port, String name) throws IOException,
	        ConfException {
	    this(new InetSocketAddress(host, port), name);
    }

    protected NavuCdbSubscribers(InetSocketAddress addr) throws IOException,
	        ConfException {
	    this(addr, null);
    }

    /**
     * Connects in blocking mode so the constructor fails at once when CDB is unreachable, then
     * switches to non-blocking, which a channel needs before subscriberRun can register it with a
     * selector.
     */
    protected NavuCdbSubscribers(InetSocketAddress addr, String name)
	        throws IOException, ConfException {

	    SocketChannel socketChannel = SocketChannel.open();
	    socketChannel.connect(addr);
	    socketChannel.configureBlocking(false);

	    // Without a name, the runtime class's simple name plus this object's toString() is used,
	    // so each subclass gets its own prefix.
	    if (name == null)
		    name = getClass().getSimpleName() + "-" + this;

	    this.addr = addr;
	    subName = name;

	    cdb = new Cdb(name, socketChannel);
	    subscription = cdb.newSubscription();

	    // setup() opens the loop's selector; checkSocketConnection calls it again after
	    // reconnecting.
	    setup();
    }

    /**
     * Only the address and name of the given Cdb are used; a new connection is opened and the
     * given Cdb is not kept.
     */
    protected NavuCdbSubscribers(Cdb cdb) throws IOException, ConfException {
	    this(new InetSocketAddress(cdb.getSocket().getInetAddress(),
	            cdb.getSocket().getPort()), cdb.getName());
    }

    /**
     * Called by start() before each run. When an earlier cleanUp has closed the socket or the
     * Cdb's selector, it opens a new connection and replaces cdb, subscription and selector; the
     * entries in subEntries stay and are subscribed again by the next run. Otherwise it only logs
     * the current state.
     */
    protected void checkSocketConnection() throws IOException, ConfException {
	    log.debug("Check SocketConnection =>");
	    if (cdb.getSocketChannel().socket().isClosed()
		            || !cdb.getSelector().isOpen()) {
		    log.debug("Check SocketConnection => CLOSED");
		    SocketChannel socketChannel = SocketChannel.open();
		    socketChannel.connect(addr);
		    socketChannel.configureBlocking(false);
		    cdb = new Cdb(subName, socketChannel);
		    subscription = cdb.newSubscription();
		    setup();
	    } else {
		    log.debug("Sock=" + cdb.getSocketChannel());
		    Selector sel = cdb.getSelector();
		    log.debug("(" + sel + ").isOpen()=" + sel.isOpen());
		    log.debug("Check SocketConnection => OPEN");
	    }
	    log.debug("Check SocketConnection => ok");
    }

    protected void setup() throws IOException {
	    selector = Selector.open();
    }

    /**
     * Closes the loop's selector, the socket channel and the Cdb's internal selector, each in its
     * own try, so a failure on one still lets the others close. Afterwards checkSocketConnection
     * sees the closed socket and reconnects on the next start().
     */
    protected void cleanUp() {
	    String sz = "(" + subName + ")";
	    log.debug(sz + ".Closing open resources =>");
	    try {
		    if (selector.isOpen()) {
			    log.debug(sz + ".closing selector [" + selector + "]");
			    log.debug(selector.keys());
			    selector.close();
		    } else
			    log.debug(selector + " is closed!");
	    } catch (Throwable e) {
		    log.debug(sz + ".Closing (external) selector throw ed exception :",
		            e);
	    }

	    try {
		    if (cdb.getSocketChannel().isOpen()) {
			    log.debug(sz + ".closing channel [" + cdb.getSocketChannel()
			            + "] on" + cdb);
			    cdb.getSocketChannel().close();
		    } else
			    log.debug(cdb.getSocketChannel() + " is closed! on " + cdb);
	    } catch (Throwable e) {
		    log.error("Closing socket channel throw ed exception :", e);
	    }
	    try {
		    if (cdb.getSelector().isOpen()) {
			    log.debug(sz + ".closing selector [(internal)"
			            + cdb.getSelector() + "] @" + cdb);
			    cdb.getSelector().close();
		    }
	    } catch (Throwable e) {
		    log.error("Closing (internal) selector throw ed exception :", e);
	    }
	    log.debug(sz + ".Closing open resources => ok");
    }

    @Override
    public synchronized boolean subscriberStop() {
	    log.debug("(" + subName + ").subScriberStop() =>");
	    if (!running) {
		    log.debug("(" + subName + ").subScriberStop() => NOT RUNNING");
		    return false;
	    }
	    try {
		    awaitRunning();
	    } catch (InterruptedException e) {
		    log.error("Interrupted while waiting for Subscriber to finish!", e);
		    return false;
	    }
	    stopRequested = true;
	    selector.wakeup();

	    log.debug("(" + subName + ").subScriberStop() => ok");
	    return true;
    }

    /**
     * Resets every state flag under the lock, including started, so start() may be called again
     * afterwards, and wakes awaitRunning() when the start failed.
     */
    protected void stopped() {
	    log.trace("(" + subName + ").stopped() =>");
	    log.trace(" try to get the lock ");
	    lock.lock();
	    log.trace(" got the lock=" + lock + ",running=" + running + ",stopped="
		            + stopped + ",started=" + started);
	    running = false;
	    stopped = true;
	    started = false;
	    // Clearing stopRequested keeps a later run from leaving its loop after its first pass.
	    stopRequested = false;
	    log.trace(" unlock=" + lock + ",running=" + running + ",stopped="
		            + stopped + ",started=" + started);

	    cvNotStopped.signalAll();
	    cvNotStarted.signalAll();

	    lock.unlock();

	    log.trace("(" + subName + ").stopped() => ok");
    }

    /**
     * Body of the subscriber thread, in two phases. Holding the lock, it subscribes every entry
     * and calls subscribeDone(); it then registers the channel for reads, marks itself running,
     * signals waiters, releases the lock and loops on select() until stopRequested. After a
     * subscription failure, and after the loop ends or a caught I/O or ConfException error, it
     * closes resources, runs the stopped handler and calls stopped(), in that order.
     */
    protected void subscriberRun() {
	    log.debug("(" + subName + ").subscriberRun () =>");

	    try {
		    lock.lock();
		    log.debug(" lock =(" + lock + " running=" + running + ", stopped="
				            + stopped + ", started=" + started + ")");
		    log.debug(" registering callbacks to cdb =>");
		    for (SubscriptionEntry subEntry : this.subEntries) {
			    int point = 0;
			    // The entry kind picks the subscription type: operational entries get
			    // SUB_OPERATIONAL, two-phase configuration entries SUB_RUNNING_TWOPHASE, other
			    // configuration entries SUB_RUNNING; the returned point is stored on the entry and
			    // keyed in map.
			    if (subEntry.isOperEntry()) {
				    point = subscription.subscribe(
				            CdbSubscriptionType.SUB_OPERATIONAL, 1,
				            subEntry.getHash(), subEntry.keypath().toString());
			    } else if (subEntry.isConfigEntry()) {
				    if (subEntry.is2PhaseEntry()) {
					    point = subscription.subscribe(
					            CdbSubscriptionType.SUB_RUNNING_TWOPHASE,
					            1, subEntry.getHash(), subEntry.keypath().toString());
				    } else {
					    point = subscription.subscribe(
					            CdbSubscriptionType.SUB_RUNNING, 1,
					            subEntry.getHash(), subEntry.keypath().toString());
				    }

			    }
			    subEntry.setPoint(point);
			    map.put(point, subEntry);
			    log.debug(" #subEntry =(" + subEntry + ",CLI=" + subEntry.wantCLIStr()
					            + ",2phase=" + subEntry.is2PhaseEntry() + ") => "
					            + point);
		    }
		    subscription.subscribeDone();
		    log.debug(" registering callbacks to cdb => ok");

		    log.trace(" #cvNotStarted.signalAll() =>");

		    // Signalled while the lock is held and before running is set; awaitRunning() waiters
		    // wake only after the unlock further down, by which time running is true, so they
		    // leave their wait loop.
		    cvNotStarted.signalAll();

		    log.trace(" #cvNotStarted.signalAll() => ok");
	    }

	    catch (Throwable ee) {
		    // The lock is released here because the normal unlock below is never reached, and
		    // stopped() resets started so awaitRunning() waiters wake without the loop ever
		    // running.
		    log.fatal("Could not subscribe done", ee);
		    cleanUp();
		    lock.unlock();
		    runRegisteredStoppHandler();
		    stopped();
		    return;
	    }

	    try {
		    // Registration relies on the non-blocking mode set when the channel was opened.
		    cdb.getSocketChannel().register(selector,
		            SelectionKey.OP_READ);

		    // Set while the lock is still held, so a thread woken from either condition sees the
		    // flags already updated.
		    running = true;
		    stopped = false;

		    log.trace(" #cvNotStopped.signalAll() =>");
		    cvNotStopped.signalAll();
		    log.trace(" #cvNotStopped.signalAll() => ok");

		    log.trace("#cvNotRunning.signalAll() =>");
		    cvNotRunning.signalAll();
		    log.trace(" #cvNotRunning.signalAll() => ok");

		    log.debug(" unlock =(" + lock + " running=" + running + ", stopped="
				            + stopped + ", started=" + started + ")");
		    lock.unlock();
		    log.debug(" unlock =(" + lock + " running=" + running + ", stopped="
				            + stopped + ", started=" + started + ") => ok");
		    do {
			    log.debug("CdbSocket read =>");

			    // Blocks until the channel is readable or subscriberStop() calls wakeup(); after a
			    // wakeup the selected set can be empty, and the loop then ends if stopRequested is
			    // set.
			    selector.select();

			    log.debug("<= CdbSocket I/O Ready");

			    // An interrupt also ends the loop once this pass is done.
			    if (Thread.currentThread().isInterrupted()) {
				    log.info(" Subscriber Thread:"
				            + Thread.currentThread().getName()
				            + " got interrupted!");
				    stopRequested = true;
			    }

			    final Iterator<SelectionKey> selectedKeys = selector
			            .selectedKeys().iterator();
			    if (!selectedKeys.hasNext()) {
				    log.debug("I/O Ready =>");
			    }
			    while (selectedKeys.hasNext()) {
				    final SelectionKey key = selectedKeys.next();
				    // Removed so a key is reported again only on new readiness, since the selector
				    // never clears its selected set itself.
				    selectedKeys.remove();
				    if (!key.isValid()) {
					    log.info(" invalid I/O ");
					    continue;
				    }
				    if (key.isReadable()) {
					    // read() returns the points with pending changes; each is handled, then
					    // sync() runs once for the whole read, even when processPoints caught an
					    // exception.
					    int[] points = subscription.read();
					    log.debug("<= GOT " + Arrays.toString(points));

					    processPoints(points);
					    sync();
				    }
			    }
			    if (stopRequested) {
				    log.debug(subName + " GOT STOP SIGNAL !");
			    }
		    } while (!stopRequested);
	    }
	    catch (ClosedChannelException e) {
		    // ClosedChannelException is caught ahead of IOException, its superclass; it is logged
		    // as a warning with the stack trace at debug level, and the subscriber then stops as
		    // on any other exit.
		    log.warn(" interrupted ="
			            + Thread.currentThread().isInterrupted());
		    StringBuffer buf = new StringBuffer();
		    buf.append(" === Thread " + Thread.currentThread().getName()
			            + " got interrupted! === \n");
		    buf.append(" ==   Subscriber will stop == \n");
		    buf.append(" ==  STACK TRACE is printed as DEBUG  == \n");

		    log.warn(buf.toString());

		    StringBuffer buf2 = new StringBuffer();
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    PrintStream ps = new PrintStream(bout);
		    e.printStackTrace(ps);
		    buf2.append(bout.toString());
		    log.debug(buf2.toString());
	    } catch (IOException e) {
            log.error("I/O Error ", e);
	    } catch (ConfException e) {

		    // An EOFException cause means the subscription socket reached end of stream; it gets a
		    // warning and a debug stack trace, while other ConfExceptions are logged as errors.
		    Throwable t = e.getCause();
		    if (t instanceof EOFException) {
			    log.warn(t);
			    StringBuffer buf = new StringBuffer();
			    buf.append("\n == GOT EOF from a Subscription Socket  == ");
			    buf.append("\n == Stopping subscriber  == ");
			    buf.append("\n == STACK TRACE is printed as DEBUG  == \n");
			    ByteArrayOutputStream bout = new ByteArrayOutputStream();
			    PrintStream ps = new PrintStream(bout);
			    t.printStackTrace(ps);
			    buf.append(bout.toString());
			    buf.append("\n ==  STACK TRACE END ======= == =====  == ");
			    log.debug(buf.toString());
		    } else
			    log.error("", e);
	    }

	    // Reached after the loop ends or after any of the exceptions caught above.
	    cleanUp();

	    runRegisteredStoppHandler();

	    stopped();

	    log.debug("(" + subName + ").subscriberRun () => ok");
	    log.debug("\n == Subscriber " + subName + "  Stopped!! == ");

    } // subscriberRun

    /**
     * Handles all points from one read. An exception for one point aborts the points after it in
     * the same batch and sets caughtException for this batch's sync; it is never rethrown.
     */
    protected void processPoints(int[] points) {
	    log.debug("PROCESSING ( " + Arrays.toString(points) + " ) -->");
	    caughtException = false;
	    // Set by any operational entry in the batch and never cleared within it. For points [3, 5]
	    // where 3 is configuration and 5 operational it ends true and no session is stopped; for
	    // [3] alone it stays false and the last context's root session is stopped.
	    boolean retainCdbSession = false;


        // Holds only the context of the most recent point, which is the one the finally block can
        // stop.
        NavuCdbSubscriptionContextImpl ctx = null;
        try {

	    for (int point : points) {
		    log.debug("PROCESS ( " + point + " ) -->");
		    SubscriptionEntry entry = map.get(point);

            // Notification type and flags are read from the subscription for each point and
            // wrapped, with the entry's point, in a fresh context that is attached to the entry
            // before iteration.
            final CdbNotificationType notifType = subscription.getLatestNotificationType();
            final EnumSet<CdbSubscriptionFlagType> subFlags = subscription.getFlags();

            ctx = new NavuCdbSubscriptionContextImpl(notifType, subFlags, entry.point());

            entry.addCurrentSubscriptionContext(ctx);
            
    		    log.debug(" notifQueue =" + notifQueue);

    		    // Once created, the shared iteration queue is attached to every entry processed.
    		    if (notifQueue != null) {
    			    entry.addNotifQueue(notifQueue);
    		    }

	        final DiffHandler iter = entry.getDiffHandler();
    	        log.debug(" iter=" + iter);

            // Pre- and post-iterate hooks wrap the diff iteration of each point; only callbacks of
            // the extended interfaces receive them.
            callPreIterate(entry.getDiffIterateCb());


    		    if (entry.isConfigEntry()) {

                    log.debug(" CDB-CONFIG process ( " + point + " ) =>");

    			    if (iter != null) {

    				    // wantCLIStr() picks the CLI-string variant of the iteration; both
    				    // variants use the entry's DiffHandler and flags.
    				    if (entry.wantCLIStr()) {
    					    log.info(" with-cli-str process ( "
    					            + point + " )  =>");
    					    this.subscription.CLIdiffIterate(point,
    					            iter, entry.getDiffIterateFlags(),
    					            null);
    					    log.debug(" with-cli-str process ( "
    					            + point + " ) with cli-str => ok");
    				    } else {
    				        log.debug(" plain process ( "
        					            + point + " ) =>");
    					    this.subscription.diffIterate(point,
    					            iter, entry.getDiffIterateFlags(),
    					            null);
    					    log.debug(" plain process ( "
        					            + point + " ) => ok");
    				    }
    			    }
    			    log.debug(" CDB-CONFIG process ( " + point + " ) => OK");
    		    } else if (entry.isOperEntry()) {
                    log.debug(" CDB-OPER process ( " + point + " ) -->");

    			    if (iter != null) {
    				    if (entry.wantCLIStr()) {
    				        log.debug(" CDB-OPER process ( "
        					            + point + " )  Want CLI Str");
    					    this.subscription.CLIdiffIterate(point,
    					            iter, entry.getDiffIterateFlags(),
    					            null);
    				    } else
    					    this.subscription.diffIterate(point,
    					            iter, entry.getDiffIterateFlags(),
    					            null);
    			    }
    			    retainCdbSession = true;
    			    log.debug(" CDB-OPER process ( " + point + " ) --> OK");
    		    }



            callPostIterate(entry.getDiffIterateCb());
            // Closes the handler's CDB socket once this point is done, before the next point is
            // handled.
            iter.closeCdbSocket();

            log.debug("PROCESS ( " + point + " ) --> OK");
	    }
        log.debug("PROCESSING ( " + Arrays.toString(points) + " ) --> OK");
        } catch (Throwable e) {
            log.error("DiffHandler Error when  diffIterate() with callback", e);
            caughtException = true;
        } finally {
            //close the cdb-session unless we're going to use it at next iteration (cdb-oper)
            if (retainCdbSession == false && ctx != null && ctx.root() != null) {
                ctx.root().stopCdbSession();
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected void callPreIterate(NavuCdbDiffIterate callback) {
        if(callback instanceof NavuCdbConfigDiffIterate){
          callPreIterate((NavuCdbConfigDiffIterate)callback);
        } else if (callback instanceof NavuCdbOperDiffIterate){
          callPreIterate((NavuCdbOperDiffIterate)callback);
        }
    }

    @SuppressWarnings("deprecation")
    protected void callPostIterate(NavuCdbDiffIterate callback) {
        if(callback instanceof NavuCdbConfigDiffIterate){
          callPostIterate((NavuCdbConfigDiffIterate)callback);
        } else if (callback instanceof NavuCdbOperDiffIterate){
          callPostIterate((NavuCdbOperDiffIterate)callback);
        }
    }

    /**
     * Only callbacks of the extended configuration interface have preiterate(); plain ones are
     * skipped.
     */
    protected void callPreIterate(NavuCdbConfigDiffIterate callback) {
        if(callback instanceof NavuCdbConfigDiffIterateExtended){
            ((NavuCdbConfigDiffIterateExtended) callback).preiterate();
        }
    }

    protected void callPostIterate(NavuCdbConfigDiffIterate callback) {
        if(callback instanceof NavuCdbConfigDiffIterateExtended) {
          ((NavuCdbConfigDiffIterateExtended) callback)
            .postiterate();
        }
    }

    /**
     * Only callbacks of the extended operational interface have preiterate(); plain ones are
     * skipped.
     */
    protected void callPreIterate(NavuCdbOperDiffIterate callback) {
        if(callback instanceof NavuCdbOperDiffIterateExtended){
            ((NavuCdbOperDiffIterateExtended) callback).preiterate();
        }
    }

    protected void callPostIterate(NavuCdbOperDiffIterate callback) {
        if(callback instanceof NavuCdbOperDiffIterateExtended) {
          ((NavuCdbOperDiffIterateExtended) callback).postiterate();
        }
    }

    /**
     * Called on the subscriber thread once per read after processPoints; caughtException tells
     * whether that batch failed.
     */
    protected abstract void sync();

    /**
     * Factory method to create a NavuCdbSubscriber for CDB operational data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber operSubscriber(String host, int port,
	        String name) throws IOException, ConfException {
	    return new NavuCdbOperSubscriber(host, port, name);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB operational data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     */
    public static NavuCdbSubscriber operSubscriber(String host, int port)
	        throws IOException, ConfException {
	    return new NavuCdbOperSubscriber(host, port);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB operational data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber operSubscriber(Cdb cdb) throws IOException,
	        ConfException {
	    return new NavuCdbOperSubscriber(cdb);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB operational data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber operSubscriber(InetSocketAddress addr,
	        String subName) throws IOException, ConfException {
	    return new NavuCdbOperSubscriber(addr, subName);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB operational data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber operSubscriber(InetSocketAddress addr)
	        throws IOException, ConfException {
	    return new NavuCdbOperSubscriber(addr);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB configuration data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber configSubscriber(String host, int port)
	        throws IOException, ConfException {
	    return new NavuCdbConfigSubscriber(host, port);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB configuration data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber configSubscriber(String host,
	        int port, String name) throws IOException, ConfException {
	    return new NavuCdbConfigSubscriber(host, port, name);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB configuration data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber configSubscriber(InetSocketAddress addr)
	        throws IOException, ConfException {
	    return new NavuCdbConfigSubscriber(addr);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB configuration data
     * subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber configSubscriber(Cdb cdb)
	        throws IOException, ConfException {
	    return new NavuCdbConfigSubscriber(cdb);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB two-phase
     * configuration data subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber twoPhaseSubscriber(String host, int port)
	        throws IOException, ConfException {
	    return new NavuCdbTwoPhaseSubscriber(host, port);
    }

    /**
     * Factory method to create a NavuCdbSubscriber for CDB two-phase
     * configuration data subscriptions.
     * 
     * @return {@link NavuCdbSubscriber}
     * 
     */
    public static NavuCdbSubscriber twoPhaseSubscriber(String host,
	        int port, String subName) throws IOException, ConfException {
	    return new NavuCdbTwoPhaseSubscriber(host, port, subName);
    }

    @Override
    public void registerStoppedHandler(NavuCdbStoppedHandler handler) {
	    // Only one handler is kept; a later call replaces the earlier one, and null removes it.
	    registeredStoppedHandler = handler;
    }

    /**
     * Runs on the subscriber thread after cleanUp and before stopped(), so awaitStopped() callers
     * are still blocked while the handler runs.
     */
    protected void runRegisteredStoppHandler() {
	    if (registeredStoppedHandler != null)
		        registeredStoppedHandler.subscriberStop();
    }

    @Override
    public ExecutorService executor() {
	    // start() submits each run to this executor; with its one thread, a run submitted while
	    // another is active waits until that one ends.
	    return executor;
    }

    @Override
    public boolean isRunning() {
	    return running;
    }

    @Override
    public boolean isStopped() {
	    return stopped;
    }

    @Override
    public void awaitRunning() throws InterruptedException {
  	    log.debug(" awaitRunning() =>");
    	    log.trace(" #try get the lock =>");
	    // Returns at once when start() was never called, since started is false; otherwise blocks
	    // until subscriberRun marks itself running or stopped() clears started.
	    lock.lock();
	    log.trace(" got the lock " + lock + " running=" + running
		            + ",started=" + started + ", stopped=" + stopped);

	    try {
		    // A start that fails resets started, and the wait ends without running.
		    while (!isRunning() && started) {
			    log.trace(" #now running await() not running!");
			    cvNotStarted.await();
		    }
	    } finally {
		    log.trace(" unlock " + lock + " running=" + running + ",started="
			            + started + ", stopped=" + stopped);
		    lock.unlock();
	    }
  	    log.debug(" awaitRunning() => OK");
    }

    @Override
    public void awaitStopped() throws InterruptedException {

    	    log.trace("# awaitStopped() =>");
    	    log.trace("# try to get the lock ");
    	    
	    lock.lock();
	    log.trace(" got the lock=(" + lock + ",running=" + running + ",stopped="
		            + stopped + ",started=" + started + ")");

	    try {
		    // stopped begins true and stays so until the loop registers its channel, so on a
		    // subscriber that has not run this returns at once.
		    while (!isStopped()) {
		    	log.trace("# not stopped release the lock=" + lock + 
	                ",running=" + running + ",stopped=" + stopped  + ",started=" + started + ")" + " and wait");
	            log.trace("# Thread :"+ Thread.currentThread() + " BLOCKED!");
	    		
		        // The signal sent when the loop starts wakes this wait too; the while re-checks
		        // stopped and waits again in that case.
		        cvNotStopped.await();

	            log.trace("# Thread :"+ Thread.currentThread() + " UNBLOCKED!");
	    		
		    }
		    log.trace(" got the lock=(" + lock + ",running=" + running + ",stopped="
			            + stopped + ",started=" + started + ") => ok");

		    log.trace(" unlock=(" + lock + ",running=" + running + ",stopped="
			            + stopped + ",started=" + started + ") ");
	    } finally {
		    lock.unlock();
	    }

	    log.trace(" unlock=(" + lock + ",running=" + running + ",stopped="
		            + stopped + ",started=" + started + ") => ok");

	    log.trace("# awaitStopped() => ok");
    }

    /**
     * started is set before the connection check and reset when the check fails, so start() may
     * be called again. The check-and-set is not atomic, so two threads calling at once can both
     * pass.
     */
    protected boolean start(Runnable subscriberRunMethod) {
	    log.debug("STARTING =>");
	    if (started) {
		    log.debug("STARTING => ALREADY STARTED!");
		    return false;
	    }
	    started = true;

	    try {
		    // A connection closed by an earlier run is rebuilt here, before the run is submitted.
		    checkSocketConnection();
		    log.trace(" submit (" + subscriberRunMethod + ") =>");
		    executor.submit(subscriberRunMethod);
		    log.trace(" submit (" + subscriberRunMethod + ") => ok");
	    } catch (IOException e) {
		    log.error("", e);
		    // With started false, a later awaitRunning() call returns at once instead of waiting
		    // for a run that was never submitted.
		    started = false;
		    return false;
	    } catch (ConfException e) {
		    log.error("", e);
		    started = false;
		    return false;
	    }
	    log.debug("STARTING => STARTED");
	    return true;
    }
}
