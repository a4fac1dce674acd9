/*
 * Wraps a native channel library, loaded once by the static initializer, that opens a device
 * channel in one of three ways: by channel number, by service name, or by network port plus
 * service name. It then exposes native read, write, availability and timeout calls. Each
 * constructor fills the fields and calls the matching open method. Each open method reports a
 * missing or refused library as IOProxyException with errNoLibrary, and a false native result as
 * errInvalidDevice. Before it calls the native close, close checks the m_isClosed flag, which the
 * constructors clear before opening.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.LogFile;

public class StreamsInterface {

    private String m_address;
    private String m_serviceName;
    private int m_channel;
    private int m_jdPortNum;
    /**
     * Starts true and is cleared by every constructor. close calls the native close only while
     * this is false and sets it true after success, so a second close does nothing.
     */
    private boolean m_isClosed = true;
    private int thisChannel;

    //parameterized constructor
    public StreamsInterface(String address, Integer jetDirPort, String serv) throws java.io.IOException {
        // A null jetDirPort throws NullPointerException at the unboxing below, before any open is
        // tried.
        m_address = address;
        m_serviceName = serv;
        m_jdPortNum = jetDirPort.intValue();
        m_channel = 0;
        m_isClosed = false;
        thisChannel = 0;
        // This open retries internally, so the constructor throws only after every attempt has
        // failed.
        openADot4ChannelNetName();
    }

    //parameterized constructor
    public StreamsInterface(String address, String serv) throws java.io.IOException {
        m_address = address;
        m_serviceName = serv;
        // -1 marks the port and channel as unused, because this open passes only the address and
        // service name.
        m_jdPortNum = -1;
        m_channel = -1;
        m_isClosed = false;
        thisChannel = 0;
        openADot4ChannelName();
    }

    //parameterized constructor
    public StreamsInterface(Integer channelID, String addr) throws java.io.IOException {
        m_address = addr;
        m_serviceName = null;
        m_jdPortNum = -1;
        // The channel number alone selects the channel, so no service name is kept.
        m_channel = channelID.intValue();
        m_isClosed = false;
        thisChannel = 0;
        openADot4Channel();
    }

    public void openADot4Channel() throws java.io.IOException {
        boolean retVal = true;

        try {
            // Both a missing library and a SecurityException become errNoLibrary, so callers
            // cannot tell them apart by the code.
            retVal = openCDot4Channel(m_channel, m_address);
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                    "openADot4Channel error: d4Channel library not found, " + ule.getMessage(), 1);
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errNoLibrary);
        } catch (SecurityException se) {
            DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                    "openADot4Channel error: problem with d4Channel, " + se.getMessage(), 1);
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errNoLibrary);
        }

        // The native call returns false when the device or channel could not be opened.
        if (!retVal) {
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errInvalidDevice);
        }

        // Needed when this public method is called again on an instance that close has marked
        // closed.
        m_isClosed = false;
    }

    public void openADot4ChannelName() throws java.io.IOException {
        boolean retVal = true;

        try {
            // Both name-based callers pass true for dontshowdialog.
            retVal = openCDot4ChannelName(m_address, m_serviceName, true);
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                    "openADot4Channel error: d4Channel library not found, " + ule.getMessage(), 1);
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errNoLibrary);
        } catch (SecurityException se) {
            DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                    "openADot4Channel error: problem with d4Channel, " + se.getMessage(), 1);
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errNoLibrary);
        }

        if (!retVal) {
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errInvalidDevice);
        }

        m_isClosed = false;
    }

    // Static class initializer
    static {
        try {
            // A load failure is only logged, so the class still initializes. Later native calls
            // then throw UnsatisfiedLinkError, which the open and close methods catch.
            System.loadLibrary("d4Channel");
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.println("-------> StreamsInterface: () static load error: d4Channel library not found, " +
                    ule.getMessage(), 1);
            LogFile.msg("-------> StreamsInterface: () static load error: d4Channel library not found, " +
                    ule.getMessage());
        } catch (SecurityException se) {
            DebugOutput.println("-------> StreamsInterface: () static load error: problem with d4Channel, " +
                    se.getMessage(), 1);
            LogFile.msg("-------> StreamsInterface: () static load error: problem with d4Channel, " +
                    se.getMessage());
        }
    }

    /**
     * Attempt counter for openADot4ChannelNetName, kept per instance across its recursive calls.
     * It is reset to 0 on success, on interrupt and when attempts run out, so the next open starts
     * fresh.
     */
    public int count = 0;

    public void openADot4ChannelNetName() throws java.io.IOException {
        boolean retVal = true;

        try {
            retVal = openCDot4ChannelNetName(m_address, m_jdPortNum, m_serviceName, true);
            if (retVal) {
                count = 0;
            }
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                    "openADot4Channel error: d4Channel library not found, " + ule.getMessage(), 1);
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errNoLibrary);
        } catch (SecurityException se) {
            DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                    "openADot4Channel error: problem with d4Channel, " + se.getMessage(), 1);
            throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errNoLibrary);
        }

        // Retries by calling itself, sleeping 600 ms after each failure. The first call plus 19
        // retries gives 20 attempts and about 12 s of sleeping. Like the other open methods,
        // exhausting the retries throws errInvalidDevice; an interrupt ends the retries at once.
        if (!retVal) {
            // retry after a short pause, up to 20 attempts
            count++;
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports InterruptedIOException, so callers still
                // receive an IOException subtype.
                count = 0;
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException();
            }
            // Each retry adds one stack frame. After the twentieth failure count reaches 20 and
            // the else branch throws instead of recursing.
            if (count < 20) {
                openADot4ChannelNetName();
            } else {
                count = 0;
                throw new IOProxyException(com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy.errInvalidDevice);
            }
        } else {
            m_isClosed = false;
        }
    }

    // Native methods
    public native boolean openCDot4Channel(int chan, String addr);

    public native boolean openCDot4ChannelName(String addr, String servName, boolean dontshowdialog);

    public native boolean openCDot4ChannelNetName(String addr, int port, String servName, boolean dontshowdialog);


    /**
     * A missing library or a SecurityException during close is only logged. retVal stays true, so
     * the channel is still marked closed.
     */
    public void close() throws java.io.IOException {
        if (!m_isClosed) {
            boolean retVal = true;

            try {
                retVal = closeCDot4Channel();
            } catch (UnsatisfiedLinkError ule) {
                DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                        "close error: d4Channel library not found, " + ule.getMessage(), 1);
                LogFile.msg("-------> StreamsInterface: (" + m_address + ") " +
                        "close error: d4Channel library not found, " + ule.getMessage());
            } catch (SecurityException se) {
                DebugOutput.println("-------> StreamsInterface: (" + m_address + ") " +
                        "close error: problem with d4Channel, " + se.getMessage(), 1);
                LogFile.msg("-------> StreamsInterface: (" + m_address + ") " +
                        "close error: problem with d4Channel, " + se.getMessage());
            }

            if (!retVal) {
                // m_isClosed stays false here, so close can be called again.
                throw new java.io.IOException("-------> StreamsInterface: (" + m_address + ") " + "Failed to close channel!");
            }
            m_isClosed = true;
        }

    }

    public native boolean closeCDot4Channel();

    /**
     * These native calls are not wrapped, so a missing library reaches the caller as
     * UnsatisfiedLinkError.
     */
    public native int read(byte[] buffer);

    public native boolean writeOneByte(int b);

    public native boolean writeByteArray(byte[] buffer);

    public native int available();

    public native void setTimeout(int val);

}
