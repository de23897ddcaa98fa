/*
 * Exercises the Navu CDB subscribers against a CdbServerStub on a free loopback port. Each test
 * builds subscribers, registers handlers at paths, starts them and waits until they run, then
 * drives commits and oper changes through the server and checks what the handlers recorded. A
 * server commit returns only after every notified connection has synced, so the shared seen list
 * can be read right after it without waiting. Handlers run on subscriber threads, which is why
 * seen is synchronized. Teardown stops and awaits every started subscriber before closing the
 * server.
 */
package com.ralnetra.navu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdbstub.CdbServerStub;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbExtendedException;
import com.ralnetra.cdb.CdbNotificationType;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.IterateFlags;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails once it runs past 30 seconds, which bounds a subscriber or commit that never
 * returns.
 */
@Timeout(30)
class SubscribersTest {
    private static final String SERVERS = "/sys:system/server";
    private CdbServerStub server;
    private int port;
    private final List<NavuCdbSubscriber> started = new ArrayList<NavuCdbSubscriber>();
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @BeforeEach
    void startServer() throws Exception {
        server = new CdbServerStub(0);
        port = server.getPort();
    }

    @AfterEach
    void stopAll() throws Exception {
        // Each subscriber is stopped and awaited before the server closes, so no subscriber thread
        // outlives the test.
        for (NavuCdbSubscriber s : started) {
            s.subscriberStop();
            s.awaitStopped();
        }
        server.close();
    }

    /**
     * Waiting until running means the subscriptions are in place; the server notifies only points
     * it already holds, so a commit right after reaches the handler.
     */
    private NavuCdbSubscriber start(NavuCdbSubscriber s) throws InterruptedException {
        assertTrue(s.subscriberStart());
        s.awaitRunning();
        started.add(s);
        return s;
    }

    /** A config handler that records each element and then does what step asks. */
    private NavuCdbConfigDiffIterate recorder(Consumer<NavuCdbSubscriptionConfigContext> step) {
        // Each line is operation, path, old and new value, e.g. MOP_VALUE_SET
        // /sys:system/server{www}/ip null 10.0.0.1.
        return ctx -> {
            seen.add(ctx.getOperFlag() + " " + new ConfPath(ctx.keyPath()) + " " + ctx.getOldValue()
                    + " " + ctx.getNewValue());
            step.accept(ctx);
        };
    }

    private NavuCdbConfigDiffIterate recursing() {
        // Recurses into every changed child, so a created entry with one leaf gives two lines.
        return recorder(NavuCdbSubscriptionContext::iterRecurse);
    }

    /**
     * A two-phase handler that aborts a prepare whose new value equals value, and records each
     * later commit or abort notification with its path.
     */
    private NavuCdbTwoPhaseDiffIterate refusing(String value) {
        return new NavuCdbTwoPhaseDiffIterate() {
            public void prepare(NavuCdbSubscriptionTwoPhaseContext ctx) {
                // Nodes without a value give null here, so only leaves are compared.
                if (ctx.getNewValue() != null && ctx.getNewValue().toString().equals(value))
                    ctx.abort(new CdbExtendedException("refused " + value));
                // Abort does not end the walk: recursing still reaches the leaves, where the value
                // is checked.
                ctx.iterRecurse();
            }

            public void iterate(NavuCdbSubscriptionConfigContext ctx) {
                seen.add(ctx.getNotifType() + " " + new ConfPath(ctx.keyPath()));
                ctx.iterRecurse();
            }
        };
    }

