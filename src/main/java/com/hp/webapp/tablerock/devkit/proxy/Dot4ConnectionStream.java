package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;

import java.io.IOException;

/**********************************************************************
 * This class is similar to other ConnectionStream classes, it's implementing
 * an interface that uses Dot4 to establish a connection with a host.
 *
 * Note: The constructor of this Class expects to have an connection address,
 * the jetDirect port number, the NET service name and a time out value.
 * If the port number is not known, it can be left out and defaults to -1.
 **********************************************************************/

public class Dot4ConnectionStream extends ConnectionStream {
	/**
	 * Starts closed, so the first openConnection builds the StreamsInterface and the stream
	 * wrappers.
	 */
	private boolean m_isClosed = true;
	private Integer m_creationTimeOut;
	private Integer m_readingTimeOut;
	private Integer m_jdPortNum;
	private String m_serviceName;
	private StreamsInterface m_streamsInterface = null;
	/**
	 * Counts threads between openConnection and closeConnection, including ones still waiting. The
	 * channel is torn down only when this falls to zero.
	 */
	private int m_nThreadNum;

/* ---------------------------------------------------------
 *
 *  Dot4 Constructor
 *
 * ---------------------------------------------------------*/
	public Dot4ConnectionStream(String address, Integer portNum, 
			String serviceName, Integer time_out) {
		super(address);
		m_jdPortNum = portNum;
		m_serviceName = serviceName;
		m_creationTimeOut = time_out;
		m_readingTimeOut = time_out;
		m_nThreadNum = 0;
	}
	/**
	 * Without a port, -1 is stored to mean the jetDirect port is unknown.
	 */
	public Dot4ConnectionStream(String address, 
						String serviceName, Integer time_out) {
		super(address);
		m_serviceName = serviceName;
		m_jdPortNum = new Integer(-1);
		m_creationTimeOut = time_out;
		m_readingTimeOut = time_out;
		m_nThreadNum = 0;
	}

/* ---------------------------------------------------------
 *
 *  reOpenConnection method
 *
 * ---------------------------------------------------------*/
	public synchronized void reOpenConnection(boolean secure) {

		// Needs a StreamsInterface built by an earlier openConnection. An IOException from close
		// or reopen is discarded, so the caller gets no sign of failure.
		try {
			// Make sure the StreamsInterface is closed, then re-open it
			m_streamsInterface.close();

			m_streamsInterface.openADot4ChannelNetName();

		} catch(IOException e) {
		}
	}

/* ---------------------------------------------------------
 *
 *  openConnection method
 *
 * ---------------------------------------------------------*/
	public synchronized void openConnection(boolean secure) throws IOException {
		// Raised before the open check, so a waiting thread keeps the holder's closeConnection
		// from tearing the channel down.
		m_nThreadNum++;

		// The caller waits on this object's monitor, which releases the lock, until
		// closeConnection notifies. It then returns and uses the streams the earlier thread
		// opened. An interrupt also ends the wait, with only a log line.
		if ( !m_isClosed) {
			DebugOutput.println("------> Dot4ConnectionStream: ("+
							m_address + ") "+
							"in openConnection(), " +
							"m_nThreadNum, " + m_nThreadNum +
							", waiting to be notified" , 3);
			try {
				wait();
			} catch (InterruptedException ie) {
				DebugOutput.println("------> Dot4ConnectionStream: ("+
								m_address + ") "+
								"thread was interrupted!", 1);
			}

			DebugOutput.println("------> Dot4ConnectionStream: ("+
							m_address + ") "+
							"Yippie, I'm free: " +
							"m_nThreadNum = " + m_nThreadNum, 3);
		} else {
			if ( m_streamsInterface == null ) {
				DebugOutput.println("------> Dot4ConnectionStream: ("+
								m_address + ") "+
								"openConnection(), going to build new " +
								"StreamsInterface object"+
								", m_nThreadNum = " + m_nThreadNum, 3);
				// Built once per stream object; after a close, later opens reuse it and reopen the
				// channel instead.
				m_streamsInterface = new StreamsInterface(m_address, 
									m_jdPortNum, m_serviceName);
			} else {
				DebugOutput.println("------> Dot4ConnectionStream: ("+
								m_address + ") "+
								"openConnection(), going to use existing " +
								"StreamsInterface object"+
								", m_nThreadNum = " + m_nThreadNum, 3);
				// by calling this, we open the Dot4 using the NetName service
				m_streamsInterface.openADot4ChannelNetName();
			}

			// New wrappers on every open, both sharing the one StreamsInterface.
			m_output = new Dot4OutputStream(m_streamsInterface, 
							m_address);
			m_input = new Dot4InputStream(m_streamsInterface, 
							m_address);

			m_isClosed = false;
		}
	}

/* ---------------------------------------------------------
 *
 *  closeConnection method
 *
 * ---------------------------------------------------------*/
 	public synchronized void closeConnection() throws IOException {
		DebugOutput.println("------> Dot4ConnectionStream: ("+
								m_address + ") "+
								"closeConnection(), m_nThreadNum = " +
								m_nThreadNum, 3);
		// A close with the count already at zero does nothing, not even notify.
		if (m_nThreadNum > 0) {
			m_nThreadNum--;

			// Only the last thread out closes the channel; earlier ones only hand over via notify.
			if (m_nThreadNum <= 0) {
				try {
					if (!isConnectionClosed()) {
						DebugOutput.println("------> Dot4ConnectionStream: ("+
									m_address + ") "+
									"closing streams" +
									", m_nThreadNum = " + m_nThreadNum, 3);
						// The native channel is closed before the wrappers, whose closeConnection
						// only calls the base close.
						m_streamsInterface.close();
						((Dot4InputStream) m_input).closeConnection();// Input is closed first
						((Dot4OutputStream) m_output).closeConnection();
						m_isClosed = true;
					}
				} catch (IOException ioe) {
					DebugOutput.println("------> Dot4ConnectionStream: ("+
									m_address + ") "+
									"closeConnection error, " +
									"(Thread number " + m_nThreadNum +
									", notifying next thread): " +
									ioe.getMessage(), 1);
	
					// Even on failure the stream is marked closed and one waiter is released
					// before rethrowing, so no thread stays blocked on this error.
					m_isClosed = true;
					notify();
					throw ioe;
				}
			}
			notify();
			DebugOutput.println("------> Dot4ConnectionStream: ("+
							m_address + ") "+
							"Notified next thread it may proceed...", 3);
		}
	} //----- end closeConnection

	
/* ---------------------------------------------------------
 *
 * setDLLPath
 *
 * ---------------------------------------------------------*/

