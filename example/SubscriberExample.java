/*
 * Starts a CDB server stub and opens config, two-phase and oper subscribers on /sys:system,
 * /sys:system/server and /st:status, starting each and waiting until it runs. It then makes three
 * commits and one oper change and prints each commit's result, while the config and oper handlers
 * print every change they see. Finally it stops each subscriber, waits for it to stop, and closes
 * the stub.
 */
import cdbstub.CdbServerStub;

import com.ralnetra.cdb.CdbExtendedException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.navu.NavuCdbConfigDiffIterate;
import com.ralnetra.navu.NavuCdbOperDiffIterate;
import com.ralnetra.navu.NavuCdbSubscriber;
import com.ralnetra.navu.NavuCdbSubscribers;
import com.ralnetra.navu.NavuCdbSubscriptionConfigContext;
import com.ralnetra.navu.NavuCdbSubscriptionContext;
import com.ralnetra.navu.NavuCdbSubscriptionTwoPhaseContext;
import com.ralnetra.navu.NavuCdbTwoPhaseDiffIterate;

import java.util.Arrays;

/**
 * Subscribes to config, two-phase and oper data of the CDB server stand-in, commits a few changes
 * and prints what the handlers got.
 */
public class SubscriberExample {
    public static void main(String[] args) throws Exception {
        // The stub is created with port 0, and the port the subscribers connect to is read back
        // from it.
        CdbServerStub server = new CdbServerStub(0);
        String host = "localhost";
        int port = server.getPort();

        NavuCdbSubscriber config = NavuCdbSubscribers.configSubscriber(host, port, "config");
        config.register((NavuCdbConfigDiffIterate) ctx -> print("config", ctx),
                new ConfPath("/sys:system"));

        NavuCdbSubscriber twoPhase = NavuCdbSubscribers.twoPhaseSubscriber(host, port, "two-phase");
        twoPhase.register(new NavuCdbTwoPhaseDiffIterate() {
            public void prepare(NavuCdbSubscriptionTwoPhaseContext ctx) {
                // Refuses the transaction when a new value starts with 192.168., which the second
                // commit below sets for server db.
                if (ctx.getNewValue() != null && ctx.getNewValue().toString().startsWith("192.168."))
                    ctx.abort(new CdbExtendedException("no private address: " + ctx.getNewValue()));
                ctx.iterRecurse();
            }

            public void iterate(NavuCdbSubscriptionConfigContext ctx) {
            }
        }, new ConfPath("/sys:system/server"));

        NavuCdbSubscriber oper = NavuCdbSubscribers.operSubscriber(host, port, "oper");
        oper.register((NavuCdbOperDiffIterate) ctx -> print("oper", ctx),
                new ConfPath("/st:status"));

        // Each subscriber is started and awaited in turn, so all three are running before the
        // first commit.
        for (NavuCdbSubscriber s : new NavuCdbSubscriber[] {config, twoPhase, oper}) {
            s.subscriberStart();
            s.awaitRunning();
        }

        // Arguments alternate path and value, so this commit sets two leaves in one transaction.
        commit(server, "/sys:system/hostname", "gw", "/sys:system/server{www}/ip", "10.0.0.2");
        commit(server, "/sys:system/server{db}/ip", "192.168.1.5");
        commit(server, "/sys:system/server{www}", null);
        System.out.println("set oper /st:status/uptime = 42");
        server.setOper("/st:status/uptime", "42");

        for (NavuCdbSubscriber s : new NavuCdbSubscriber[] {config, twoPhase, oper}) {
            s.subscriberStop();
            s.awaitStopped();
        }
        server.close();
    }

    /** Prints the change and goes on into its children. */
    private static void print(String subscriber, NavuCdbSubscriptionContext ctx) {
        // Prints the operation, the path rebuilt from the key path with its prefixes, and the new
        // value only when there is one.
        System.out.println("  " + subscriber + ": " + ctx.getOperFlag() + " "
                + new ConfPath(ctx.keyPath())
                + (ctx.getNewValue() == null ? "" : " = " + ctx.getNewValue()));
        ctx.iterRecurse();
    }

    private static void commit(CdbServerStub server, String... changes) {
        System.out.println("commit " + Arrays.toString(changes));
        // Null means the change was committed; otherwise the string is the refusal message.
        String refusal = server.commit(changes);
        System.out.println(refusal == null ? "  committed" : "  refused: " + refusal);
    }
}