    @Test
    void configSubscriberGetsEachChangeBeforeTheCommitReturns() throws Exception {
        NavuCdbSubscriber byPath = NavuCdbSubscribers.configSubscriber("localhost", port);
        byPath.register(recursing(), new ConfPath(SERVERS));
        start(byPath);
        Cdb cdb = new Cdb("reader", new Socket("localhost", port));
        // One subscriber registers by path, the other by the NavuNode read through the reader
        // connection; both must yield the same two lines.
        NavuCdbSubscriber byNode = NavuCdbSubscribers.configSubscriber(cdb);
        byNode.register(recursing(), KeyPath2NavuNode.getNode(new ConfPath(SERVERS).getKP(),
                new NavuContext(cdb)));
        start(byNode);

        // The hostname change lies outside /sys:system/server and fires neither point; a null
        // return means no refusal.
        assertNull(server.commit(SERVERS + "{www}/ip", "10.0.0.1", "/sys:system/hostname", "gw"));
        List<String> created = Arrays.asList("MOP_CREATED /sys:system/server{www} null null",
                "MOP_VALUE_SET /sys:system/server{www}/ip null 10.0.0.1");
        // Connections are notified one after the other, and byPath connected first, so its two
        // lines come before byNode's.
        assertEquals(created, seen.subList(0, 2));
        assertEquals(created, seen.subList(2, 4));
        seen.clear();
        assertNull(server.commit(SERVERS + "{www}/ip", "10.0.0.2"));
        assertNull(server.commit(SERVERS + "{www}", null));
        assertEquals(Arrays.asList(
                "MOP_MODIFIED /sys:system/server{www} null null",
                "MOP_VALUE_SET /sys:system/server{www}/ip 10.0.0.1 10.0.0.2"), seen.subList(0, 2));
        assertEquals("MOP_DELETED /sys:system/server{www} null null", seen.get(4));
    }

    @Test
    void handlerGetsTheChangedNodeAndItsRoot() throws Exception {
        List<NavuNode> nodes = new ArrayList<NavuNode>();
        NavuCdbSubscriber s = NavuCdbSubscribers.configSubscriber(new InetSocketAddress("localhost", port));
        // The handler does not recurse, so each commit yields one call and two nodes: indexes 0
        // and 1 from the create, 2 and 3 from the delete.
        s.register((NavuCdbConfigDiffIterate) ctx -> {
            nodes.add(ctx.getNode());
            nodes.add(ctx.root());
        }, new ConfPath(SERVERS));
        start(s);
        server.commit(SERVERS + "{www}/ip", "10.0.0.1");
        server.commit(SERVERS + "{www}", null);

        assertTrue(nodes.get(0) instanceof NavuListEntry);
        assertEquals(DiffIterateOperFlag.MOP_CREATED, nodes.get(0).change);
        // The root of the entry's node has key path /sys:system.
        assertEquals("/sys:system", nodes.get(1).getKeyPath());
        // a deleted entry is read through a pre-commit session on a socket of its own
        assertEquals("/sys:system/server{www}", nodes.get(2).getKeyPath());
        assertEquals(DiffIterateOperFlag.MOP_DELETED, nodes.get(2).change);
    }

    @Test
    void operSubscriberGetsOperChangesAndNoNodeForDeletedData() throws Exception {
        List<NavuNode> nodes = new ArrayList<NavuNode>();
        // setOper notifies oper points as SUB_OPER, while the hostname commit notifies only
        // running-data points, so it adds nothing here.
        NavuCdbSubscriber s = NavuCdbSubscribers.operSubscriber("localhost", port, "oper");
        s.register((NavuCdbOperDiffIterate) ctx -> {
            seen.add(ctx.getNotifType() + " " + ctx.getOperFlag() + " " + new ConfPath(ctx.keyPath()));
            nodes.add(ctx.getNode());
        }, new ConfPath("/st:status/session"));
        start(s);
        server.setOper("/st:status/session{7}/user", "ann");
        server.commit("/sys:system/hostname", "gw");
        server.setOper("/st:status/session{7}", null);

        assertEquals(Arrays.asList("SUB_OPER MOP_CREATED /st:status/session{7}",
                "SUB_OPER MOP_DELETED /st:status/session{7}"), seen);
        assertNotNull(nodes.get(0));
        // Unlike the config handler above, the oper handler gets no node for deleted data.
        assertNull(nodes.get(1));
    }

