/*
 * Probes a device over HTTP to classify how it is reached, answering NETWORK, NETWORKEXBOX or
 * NETWORKSIM. getConnectionType builds a request with HttpRequest, opens an EIOConnectionStream on
 * the given port and runs the exchange through the inherited openConnection,
 * sendHttpRequestToDevice, receiveHttpResponseFromDevice and endProcessing. A 301 reply leads to
 * one follow-up request through handleHTTP301Exception, using the inherited connection fields. IO
 * failures fall back to a second probe on port 8088 or to NETWORKEXBOX.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.HttpRequest;

import java.io.BufferedInputStream;
import java.io.IOException;

public class UtilityProxy extends Proxy {
    //*************************************************************
    public String getConnectionType(String address, int port, String request, String method,
                                    Boolean useSimulatorConn) {
        // Stays NETWORK on success, after a handled 301, and when a non-IO exception reaches the
        // outermost catch.
        String returnVal = "NETWORK";
        ConnectionStream connectionStream = null;
        String requestStr = null;

        // Stored in the inherited field so the log lines in handleHTTP301Exception name this
        // device.
        m_devAddress = address;
        DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                "entering getConnectionType...", 5);

        try {
            try {
                DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                        "Generating HTTP request...", 3);

                // generate the HTTP request
                HttpRequest req = new HttpRequest();

                // set the device address
                req.setAddress(address);

                // set the request method if one was given
                if (method != null) {
                    req.setMethod(method);
                }
                // Kept outside the inner try so the port 8088 probe can resend the same request.
                requestStr = req.createRequest(request);

                connectionStream = new EIOConnectionStream(address, new Integer(port), new Integer(5000));

                try {

                    DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                            "Opening EIOConnectionStream, port " + port + "...", 3);
                    // Open, send and receive must run in this order; any IOException among them is
                    // replaced by a generic one.
                    openConnection(connectionStream);

                    sendHttpRequestToDevice(requestStr);
                    String sData = new String(receiveHttpResponseFromDevice());

                    DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                            "Proxy received: " + sData, 5);

                } catch (IOException ioe) {
                    DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                            "Proxy IO error:" + ioe.getMessage(), 1);


                    // The cause is only logged. The new IOException is caught by the enclosing
                    // handler, which picks the fallback.
                    throw new IOException("Getting content from EIO device in Proxy failed");
                } catch (HTTPException http) {
                    DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                            "Proxy HTTP exception:" + http.getMessage(), 1);

                    // Only a 301 is followed. handleHTTP301Exception logs its own HTTP and IO
                    // failures, so returnVal stays NETWORK even if the follow-up fails.
                    if (http instanceof HTTP301Exception) {
                        handleHTTP301Exception();
                    } else {

                        throw new IOException("Getting content from EIO device in Proxy failed");
                    }
                } finally {
                    // Runs on every path, including after a redirect, before any fallback probe
                    // opens its own connection.
                    endProcessing();
                }

            } catch (IOException existsEx) {
                DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                        "IOException: " + existsEx.getMessage(), 1);
                // A null useSimulatorConn is treated as false.
                if (useSimulatorConn != null && useSimulatorConn.booleanValue() == true) {
                    DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                            "trying port 8088...", 1);
                    returnVal = trySimulatorConnection(address, requestStr);
                } else {
                    returnVal = "NETWORKEXBOX";
                }
            }
        } catch (Exception ex) {
            DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                    "general Exception: " + ex.getMessage(), 1);
        }
        DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                "exiting getConnectionType...", 5);

        return returnVal;
    }

    //*************************************************************
    private void handleHTTP301Exception() {

        DebugOutput.println("-----> Proxy: (" + m_devAddress + " )" +
                "handleHTTP301Exception, HTTP301Exception thrown, generating request to new location...", 3);
        // The moved request replaces m_requestFromBrowser so that it is what gets resent.
        m_requestFromBrowser = generate301MovedRequest();
        try {
            DebugOutput.println("-----> Proxy: (" + m_devAddress + " )" +
                    "handleHTTP301Exception, HTTPException thrown, reopening connection...", 3);
            // Redirection worked, reopen the connection
            // and send another HTTP request
            m_connectionStream.reOpenConnection(m_secureConnection);
            // The streams are fetched again after reopening, so the follow-up request goes over
            // the reopened connection.
            m_inputStream = new BufferedInputStream(m_connectionStream.getInputStream());
            m_outputStream = m_connectionStream.getOutputStream();
            sendHttpRequestToDevice(m_requestFromBrowser);
            String sData;
            sData = new String(receiveHttpResponseFromDevice());
            // The two branches differ only in their log text.
            if (m_secureConnection) {
                DebugOutput.println("-----> UtilityProxy: (" + m_devAddress + ") " +
                        "SSL Proxy received: " + sData, 5);
            } else {
                DebugOutput.println("-----> UtilityProxy: (" + m_devAddress + ") " +
                        "Proxy received: " + sData, 5);
            }
        } catch (HTTPException http) {
            DebugOutput.println("-----> UtilityProxy: (" + m_devAddress + ") " +
                    "handleHTTP301Exception HTTP exception:" + http.getMessage(), 1);

        } catch (IOException ioe1) {
            // Cannot re-establish connection, there is a real problem
            // reconnecting
            DebugOutput.println("-----> Proxy: (" + m_devAddress + " )" +
                    "handleHTTP301Exception, Cannot reopen, there is a real problem connecting to this device: " +
                    ioe1.getMessage(), 1);
        }
    }

    /**
     * Resends the same request to port 8088; success gives NETWORKSIM. If endProcessing throws
     * after a success, the inner catch still answers NETWORKEXBOX. If endProcessing throws inside
     * a handler, the outer catch keeps the NETWORKEXBOX already set.
     */
    private String trySimulatorConnection(String address, String requestStr) {
        String retString = "NETWORKSIM";
        ConnectionStream csTest = null;
        csTest = new EIOConnectionStream(address, new Integer(8088), new Integer(5000));

        try {

            try {
                openConnection(csTest);
                sendHttpRequestToDevice(requestStr);
                String sData = new String(receiveHttpResponseFromDevice());

                DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                        "Proxy received: " + sData, 3);

                endProcessing();

            } catch (HTTPException http) {
                DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                        "HTTPException, setting device to NETWORKEXBOX", 3);
                retString = "NETWORKEXBOX";
                endProcessing();
            } catch (Exception ec) {
                DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                        "general Exception, setting device to NETWORKEXBOX", 3);
                retString = "NETWORKEXBOX";
                endProcessing();
            }


        } catch (Exception ex) {
            DebugOutput.println("-----> UtilityProxy: (" + address + ") " +
                    "general Exception, couldn't close connection", 3);
        }
        return retString;
    }
}
