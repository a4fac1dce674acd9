package com.hp.webapp.tablerock.devkit.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to a device's web server over which Proxy sends requests and reads replies.
 * Subclasses open it over a socket or a Dot4 channel and set m_input and m_output.
 */
public abstract class ConnectionStream
{
    /** buffer size of the connection's sockets */
    protected static final int BUFFER_SIZE = 8192;

    protected String m_address;
    protected InputStream m_input = null;
    protected OutputStream m_output = null;

    public ConnectionStream(String address)
    {
        m_address = address;
    }

    public InputStream getInputStream()
    {
        return m_input;
    }

    public OutputStream getOutputStream()
    {
        return m_output;
    }

    public int getBufferSize()
    {
        return BUFFER_SIZE;
    }

    public abstract void openConnection(boolean secure) throws IOException;

    public abstract void closeConnection() throws IOException;

    public abstract void reOpenConnection(boolean secure) throws IOException;

    public abstract void checkConnection();

    public abstract boolean isConnectionClosed();
}