    @Test
    void twoPhaseAbortRefusesTheCommitAndKeepsTheData() throws Exception {
        NavuCdbSubscriber twoPhase = NavuCdbSubscribers.twoPhaseSubscriber("localhost", port, "2p");
        twoPhase.register(refusing("bad"), new ConfPath(SERVERS));
        // a second point that refuses the same commit: the transaction is aborted once
        twoPhase.register(refusing("bad"), new ConfPath(SERVERS));
        start(twoPhase);
        NavuCdbSubscriber config = NavuCdbSubscribers.configSubscriber("localhost", port, "c");
        config.register(recursing(), new ConfPath(SERVERS));
        start(config);

        // Prepare is refused, so the server sends SUB_ABORT to the two-phase points and never
        // notifies the config subscriber, leaving only abort lines.
        assertEquals("refused bad", server.commit(SERVERS + "{a}/ip", "bad"));
        assertTrue(seen.stream().allMatch(e -> e.startsWith("SUB_ABORT")), seen.toString());
        seen.clear();
        assertNull(server.commit(SERVERS + "{a}/ip", "good"));
        // Each two-phase point records entry and leaf under SUB_COMMIT, prepare recording nothing;
        // the config subscriber, connected later, adds its two lines last.
        assertEquals(Arrays.asList("SUB_COMMIT /sys:system/server{a}",
                "SUB_COMMIT /sys:system/server{a}/ip",
                "SUB_COMMIT /sys:system/server{a}",
                "SUB_COMMIT /sys:system/server{a}/ip",
                "MOP_CREATED /sys:system/server{a} null null",
                "MOP_VALUE_SET /sys:system/server{a}/ip null good"), seen);
    }

    @Test
    void walkControlRecursesContinuesAndStops() throws Exception {
        List<List<String>> walks = new ArrayList<List<String>>();
        // Recurse, continue without recursing, and stop: one subscriber each, all fed by one
        // commit.
        List<Consumer<NavuCdbSubscriptionContext>> steps = Arrays.asList(
                NavuCdbSubscriptionContext::iterRecurse, ctx -> { },
                NavuCdbSubscriptionContext::iterStop);
        for (Consumer<NavuCdbSubscriptionContext> step : steps) {
            List<String> walk = Collections.synchronizedList(new ArrayList<String>());
            walks.add(walk);
            NavuCdbSubscriber s = NavuCdbSubscribers.configSubscriber("localhost", port);
            s.register((NavuCdbConfigDiffIterate) ctx -> {
                // Dropping the SERVERS prefix leaves e.g. {a}/ip.
                walk.add(new ConfPath(ctx.keyPath()).toString().substring(SERVERS.length()));
                step.accept(ctx);
            }, new ConfPath(SERVERS));
            start(s);
        }
        server.commit(SERVERS + "{a}/ip", "1", SERVERS + "{a}/name", "a", SERVERS + "{b}/ip", "2");
        // Recursing visits children in name order, ip before name; continuing skips children but
        // reaches sibling {b}; stopping ends after {a}.
        assertEquals(Arrays.asList("{a}", "{a}/ip", "{a}/name", "{b}", "{b}/ip"), walks.get(0));
        assertEquals(Arrays.asList("{a}", "{b}"), walks.get(1));
        assertEquals(Arrays.asList("{a}"), walks.get(2));
    }

    @Test
    void flagsGiveCliLinesOldValuesAndDeletedAncestors() throws Exception {
        NavuCdbSubscriber annotated = NavuCdbSubscribers.configSubscriber("localhost", port);
        annotated.register(new NavuCdbConfigDiffIterate() {
            // Asks for CLI strings and for a delete reported at the highest deleted ancestor.
            @IterateFlags(flags = {DiffIterateFlags.ITER_WANT_CLI_STR,
                    DiffIterateFlags.ITER_WANT_ANCESTOR_DELETE})
            public void iterate(NavuCdbSubscriptionConfigContext ctx) {
                seen.add(ctx.getCLIStr() + " " + Arrays.toString(ctx.getCLITokens()) + " "
                        + ctx.getOldValue());
                ctx.iterRecurse();
            }
        }, new ConfPath(SERVERS + "{www}/ip"));
        start(annotated);
        NavuCdbSubscriber plain = NavuCdbSubscribers.configSubscriber("localhost", port);
        // An explicit empty flag set: no CLI string, no old value, and a delete reported at the
        // subscribed leaf itself.
        plain.register(recursing(), new ConfPath(SERVERS + "{www}/ip"),
                EnumSet.noneOf(DiffIterateFlags.class));
        start(plain);

        server.commit(SERVERS + "{www}/ip", "10.0.0.1");
        server.commit(SERVERS + "{www}/ip", "10.0.0.2");
        // Deleting /sys:system removes everything above ip; with ITER_WANT_ANCESTOR_DELETE the
        // server climbs to the highest path gone after the commit, here /sys:system, and the CLI
        // tokens become no system.
        server.commit("/sys:system", null);
        // The annotated subscriber connected first, so its line precedes the plain one for each
        // commit, and only it shows the old value 10.0.0.1.
        assertEquals(Arrays.asList(
                "system server www ip 10.0.0.1 [system, server, www, ip, 10.0.0.1] null",
                "MOP_VALUE_SET /sys:system/server{www}/ip null 10.0.0.1",
                "system server www ip 10.0.0.2 [system, server, www, ip, 10.0.0.2] 10.0.0.1",
                "MOP_VALUE_SET /sys:system/server{www}/ip null 10.0.0.2",
                "no system [no, system] null",
                "MOP_DELETED /sys:system/server{www}/ip null null"), seen);
    }

