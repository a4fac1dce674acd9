package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// SocketOpener is responsible for opening the socket needed
// by the connection streams.
class SocketOpener {

    //******************************************** Variables
    protected Socket m_socket = null;             // socket to return
    protected String host; // IP address or FQDN
    protected int port;   // port number
    protected int timeout; // connect timeout in ms, 0 for none
    /**
     * Shared by every opener. Only failure paths set it and nothing clears it, so it holds the
     * most recent failure, not the result of the last call.
     */
    protected static ErrorCodesFromProxy m_lastError;

    /**
     * Returns null when the socket cannot be created, and the cause is then read through
     * getLastError. A secure socket whose handshake fails is closed and null is returned too.
     */
    public static Socket openSocket(String host, int port, int timeout, boolean ssl) {

        SocketOpener opener = new SocketOpener(host, port, timeout, ssl);
        return opener.getSocket();

    }

    //******************************************** Constructor
    protected SocketOpener(String host, int port, int timeout, boolean secure) {
        // Both fields keep the caller's values even when a secure connection ignores the port and
        // uses 443.
        this.host = host;
        this.port = port;
        this.timeout = timeout;

        if (secure == false) {
            m_socket = getStandardSocket(host, port);
        } else {
            // secure connections always go to port 443
            m_socket = getSecureSocket(host, 443);
        }
    }

    //******************************************** getStandardSocket
    // create a socket on the specified device server and port
    // and return the socket as a value
    protected Socket getStandardSocket(String host, int port) {
        // Stays null if the connect throws, which is how callers see the failure.
        Socket retSocket = null;

        // create a socket
        try {
            // allocating a socket, if the connection doesn't go through, an IOException will be thrown
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            retSocket = socket;

        } catch (IOException ioe1) {
            DebugOutput.println("-------> SocketOpener: (" + host + ":" + port + ") " +
                    "getRegularSocket(), regular socket could not be created (" +
                    ioe1.getMessage() + ")", 1);
            // if this fails, port is probably wrong
            setLastError(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errConnectionTimeout);

        }

        return retSocket;
    }


    //******************************************** getSecureSocket
    protected Socket getSecureSocket(String host, int port) {
        Socket retSocket = null;

        try {
            // Try to allocate an SSL socket, if the connection
            // does not go through, an IOException will be thrown
            SSLSocketFactory sslFactory = (SSLSocketFactory) ProxySSLSocketFactory.getDefault();
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            retSocket = sslFactory.createSocket(socket, host, port, true);
        } catch (IOException ioe1) {
            DebugOutput.println("-------> SocketOpener: (" + host + ":" + port + ") " +
                    "getSecureSocket(), SSL socket could not be created, " + ioe1.getMessage(), 1);
            // if this fails, port could be incorrect
            setLastError(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errConnection);
        }

        // Skipped when creation already failed. If the handshake throws, errConnection is recorded
        // and the socket is closed, so null is returned.
        try {
            // you must do the SSL handshake before extracting the socket's InputStream!
            if (retSocket != null)
                ((SSLSocket) (retSocket)).startHandshake();
        } catch (IOException ioe2) {
            DebugOutput.println("-------> SocketOpener: (" + host + ":" + port + ") " +
                    "getSecureSocket(), could not perform handshake on SSL socket, " + ioe2.getMessage(), 1);
            // if this fails, key could be corrupt, etc
            setLastError(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errConnection);
            try {
                retSocket.close();
            } catch (IOException ioe3) {
            }
            retSocket = null;
        }
        return retSocket;
    }

    //******************************************** getSocket
    // getSocket returns the opened socket
    protected Socket getSocket() {
        return m_socket;
    }

    //*************************************************************
    public static com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy getLastError() {
        return m_lastError;
    }

    protected static void setLastError(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy code) {
        m_lastError = code;
    }

}
