package com.ralnetra.conf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens the sockets that the API uses to talk to the CDB server.
 */
public class SocketFactory {
    /**
     * @param owner the object the socket is opened for
     * @return a socket connected to address and port
     */
    public static Socket getSocket(Object owner, InetAddress address, int port)
            throws IOException {
        // The owner is not used here. The connect blocks until it succeeds or throws IOException.
        return new Socket(address, port);
    }
}