    @Test
    void extendedHandlersArePreAndPostIterated() throws Exception {
        NavuCdbSubscriber s = NavuCdbSubscribers.configSubscriber("localhost", port);
        s.register(new NavuCdbConfigDiffIterateExtended() {
            public void preiterate() {
                seen.add("pre");
            }

            public void iterate(NavuCdbSubscriptionConfigContext ctx) {
                seen.add("iterate");
                ctx.iterRecurse();
            }

            public void postiterate() {
                seen.add("post");
            }
        }, new ConfPath(SERVERS));
        start(s);
        server.commit(SERVERS + "{a}/ip", "1");
        // preiterate runs once before the walk and postiterate once after it, around the two
        // iterate calls for entry and leaf.
        assertEquals(Arrays.asList("pre", "iterate", "iterate", "post"), seen);
    }

    @Test
    void iterationQueueHoldsOneEntryPerElement() throws Exception {
        NavuCdbSubscriber s = NavuCdbSubscribers.configSubscriber("localhost", port);
        s.register(recursing(), new ConfPath(SERVERS));
        // Taken before start; it fills as the handler runs.
        NavuCdbSubscriptionIterQueue queue = s.getIterationQueue();
        start(s);
        server.commit(SERVERS + "{a}/ip", "1");

        IterationEntry first = queue.nextIteration();
        assertEquals("/sys:system/server{a}", first.keyPath().toString());
        assertEquals(DiffIterateOperFlag.MOP_CREATED, first.getOperFlag());
        assertEquals(CdbNotificationType.SUB_COMMIT, first.getNotifType());
        // drainRemaining returns what is left, here only the ip leaf of the same point, and
        // empties the queue.
        List<IterationEntry> rest = queue.drainRemaining();
        assertEquals(1, rest.size());
        assertEquals(first.subScriptionPoint(), rest.get(0).subScriptionPoint());
        assertTrue(queue.drainRemaining().isEmpty());
    }

    @Test
    void lifecycleStartsAndStopsOnce() throws Exception {
        NavuCdbSubscriber s = NavuCdbSubscribers.configSubscriber("localhost", port);
        s.register(recursing(), new ConfPath(SERVERS));
        s.registerStoppedHandler(() -> seen.add("stopped"));
        // Stop before any start, a second start while started, and a stop after stopping all
        // return false.
        assertFalse(s.subscriberStop());
        assertTrue(s.subscriberStart());
        assertFalse(s.subscriberStart());
        s.awaitRunning();
        assertTrue(s.isRunning() && !s.isStopped());
        assertNotNull(s.executor());
        assertTrue(s.subscriberStop());
        s.awaitStopped();
        assertTrue(s.isStopped() && !s.isRunning());
        assertFalse(s.subscriberStop());
        assertEquals(Collections.singletonList("stopped"), seen);
    }

    @Test
    void aFailedStartLeavesTheSubscriberStartable() throws Exception {
        NavuCdbSubscriber s = NavuCdbSubscribers.configSubscriber("localhost", port);
        s.register(recursing(), new ConfPath(SERVERS));
        s.registerStoppedHandler(() -> seen.add("stopped"));
        // Closing the server first makes subscribing fail after start has already returned true.
        server.close();
        assertTrue(s.subscriberStart());
        // subscribing fails on the closed connection: the subscriber stops and is not running
        assertTimeoutPreemptively(Duration.ofSeconds(5), s::awaitRunning);
        assertEquals(Collections.singletonList("stopped"), seen);
        // While nothing listens, start is refused.
        assertFalse(s.subscriberStart());
        // A new server on the same port, kept in the field so teardown closes it.
        server = new CdbServerStub(port);
        start(s);
        assertNull(server.commit(SERVERS + "{a}/ip", "1"));
        // Three lines: stopped from the failed start, then the entry and its ip from the commit.
        assertEquals(3, seen.size());
    }

