/*
 * Stand-in for the CDB server, for the tests and the example only; it is not part of the library.
 * It holds running and operational data as paths with values, takes subscriptions over the
 * socket, notifies the points that a change fires and waits for each subscriber's sync, walks
 * the changes for diff iteration and answers sessions. The host's part, committing changes and
 * setting oper data, is called directly.
 */
package cdbstub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CdbServerStub implements Closeable {
    private static final Pattern SEGMENT = Pattern.compile("/([^/{]+(?:\\{[^}]*\\})?)");
    private static final Pattern WORDS = Pattern.compile("(?:[^:{]+:)?([^{]+)(?:\\{(.*)\\})?");
    private static final String[] CLOSED = {"CLOSED"};

    private final ServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    private final AtomicInteger lastPoint = new AtomicInteger();
    private Node running = new Node();
    private Node oper = new Node();
    /** The data before and after the change being notified. */
    private volatile Node before = running;
    private volatile Node after = running;

    /**
     * Listens on the loopback address.
     *
     * @param port the port, or 0 for any free port
     */
    public CdbServerStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        for (Conn conn : conns)
            conn.socket.close();
    }

    /**
     * Commits one transaction to running data.
     *
     * @param changes path and value pairs; a null value deletes the path and its subtree
     * @return null when committed, else the message with which a subscriber refused it
     */
    public synchronized String commit(String... changes) {
        Node next = running.copy();
        for (int i = 0; i < changes.length; i += 2)
            next.apply(changes[i], changes[i + 1]);
        before = running;
        after = next;
        String refusal = notify("SUB_PREPARE", "SUB_RUNNING_TWOPHASE");
        if (refusal != null) {
            notify("SUB_ABORT", "SUB_RUNNING_TWOPHASE");
            return refusal;
        }
        running = next;
        notify("SUB_COMMIT", "SUB_RUNNING_TWOPHASE", "SUB_RUNNING");
        return null;
    }

    /**
     * Sets operational data; a null value deletes the path and its subtree.
     */
    public synchronized void setOper(String path, String value) {
        Node next = oper.copy();
        next.apply(path, value);
        before = oper;
        after = next;
        oper = next;
        notify("SUB_OPER", "SUB_OPERATIONAL");
    }

    /**
     * Notifies each connection of its points of these kinds that the change fires, one connection
     * after the other, each after the previous one synced.
     *
     * @return the message of the first abort, or null
     */
    private String notify(String type, String... kinds) {
        List<Conn> targets = new ArrayList<Conn>();
        List<String> fired = new ArrayList<String>();
        for (Conn conn : conns) {
            List<String> ids = new ArrayList<String>();
            for (Point p : conn.points)
                if (Arrays.asList(kinds).contains(p.type) && !changedAt(p.path).isEmpty())
                    ids.add(String.valueOf(p.id));
            if (!ids.isEmpty()) {
                targets.add(conn);
                fired.add(String.join(",", ids));
            }
        }
        String refusal = null;
        for (int i = 0; i < targets.size(); i++) {
            String last = i == targets.size() - 1 ? "SUB_FLAG_IS_LAST" : "";
            String[] reply = targets.get(i).notify(type, last, fired.get(i));
            if (reply[0].equals("ABORT") && refusal == null)
                refusal = reply[1];
        }
        return refusal;
    }

    /**
     * @return the changed nodes that a point's path names: the node itself, or the entries of a
     *         list
     */
    private List<String> changedAt(String path) {
        List<String> segs = segments(path);
        List<String> parent = segs.subList(0, segs.size() - 1);
        return changed(before.find(parent), after.find(parent), segs.get(segs.size() - 1));
    }

    /**
     * @return the names of the children that differ between b and a, in tree order; only those
     *         that seg names, unless it is null
     */
    private static List<String> changed(Node b, Node a, String seg) {
        TreeSet<String> names = new TreeSet<String>();
        if (b != null)
            names.addAll(b.children.keySet());
        if (a != null)
            names.addAll(a.children.keySet());
        List<String> out = new ArrayList<String>();
        for (String name : names)
            if ((seg == null || names(name, seg)) && !same(child(b, name), child(a, name)))
                out.add(name);
        return out;
    }

    /**
     * Walks the change under a point: its changed children when it was modified, else the point
     * itself, or the deleted ancestor with ITER_WANT_ANCESTOR_DELETE.
     */
    private void diff(Conn conn, Point point, String flags) throws IOException {
        List<String> segs = segments(point.path);
        String seg = segs.get(segs.size() - 1);
        String parentPath = point.path.substring(0, point.path.length() - seg.length() - 1);
        Node pb = before.find(segs.subList(0, segs.size() - 1));
        Node pa = after.find(segs.subList(0, segs.size() - 1));
        List<String> names = changed(pb, pa, seg);
        boolean go = true;
        if (pa == null && !names.isEmpty()) {
            String gone = point.path;
            for (int i = segs.size() - 1; i > 0 && flags.contains("ITER_WANT_ANCESTOR_DELETE"); i--)
                if (after.find(segs.subList(0, i)) == null)
                    gone = "/" + String.join("/", segs.subList(0, i));
            go = walk(conn, gone, before.find(segments(gone)), null, flags);
        }
        for (int i = 0; pa != null && go && i < names.size(); i++) {
            Node b = child(pb, names.get(i));
            Node a = child(pa, names.get(i));
            String path = parentPath + "/" + names.get(i);
            go = names.get(i).equals(seg) && b != null && a != null && a.value == null
                    ? children(conn, path, b, a, flags) : walk(conn, path, b, a, flags);
        }
        if (go)
            conn.send("DONE");
    }

    /**
     * Reports one changed node and enters its children on ITER_RECURSE.
     *
     * @return false when the handler stopped the walk
     */
    private boolean walk(Conn conn, String path, Node b, Node a, String flags) throws IOException {
        String op = a == null ? "MOP_DELETED" : a.value != null ? "MOP_VALUE_SET"
                : b == null ? "MOP_CREATED" : "MOP_MODIFIED";
        List<String> msg = new ArrayList<String>(Arrays.asList("ITER", op, path,
                flags.contains("ITER_WANT_PREV") && b != null && b.value != null ? "=" + b.value : "",
                a != null && a.value != null ? "=" + a.value : ""));
        if (flags.contains("ITER_WANT_CLI_STR")) {
            List<String> tokens = new ArrayList<String>();
            if (a == null)
                tokens.add("no");
            for (String seg : segments(path)) {
                Matcher m = WORDS.matcher(seg);
                m.matches();
                tokens.add(m.group(1));
                if (m.group(2) != null)
                    tokens.add(m.group(2));
            }
            if (a != null && a.value != null)
                tokens.add(a.value);
            msg.add("=" + String.join(" ", tokens));
            msg.addAll(tokens);
        }
        conn.send(msg.toArray(new String[msg.size()]));
        String[] reply = conn.receive();
        if (!reply[0].equals("RESULT") || reply[1].equals("ITER_STOP"))
            return false;
        return !reply[1].equals("ITER_RECURSE") || a == null || a.value != null
                || children(conn, path, b, a, flags);
    }

    private boolean children(Conn conn, String path, Node b, Node a, String flags)
            throws IOException {
        for (String name : changed(b, a, null))
            if (!walk(conn, path + "/" + name, child(b, name), child(a, name), flags))
                return false;
        return true;
    }

    private static List<String> segments(String path) {
        List<String> segs = new ArrayList<String>();
        Matcher m = SEGMENT.matcher(path);
        while (m.find())
            segs.add(m.group(1));
        return segs;
    }

    /** Whether a child's name is seg, or an entry of the list seg. */
    private static boolean names(String name, String seg) {
        return name.equals(seg) || name.startsWith(seg + "{");
    }

    private static Node child(Node n, String name) {
        return n == null ? null : n.children.get(name);
    }

    private static boolean same(Node x, Node y) {
        if (x == null || y == null)
            return x == y;
        if (!Objects.equals(x.value, y.value) || !x.children.keySet().equals(y.children.keySet()))
            return false;
        for (String name : x.children.keySet())
            if (!same(x.children.get(name), y.children.get(name)))
                return false;
        return true;
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "cdb-stub");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                Conn conn = new Conn(server.accept());
                conns.add(conn);
                start(conn::serve);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** A node of the data: a leaf with a value, or a container or list entry with children. */
    private static class Node {
        String value;
        final TreeMap<String, Node> children = new TreeMap<String, Node>();

        Node copy() {
            Node n = new Node();
            n.value = value;
            for (String name : children.keySet())
                n.children.put(name, children.get(name).copy());
            return n;
        }

        Node find(List<String> segs) {
            Node n = this;
            for (int i = 0; n != null && i < segs.size(); i++)
                n = n.children.get(segs.get(i));
            return n;
        }

        /** Sets a path, creating its missing parents, or deletes it when value is null. */
        void apply(String path, String value) {
            List<String> segs = segments(path);
            String last = segs.get(segs.size() - 1);
            Node n = this;
            if (value == null) {
                n = find(segs.subList(0, segs.size() - 1));
                if (n != null)
                    n.children.keySet().removeIf(name -> names(name, last));
                return;
            }
            for (String seg : segs)
                n = n.children.computeIfAbsent(seg, k -> new Node());
            n.value = value;
        }
    }

    private static class Point {
        final int id;
        final String type;
        final String path;

        Point(int id, String type, String path) {
            this.id = id;
            this.type = type;
            this.path = path;
        }
    }

    /** One client socket; requests are answered on its own thread. */
    private class Conn {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final List<Point> points = new CopyOnWriteArrayList<Point>();
        final BlockingQueue<String[]> replies = new LinkedBlockingQueue<String[]>();
        /** Guarded by this: a notification takes one reply, and an abort answers only a prepare. */
        boolean waiting;
        boolean preparing;
        boolean closed;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void serve() {
            try {
                while (true) {
                    String[] m = receive();
                    switch (m[0]) {
                        case "HELLO":
                        case "SUBSCRIBE_DONE":
                        case "START_SESSION":
                        case "END_SESSION":
                            send("OK");
                            break;
                        case "SUBSCRIBE":
                            Point p = new Point(lastPoint.incrementAndGet(), m[1], m[4]);
                            points.add(p);
                            send("OK", String.valueOf(p.id));
                            break;
                        case "DIFF":
                            Point point = null;
                            for (Point q : points)
                                if (String.valueOf(q.id).equals(m[1]))
                                    point = q;
                            if (point == null)
                                send("ERR", "No point " + m[1]);
                            else
                                diff(this, point, m[2]);
                            break;
                        case "SYNC":
                        case "ABORT":
                            reply(m);
                            break;
                        default:
                            send("ERR", "Unknown request " + m[0]);
                    }
                }
            } catch (IOException e) {
                // the client closed the socket: that counts as synced
            } finally {
                conns.remove(this);
                synchronized (this) {
                    closed = true;
                    replies.add(CLOSED);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        synchronized void reply(String[] m) throws IOException {
            if (!waiting || !m[0].equals("SYNC") && !preparing) {
                send("ERR", "No notification waits for " + m[0]);
                return;
            }
            waiting = false;
            replies.add(m);
        }

        /** Sends a notification and waits for its sync, abort or the socket's close. */
        String[] notify(String type, String flag, String points) {
            synchronized (this) {
                if (closed)
                    return CLOSED;
                waiting = true;
                preparing = type.equals("SUB_PREPARE");
                replies.clear();
            }
            try {
                send("NOTIFY", type, flag, points);
                return replies.take();
            } catch (IOException e) {
                return CLOSED;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return CLOSED;
            }
        }

        synchronized void send(String... fields) throws IOException {
            out.writeUTF(String.join("\t", fields));
            out.flush();
        }

        String[] receive() throws IOException {
            return in.readUTF().split("\t", -1);
        }
    }
}
