package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;

import java.io.IOException;

/**
 * Connection stream over a plain or SSL socket to address and port. It is shared by threads that
 * pair each openConnection with a closeConnection.
 */
public class EIOConnectionStream extends ConnectionStream {
    private int m_portNo;
    private int m_timeOut;
    private java.net.Socket m_socket;
    private boolean m_isClosed;
    private Integer m_creationTimeOut;
    private Integer m_readingTimeOut;
    /**
     * Counts open-close pairs in progress, waiters included. The socket closes only when this
     * falls to zero.
     */
    private int m_nThreadNum;

    public EIOConnectionStream(String address, Integer port_no, Integer time_out) {
        super(address);
        m_portNo = port_no.intValue();
        m_timeOut = time_out.intValue();
        m_creationTimeOut = time_out;
        m_readingTimeOut = time_out;
        m_isClosed = true;
        m_nThreadNum = 0;
    }

    /* -----------------------------------------------------------
     *
     *  openConnection
     *
     *  If the connection is closed, a new socket is opened.
     *  Otherwise the calling thread waits until the thread
     *  holding the connection closes it.
     * ------------------------------------------------------------------*/
    public synchronized void openConnection(boolean secure) throws IOException {
        // Raised before the check, so a waiting thread keeps the current holder's close from
        // shutting the socket.
        m_nThreadNum++;
        DebugOutput.println("------> EIOConnectionStream: (" +
                m_address + ") " +
                ", ThreadNum just went to = " + m_nThreadNum +
                ", isClosed = " + m_isClosed, 3);

        // After notify, the waiter returns and uses the socket the earlier thread opened. An
        // interrupt ends the wait silently.
        if (m_isClosed == false) {
            try {
                DebugOutput.println("------> EIOConnectionStream: (" +
                        m_address + ") " +
                        "waiting...", 3);
                wait();
            } catch (InterruptedException e) {
            }
        } else {
            try {
                createEIOSocket(secure);

                // Only logging; a null socket cannot get here because createEIOSocket throws
                // first.
                if (m_socket != null) {
                    if (secure)
                        DebugOutput.println("------> EIOConnectionStream: (" +
                                m_address + ") " +
                                "Got an SSL socket", 3);
                    else
                        DebugOutput.println("------> EIOConnectionStream: (" +
                                m_address + ") " +
                                "Got a socket", 3);
                }

                m_output = m_socket.getOutputStream();
                m_input = m_socket.getInputStream();
                m_isClosed = false;
            } catch (java.net.SocketException se) {
                // Rethrown as IOException tagged with the address. m_isClosed stays true, so a
                // later open tries a fresh socket.
                throw new IOException("------> EIOConnectionStream: (" +
                        m_address + ") " +
                        "openConnection error, " + se.getMessage());
            } catch (IOException ioe) {
                DebugOutput.println("------> EIOConnectionStream: (" +
                        m_address + ") " +
                        ": " + ioe.getMessage(), 1);
                throw ioe;
            }
        }
    } //--- end openConnection

    /**
     *  Closes the current socket and opens a new one.
     **/
    public void
    reOpenConnection(boolean secure) throws IOException {
        // Not synchronized and needs an existing socket. m_isClosed and the thread count are left
        // as they were.
        m_socket.close();
        m_socket = null;//null out the socket
        createEIOSocket(secure);

        if (secure)
            DebugOutput.println("------> EIOConnectionStream: (" +
                    m_address + ") " +
                    "reOpenConnection: Got an SSL socket", 3);
        else
            DebugOutput.println("------> EIOConnectionStream: (" +
                    m_address + ") " +
                    "reOpenConnection: Got a socket", 3);

        m_output = m_socket.getOutputStream();
        m_input = m_socket.getInputStream();
    } //-- end reOpenConnection


    /* -----------------------------------------------------------
     *
     *  closeConnection -- this routine works off the m_nThreadNum
     * 			method.  If there are 0 threads active, then the
     *			connection is closed.
     *
     * ------------------------------------------------------------------*/
    public synchronized void
    closeConnection() throws IOException {
        DebugOutput.println("------> EIOConnectionStream: (" +
                m_address + ") " +
                "Closing, ThreadNum = " + m_nThreadNum, 3);
        if (m_nThreadNum > 0) {
            m_nThreadNum--;

            DebugOutput.println("------> EIOConnectionStream: (" +
                    m_address + ") " +
                    "Closing, ThreadNum just went to " + m_nThreadNum, 3);

            // Only the last closer shuts the socket. m_isClosed is set first, so the stream reads
            // as closed even if close throws.
            if (m_nThreadNum <= 0) {
                if (m_socket != null) {
                    DebugOutput.println("------> EIOConnectionStream: (" +
                            m_address + ") " +
                            "Socket is not null, closing", 3);
                    m_isClosed = true;
                    m_socket.close();
                    m_socket = null;
                }
            }
            // Wakes one waiter, which carries on with the socket if it is still open.
            notify();
            DebugOutput.println("------> EIOConnectionStream: (" +
                    m_address + ") " +
                    "Notified next thread it may proceed...", 3);
        }

    } //---- end closeConnection

    public boolean
    isConnectionClosed() {
        return (m_isClosed);
    } //------- end isConnectionClosed

    /**
     * createEIOSocket
     * Opens a plain or SSL socket and sets its timeout and buffer sizes.
     **/
    private void
    createEIOSocket(boolean secure) throws IOException, java.net.SocketException {
        // Runs on every socket creation; Security.addProvider changes nothing if a provider of
        // that name is already installed.
        java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());

        /* --- Now open the connection with potentially two different schemes ---- */

        m_socket = com.hp.webapp.tablerock.devkit.proxy.SocketOpener.openSocket(
                m_address, m_portNo, m_creationTimeOut, secure);

        // SocketOpener signals failure with null. Its last error text is carried in the exception.
        if (m_socket == null) {
            throw new com.hp.webapp.tablerock.devkit.proxy.IOProxyException(
                    com.hp.webapp.tablerock.devkit.proxy.SocketOpener.getLastError());
        }

        /* ---- all done now set some socket based parms... --- */

        m_socket.setSoTimeout(m_readingTimeOut.intValue());
        // Send and receive buffers take the same size from getBufferSize.
        m_socket.setSendBufferSize(getBufferSize());
        m_socket.setReceiveBufferSize(getBufferSize());

    } //--- end createEIOSocket

    /* -----------------------------------------------------------
     *
     *  checkConnection
     *  An EIO connection cannot be checked, so the socket is
     *  closed and dropped and the stream is marked as closed.
     */
    public void
    checkConnection() {
        DebugOutput.println("------> EIOConnectionStream: (" +
                m_address + ") " +
                "Entering checkConnection", 3);
        // Closes and drops the socket. The next openConnection sees the stream closed and creates a
        // new socket; the thread count is untouched.
        try {
            if (m_socket != null)
                m_socket.close();
        } catch (IOException ioe) {
        }
        m_socket = null;
        m_isClosed = true;
        DebugOutput.println("------> EIOConnectionStream: (" +
                m_address + ") " +
                "In checkConnection ... just killed the socket" +
                " and set m_isClosed flag to true", 3);
    } //--- end checkConnection

}