    @Test
    void anInterruptedWaitLeavesTheSubscriberFree() throws Exception {
        NavuCdbSubscriber s = NavuCdbSubscribers.configSubscriber("localhost", port);
        s.register(recursing(), new ConfPath(SERVERS));
        CountDownLatch hold = new CountDownLatch(1);
        s.executor().submit(() -> {
            hold.await();
            return null;
        });
        assertTrue(s.subscriberStart());
        // With the interrupt status set, awaitRunning throws instead of waiting.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, s::awaitRunning);
        hold.countDown();
        // Once hold is released the subscriber reaches running within five seconds, so neither the
        // interrupt nor the blocked task left it stuck.
        assertTimeoutPreemptively(Duration.ofSeconds(5), s::awaitRunning);
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, s::awaitStopped);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertTrue(s.subscriberStop());
            s.awaitStopped();
        });
    }

    @Test
    void throwingHandlerStopsTheSubscriberOnlyWhenAsked() throws Exception {
        NavuCdbSubscriber stopping = NavuCdbSubscribers.configSubscriber("localhost", port);
        // Keeps the default and stops when its handler throws; recorder logs the line first.
        stopping.register(recorder(ctx -> {
            throw new IllegalStateException("boom");
        }), new ConfPath("/sys:system/hostname"));
        start(stopping);
        NavuCdbSubscriber keeping = NavuCdbSubscribers.twoPhaseSubscriber("localhost", port);
        // Turned off, so a throwing handler leaves this two-phase subscriber running.
        keeping.shutDownOnException(false);
        // refuses the commit that the next point throws on: the refusal must not outlive it
        keeping.register(refusing("throw"), new ConfPath("/sys:system/hostname"));
        keeping.register(new NavuCdbTwoPhaseDiffIterate() {
            public void prepare(NavuCdbSubscriptionTwoPhaseContext ctx) {
                if (ctx.getNewValue().toString().equals("throw"))
                    throw new IllegalStateException("boom");
                ctx.abort(new CdbExtendedException("refused " + ctx.getNewValue()));
            }

            public void iterate(NavuCdbSubscriptionConfigContext ctx) {
            }
        }, new ConfPath("/sys:system/hostname"));
        start(keeping);

        // Null: the hostname is set although the first point aborted, since the second point threw
        // in that prepare; stopping's own handler throws on the commit, so it stops.
        assertNull(server.commit("/sys:system/hostname", "throw"));
        stopping.awaitStopped();
        assertTrue(keeping.isRunning());
        // The first point lets this value pass and the second refuses it with its own message, so
        // no refusal carried over from the thrown prepare.
        assertEquals("refused again", server.commit("/sys:system/hostname", "again"));
    }

    @Test
    void registerRefusesWrongDataAndHandlerTypes() throws Exception {
        NavuCdbSubscriber config = NavuCdbSubscribers.configSubscriber("localhost", port);
        NavuCdbSubscriber oper = NavuCdbSubscribers.operSubscriber("localhost", port);
        NavuCdbOperDiffIterate operHandler = ctx -> { };
        // A config subscriber on oper data, an oper subscriber on config data, an oper handler on
        // a config subscriber and a config handler on a two-phase subscriber are each refused.
        assertThrows(NavuException.class, () -> config.register(recursing(), new ConfPath("/st:status")));
        assertThrows(NavuException.class, () -> oper.register(operHandler, new ConfPath(SERVERS)));
        assertThrows(NavuException.class, () -> config.register(operHandler, new ConfPath(SERVERS)));
        assertThrows(NavuException.class,
                () -> NavuCdbSubscribers.twoPhaseSubscriber("localhost", port)
                        .register(recursing(), new ConfPath(SERVERS)));
    }
}
