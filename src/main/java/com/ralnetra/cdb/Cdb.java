package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * A connection to the CDB server, over a non-blocking channel or a plain socket. Each message is
 * one tab-separated line written with writeUTF, and a read takes exactly one message, so a
 * notification that follows stays in the socket.
 */
public class Cdb {
    private final String name;
    private final Socket socket;
    private final SocketChannel channel;
    private final Selector selector;

    /**
     * @param channel a connected channel in non-blocking mode; replies are waited for with this
     *                Cdb's own selector. It is closed when the server does not answer the greeting.
     */
    public Cdb(String name, SocketChannel channel) throws IOException, ConfException {
        this.name = name;
        this.channel = channel;
        this.socket = channel.socket();
        this.selector = Selector.open();
        // The selector only waits for incoming bytes in readFully; writes never wait on it.
        channel.register(selector, SelectionKey.OP_READ);
        try {
            // The greeting is answered before the constructor returns, so a Cdb that exists was
            // accepted. On failure the selector and channel are closed before rethrowing.
            request("HELLO", name);
        } catch (IOException | ConfException e) {
            selector.close();
            channel.close();
            throw e;
        }
    }

    /**
     * @param socket a connected socket; it is closed when the server does not answer the greeting
     */
    public Cdb(String name, Socket socket) throws IOException, ConfException {
        this.name = name;
        this.channel = null;
        this.socket = socket;
        this.selector = null;
        try {
            request("HELLO", name);
        } catch (IOException | ConfException e) {
            socket.close();
            throw e;
        }
    }

    public String getName() {
        return name;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * @return the channel, or null for a Cdb over a plain socket
     */
    public SocketChannel getSocketChannel() {
        return channel;
    }

    /**
     * @return the selector that waits for replies, or null for a Cdb over a plain socket
     */
    public Selector getSelector() {
        return selector;
    }

    public CdbSubscription newSubscription() {
        return new CdbSubscription(this);
    }

    public CdbSession startSession(CdbDBType db) throws IOException, ConfException {
        request("START_SESSION", db);
        return new CdbSession(this);
    }

    String[] request(Object... fields) throws IOException, ConfException {
        send(fields);
        return receive();
    }

    void send(Object... fields) throws IOException {
        StringBuilder line = new StringBuilder();
        // A field must not contain a tab, or the receiver splits it into two fields.
        for (int i = 0; i < fields.length; i++)
            line.append(i == 0 ? "" : "\t").append(fields[i]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF puts a two-byte length before the modified UTF-8 text. A line over 65535
        // encoded bytes throws here and is never sent.
        new DataOutputStream(bytes).writeUTF(line.toString());
        if (channel == null) {
            socket.getOutputStream().write(bytes.toByteArray());
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes.toByteArray());
        // A non-blocking write may take only part of the buffer, so this loops until it is all
        // written.
        while (buf.hasRemaining())
            channel.write(buf);
    }

    /**
     * @throws ConfException with an EOFException as cause when the server closed the socket, or
     *                       with the server's message when it answered with an error
     */
    String[] receive() throws IOException, ConfException {
        byte[] msg = new byte[2];
        readFully(msg, 0);
        // The first two bytes are the big-endian length. Bytes 0x01 0x02 give 258 more bytes, a
        // 260-byte buffer. The length is kept so readUTF can parse the whole buffer.
        msg = Arrays.copyOf(msg, 2 + (((msg[0] & 0xff) << 8) | (msg[1] & 0xff)));
        readFully(msg, 2);
        // A limit of -1 keeps trailing empty fields, so an absent value at the end still counts as
        // a field.
        String[] fields = new DataInputStream(new ByteArrayInputStream(msg)).readUTF().split("\t", -1);
        // An ERR reply must carry the message as its second field.
        if (fields[0].equals("ERR"))
            throw new ConfException(fields[1]);
        return fields;
    }

    private void readFully(byte[] b, int off) throws IOException, ConfException {
        if (channel == null) {
            try {
                // DataInputStream.readFully takes exactly the bytes asked for, so nothing past
                // this message is taken from the socket.
                new DataInputStream(socket.getInputStream()).readFully(b, off, b.length - off);
            } catch (EOFException e) {
                throw new ConfException("CDB socket " + name + " closed", e);
            }
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(b, off, b.length - off);
        while (buf.hasRemaining()) {
            // A read of -1 means the server closed the connection.
            if (channel.read(buf) < 0)
                throw new ConfException("CDB socket " + name + " closed", new EOFException());
            // The selector only waits while bytes are still missing. The selected keys are cleared
            // after each wake-up because the selector keeps them otherwise.
            if (buf.hasRemaining()) {
                selector.select();
                selector.selectedKeys().clear();
            }
        }
    }
}
