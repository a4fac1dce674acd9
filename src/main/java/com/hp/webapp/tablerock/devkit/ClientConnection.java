/*
 * Sends a request string to a host and port over a new socket for each call, and returns
 * everything the peer writes until it closes the stream. When opening the socket or writing
 * throws, the text of a fixed local backup file is returned instead. Only a failure to read that
 * file reaches the caller, as an EnumerationException. Errors are logged, and the latest one is
 * kept in m_lastError for getLastError.
 */
package com.hp.webapp.tablerock.devkit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens a socket to a client on a given port, sends it a request and
 * reads back the response.  If the connection fails, the response is
 * read from a backup file instead.
 */
public class ClientConnection
{
    public ClientConnection(String clientName)
    {
        m_clientName = clientName;
        m_clientPort = DefaultPort;
        m_lastError  = null;
    }
    
    public ClientConnection(String clientName, int port)
    {
        m_clientName = clientName;
        m_clientPort = port;
        m_lastError  = null;
    }
    
    public String getLastError()
    {
        return m_lastError;
    }
    
    public String SendRequest(String request) throws EnumerationException
    {
        // The socket is closed when the block exits, whether the reply was read or an exception
        // was thrown.
        try (Socket theClient = OpenSocket())
        {
            OutputStream wrtStream = theClient.getOutputStream();
            wrtStream.write(request.getBytes());
            // ReadString catches its own errors and returns null, so a failed read yields null
            // here rather than the backup text.
            return ReadString(theClient);
        }
        catch(Exception ex)
        {
            m_lastError = ex.toString();
            DebugOutput.println("--> ClientConnection, SendRequest(): exception thrown: "
                                +m_lastError,1);
        
        //try statusclient.txt for backup testing.
            try{
                // m_lastError still holds the socket error at this point. The file's lines are
                // joined with "\n", so a final line without a newline gains one.
                BufferedReader brdr = new BufferedReader(new FileReader(backupFilename));

                StringBuffer sBuf = new StringBuffer();

                // ready() is false at end of file, which ends the loop.
                while(brdr.ready())
                {
                    sBuf.append(brdr.readLine());
                    sBuf.append("\n");
                }

                brdr.close();
                brdr = null;

                return(sBuf.toString());
            }
            catch(IOException ioe)
            {
                DebugOutput.println("--> ClientConnection, SendRequest(): file error: "
                    +ioe.toString(),1);
                LogFile.msg("ClientConnection: "+ioe.toString());
                throw new EnumerationException(ioe.toString());
            }
        }
        
        
    }
    
    protected String ReadString(Socket clientSocket)
    {
        try
        {
            InputStream inStream = clientSocket.getInputStream();
            StringBuffer message = new StringBuffer();
            // Reads in chunks of 2048 bytes, half of maxBufSize. The loop ends only at end of
            // stream, so the peer must close its side before this returns.
            byte[] readBuf = new byte[maxBufSize/2];
            int iSize = 0;
            while(-1 != (iSize = inStream.read(readBuf)))
            {
                message.append(new String(readBuf,0,iSize));
            }
            return message.toString();
        }
        catch(Exception ex)
        {
            m_lastError = ex.toString();
            DebugOutput.println("--> ClientConnection, ReadString(): exception thrown: "
                                +m_lastError,1);
            LogFile.msg(m_lastError);
            return null;
        }
    }
    
    protected Socket OpenSocket() throws IOException, UnknownHostException
    {
        try
        {
            // UnknownHostException is a subclass of IOException, so the first handler catches it;
            // both handlers log and rethrow the same exception.
            return new Socket(m_clientName, m_clientPort);
        }
        catch(UnknownHostException ex)
        {
            m_lastError = ex.toString();
            DebugOutput.println("--> ClientConnection, OpenSocket(): exception thrown: "
                                +m_lastError,1);
            LogFile.msg(m_lastError);
            throw ex;
        }
        catch(IOException ex)
        {
            m_lastError = ex.toString();
            DebugOutput.println("--> ClientConnection, OpenSocket(): exception thrown: "
                                +m_lastError,1);
            LogFile.msg(m_lastError);
            throw ex;
        }
        
    }
    
    protected String m_clientName;
    protected int    m_clientPort;
    protected String m_lastError;
    private final int maxBufSize = 4096;
    protected final String backupFilename = "c:/statusclient.txt";
    final public int DefaultPort = 5226;   //default port of the remote client
}
