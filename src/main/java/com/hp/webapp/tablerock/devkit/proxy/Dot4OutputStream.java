/*
 * Presents a StreamsInterface as a java.io.OutputStream for the output side of a
 * Dot4ConnectionStream, alongside Dot4InputStream on the same interface. Each write form ends in
 * one call to writeOneByte or writeByteArray, and on each path a false result or a caught
 * d4Channel error ends in IOException.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.LogFile;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream over a StreamsInterface. Link and security errors from the d4Channel layer are
 * logged, and a write that fails or reports false throws IOException.
 */
public class Dot4OutputStream extends OutputStream {

	private StreamsInterface streamsInterface = null;
	private String m_address= null;

	// constructor
	public Dot4OutputStream(StreamsInterface si, String address) {
		streamsInterface = si;
		m_address = address;
	}

	/**
	 * Passes w unchanged to writeOneByte; if a link or security error is caught, bSuccessful stays
	 * false, so the error is logged to both the debug output and the log file and then still
	 * surfaces as IOException.
	 */
	public void write(int w) throws IOException {
		int writeThis = w;
		boolean bSuccessful = false;

		try {
			bSuccessful = streamsInterface.writeOneByte(writeThis);
		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.println("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: d4Channel library not found, " + ule.getMessage(), 1);
			LogFile.msg("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: d4Channel library not found, " + ule.getMessage());
		} catch (SecurityException se) {
			DebugOutput.println("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: problem with d4Channel, " + se.getMessage(), 1);
			LogFile.msg("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: problem with d4Channel, " + se.getMessage());
		}
		if (!bSuccessful) {
			throw new IOException("-------> Dot4OutputStream: ("+
				m_address + ") " + "write failed");
		}
	}

	/**
	 * Sends the whole array in one writeByteArray call, with the same failure handling as
	 * write(int).
	 */
	public void write(byte arr[]) throws IOException {

		byte arrayToWrite[] = arr;
		boolean bSuccessful = false;

		try {
			bSuccessful = streamsInterface.writeByteArray(arrayToWrite);
		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.println("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: d4Channel library not found, " + ule.getMessage(), 1);
			LogFile.msg("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: d4Channel library not found, " + ule.getMessage());
		} catch (SecurityException se) {
			DebugOutput.println("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: problem with d4Channel, " + se.getMessage(), 1);
			LogFile.msg("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: problem with d4Channel, " + se.getMessage());
		}
		if (!bSuccessful) {
			throw new IOException("-------> Dot4OutputStream: ("+
				m_address + ") " + "write failed");
		}
	}

	public void write(byte arr[], int off, int len) throws IOException {
		int numberBytesToWrite = len;
		int offset = off;
		byte arrayToWrite[] = arr;
		byte offsetArrayToWrite[] = new byte[numberBytesToWrite];
		boolean bSuccessful = false;
			

		// The test covers the range off to off+len-1; for a 10-byte array, off 8 and len 3 would
		// throw.
		if (offset < 0 || numberBytesToWrite < 0 
				|| offset + numberBytesToWrite > arrayToWrite.length) {
			throw new IndexOutOfBoundsException("-------> Dot4OutputStream: ("+
							m_address + ") " +
							"offset or len parameter is invalid");
		}

		// Copies the requested slice into its own array because writeByteArray takes a whole
		// array; off 2 and len 3 send arr[2], arr[3] and arr[4], and len 0 sends an empty array.
		for (int i = 0; i < offsetArrayToWrite.length; i++) {
			offsetArrayToWrite[i] = arrayToWrite[i + offset];
		}
		try {
			bSuccessful = streamsInterface.writeByteArray(offsetArrayToWrite);
		} catch (UnsatisfiedLinkError ule) {
			DebugOutput.println("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: d4Channel library not found, " + ule.getMessage(), 1);
			LogFile.msg("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: d4Channel library not found, " + ule.getMessage());
		} catch (SecurityException se) {
			DebugOutput.println("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: problem with d4Channel, " + se.getMessage(), 1);
			LogFile.msg("-------> Dot4OutputStream: ("+
				m_address + ") " +
				"write error: problem with d4Channel, " + se.getMessage());
		}
		if (!bSuccessful) {
			throw new IOException("-------> Dot4OutputStream: ("+
				m_address + ") " + "write failed");
		}
	}

	/**
	 * Only runs OutputStream.close, which does nothing; the StreamsInterface is left for
	 * Dot4ConnectionStream to close.
	 */
	public void closeConnection() throws IOException {
		super.close();
	}


}
