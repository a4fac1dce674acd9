/*
 * Presents a StreamsInterface as a java.io.InputStream; Dot4ConnectionStream builds one per open
 * as its input side, next to a Dot4OutputStream on the same interface. Single-byte reads go
 * through the ranged read, which fills a scratch buffer and copies into the caller's array. The
 * read methods log native d4Channel errors and rethrow them as IOException, while available() logs
 * them and reports 0.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.LogFile;

import java.io.IOException;
import java.io.InputStream;

public class Dot4InputStream extends InputStream {

	/**
	 * Shared with the Dot4OutputStream built from the same StreamsInterface; nothing in this class
	 * closes it.
	 */
	private StreamsInterface streamsInterface = null;
	private String m_address= null;

	public Dot4InputStream(StreamsInterface si, String address) {
		streamsInterface = si;
		m_address = address;
	}
	/**
	 * A one-byte call to read(byte[], int, int) that returns the byte as 0..255, or -1 when that
	 * read reports end of stream.
	 */
	public int read() throws IOException {

		byte arrayToRead[] = new byte[1];
		int numBytesRead = -1;

		try {
			numBytesRead = read(arrayToRead, 0, 1);
			if (numBytesRead != -1) {
				// The mask keeps a data byte of 0xFF from coming back as -1, which callers would
				// take for end of stream; byte -1 becomes 255.
				return(arrayToRead[0] & 0xFF);
			} else {
				return(numBytesRead);
			}

		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"read error: d4Channel library not found, " + ule.getMessage(), 5);
			throw new IOException();
		} catch (SecurityException se) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"read error: problem with d4Channel, " + se.getMessage(), 5);
			throw new IOException();
		}
	}

	/**
	 * Hands the whole array to StreamsInterface.read and returns its count as is, with no bounds
	 * check.
	 */
	public int read(byte arr[]) throws IOException {

		byte arrayToRead[] = arr;
		int numOfRead = -1;

		try {
			numOfRead = streamsInterface.read(arrayToRead);
			return(numOfRead);

		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"read error: d4Channel library not found, " + ule.getMessage(), 1);
			throw new IOException();
		} catch (SecurityException se) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"read error: problem with d4Channel, " + se.getMessage(), 1);
			throw new IOException();
		}
	}

	public int read(byte arr[], int off, int len) throws IOException {
		byte arrayToRead[] = arr;
		int bytesLoaded = 0;
		int offset = off;
		int numberBytesToRead = len;
		byte offsetArrayToRead[] = new byte[numberBytesToRead];
			

		// A range past the array, such as off 6 and len 5 on a 10-byte array, throws
		// IndexOutOfBoundsException; len 0 returns 0 without touching the channel.
		if (offset < 0 || numberBytesToRead < 0 || offset + numberBytesToRead > arrayToRead.length) {
			throw new IndexOutOfBoundsException("-------> Dot4InputStream: ("+
							m_address + ") " +
							"Offset or len parameter is invalid");
		}
		else if (numberBytesToRead == 0) {
			return 0;
		}

		try {
			// The channel only sees a buffer of len bytes, so it cannot write outside the caller's
			// range.
			bytesLoaded = streamsInterface.read(offsetArrayToRead);
		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"read error: d4Channel library not found, " + ule.getMessage(), 1);
			throw new IOException();
		} catch (SecurityException se) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"read error: problem with d4Channel, " + se.getMessage(), 1);
			throw new IOException();
		}

		// Only the bytesLoaded bytes read are copied (none at end of stream); the rest of arr is
		// left as it was.
		for (int i=0; i<bytesLoaded; i++) {
			// For off 4, len 3 and two bytes loaded, arr[4] and arr[5] are set and 2 is returned.
			arrayToRead[i + offset] = offsetArrayToRead[i];
		}

		return(bytesLoaded);
	}

	public int available() {
		int numAvailableBytes = 0;

		try {
			numAvailableBytes = streamsInterface.available();
			return(numAvailableBytes);

		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"available() error: d4Channel library not found, " + ule.getMessage(), 1);
			LogFile.msg("-------> Dot4InputStream: ("+
				m_address + ") " +
				"available() error: d4Channel library not found, " + ule.getMessage());
		} catch (SecurityException se) {
			DebugOutput.println("-------> Dot4InputStream: ("+
				m_address + ") " +
				"available() error: problem with d4Channel, " + se.getMessage(), 1);
			LogFile.msg("-------> Dot4InputStream: ("+
				m_address + ") " +
				"available() error: problem with d4Channel, " + se.getMessage());
		}

		// the channel could not be queried
		return(0);
	}

	/**
	 * Only runs InputStream.close, which does nothing; Dot4ConnectionStream.closeConnection closes
	 * the StreamsInterface just before calling this.
	 */
	public void closeConnection() throws IOException {
		super.close();
	}

} //---------- end of Dot4InputStream