	public void
	setDLLPath(String path) {
	} //----- end setDLLPath

/* ---------------------------------------------------------
 *
 * isConnectionClosed
 *
 * ---------------------------------------------------------*/
	
	public boolean
	isConnectionClosed() {
		return m_isClosed;
	} //----- end isConnectionClosed

/* ---------------------------------------------------------
 *
 * setPortNumber
 * Sets the jetdirect port number that this stream will
 * start its DOT4 connection with
 *
 * ---------------------------------------------------------*/

	public void
	setPortNumber(int port) {
		// Only used when a StreamsInterface is built; one already built keeps the port it was
		// given.
		m_jdPortNum = new Integer(port);
	}

/* ---------------------------------------------------------
 *
 * getPortNumber
 * Gets the jetdirect port number that this stream will
 * start its DOT4 connection with
 *
 * ---------------------------------------------------------*/

	public int
	getPortNumber() {
		// Throws NullPointerException if the four-argument constructor got a null port.
		return m_jdPortNum.intValue();
	}

/* ---------------------------------------------------------
 *
 * checkConnection
 *	 Tries to open the Dot4 channel again; a failure is only
 *	 logged.
 * ---------------------------------------------------------*/
 	public void
	checkConnection() {
		try {
			// Not synchronized, and needs a StreamsInterface already built by openConnection.
			m_streamsInterface.openADot4ChannelNetName();

		} catch(IOException ioe) {
			DebugOutput.println("------> Dot4ConnectionStream: ("+
							m_address + ") "+
							"checkConnection(): " +
							"Channel is already open or corrupt", 1);
		}
	}

} //------- end Dot4ConnectionStream.java
