package com.ralnetra.cdb;

import com.ralnetra.conf.ConfCLIToken;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfString;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;

import java.io.IOException;
import java.util.EnumSet;

/**
 * The subscription points of one Cdb socket and the notifications the server sends on it.
 */
public class CdbSubscription {
    private final Cdb cdb;
    private CdbNotificationType latestType;
    /**
     * Starts empty, so getFlags never returns null before the first read.
     */
    private EnumSet<CdbSubscriptionFlagType> flags = EnumSet.noneOf(CdbSubscriptionFlagType.class);

    CdbSubscription(Cdb cdb) {
        this.cdb = cdb;
    }

    /**
     * @return the subscription point
     */
    public int subscribe(CdbSubscriptionType type, int prio, int nsHash, String path)
            throws IOException, ConfException {
        // The reply's second field is the point number. A non-numeric field throws
        // NumberFormatException.
        return Integer.parseInt(cdb.request("SUBSCRIBE", type, prio, nsHash, path)[1]);
    }

    public void subscribeDone() throws IOException, ConfException {
        cdb.request("SUBSCRIBE_DONE");
    }

    /**
     * Reads one notification; its type and flags are kept for getLatestNotificationType and
     * getFlags.
     *
     * @return the points that fired
     */
    public int[] read() throws IOException, ConfException {
        String[] msg = cdb.receive();
        // Any other message here is an error, so read may only be called when a notification is
        // due.
        if (!msg[0].equals("NOTIFY"))
            throw new ConfException("Expected a notification, got " + msg[0]);
        latestType = CdbNotificationType.valueOf(msg[1]);
        // A new set, not a cleared one, so a set returned earlier by getFlags keeps its values.
        flags = EnumSet.noneOf(CdbSubscriptionFlagType.class);
        for (CdbSubscriptionFlagType flag : CdbSubscriptionFlagType.values())
            if (msg[2].contains(flag.name()))
                flags.add(flag);
        // The points come comma-separated: "3,7" gives {3, 7}. An empty field throws
        // NumberFormatException.
        String[] fired = msg[3].split(",");
        int[] points = new int[fired.length];
        for (int i = 0; i < fired.length; i++)
            points[i] = Integer.parseInt(fired[i]);
        return points;
    }

    public CdbNotificationType getLatestNotificationType() {
        return latestType;
    }

    public EnumSet<CdbSubscriptionFlagType> getFlags() {
        return flags;
    }

    public void diffIterate(int point, CdbDiffIterate iter, EnumSet<DiffIterateFlags> flags,
                            Object initstate) throws IOException, ConfException {
        iterate(point, iter, null, flags, initstate);
    }

    public void CLIdiffIterate(int point, CdbCLIDiffIterate iter, EnumSet<DiffIterateFlags> flags,
                               Object initstate) throws IOException, ConfException {
        iterate(point, null, iter, flags, initstate);
    }

    /**
     * Calls the handler once per changed element under the point, as the server walks them:
     * "ITER op path =old =new [=cli-line tokens...]", an absent value sent empty. Each call is
     * answered with its result flag; after ITER_STOP, or an element that fails, the walk ends.
     */
    private void iterate(int point, CdbDiffIterate iter, CdbCLIDiffIterate cliIter,
                         EnumSet<DiffIterateFlags> flags, Object initstate)
            throws IOException, ConfException {
        // This uses send rather than request because the reply is a run of ITER lines. The first
        // non-ITER message ends the walk and is dropped. An ERR message throws.
        cdb.send("DIFF", point, flags);
        String[] e;
        while ((e = cdb.receive())[0].equals("ITER")) {
            // Starts as ITER_STOP, so if parsing or the handler throws, the finally still answers
            // ITER_STOP and then the exception propagates.
            DiffIterateResultFlag result = DiffIterateResultFlag.ITER_STOP;
            try {
                ConfObject[] kp = new ConfPath(e[2]).getKP();
                DiffIterateOperFlag op = DiffIterateOperFlag.valueOf(e[1]);
                if (cliIter == null) {
                    result = iter.iterate(kp, op, value(e[3]), value(e[4]), initstate);
                } else {
                    // Field 5 is the CLI line and tokens start at field 6. With 8 fields there are
                    // 2 tokens. Math.max keeps the length at 0 for shorter lines.
                    ConfCLIToken[] tokens = new ConfCLIToken[Math.max(0, e.length - 6)];
                    for (int i = 0; i < tokens.length; i++)
                        tokens[i] = new ConfCLIToken(e[6 + i]);
                    result = cliIter.iterate(kp, op, value(e[3]), value(e[4]),
                            e.length > 5 ? value(e[5]) : null, tokens, initstate);
                }
            } finally {
                cdb.send("RESULT", result);
            }
            // After ITER_STOP no further message of this walk is read.
            if (result == DiffIterateResultFlag.ITER_STOP)
                return;
        }
    }

    private static ConfObject value(String field) {
        return field.isEmpty() ? null : new ConfString(field.substring(1));
    }

    public void sync(CdbSubscriptionSyncType type) throws IOException {
        // No reply is read for SYNC.
        cdb.send("SYNC", type);
    }

    /**
     * Refuses the transaction being prepared, with the exception's message.
     */
    public void abortTransaction(CdbExtendedException reason) throws IOException {
        // No reply is read. The message must not contain a tab.
        cdb.send("ABORT", reason.getMessage());
    }
}
