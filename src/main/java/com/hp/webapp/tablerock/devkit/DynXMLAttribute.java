package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.parser.AttributeHandler;
import com.hp.webapp.tablerock.devkit.parser.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

/**
 * Data attribute that is dynamically computed as the result of an
 * external request which generates an XML-style response.
 *
 */
public class DynXMLAttribute extends XMLAttribute {
    /** TreeMap that stores the URLs for updates. The key is something that will
     *  be used to keep track what needs to be updated on a page. This might be
     *  "AllAlerts", "Status", or something like that.  The value is the URL for the correct
     *  update type that is the part that actually gets sent in the "GET" portion of the
     *  update request.
     */
    protected TreeMap m_URLMap;
    /** Timer that drives polling for updates of this Attribute */
    protected Timer m_pollingTimer;

    /**
     * The value that may be used in the poll to the device.
     */
    protected String m_pollRequest;
    /** How often the device needs to be polled for updates */
    protected Integer m_pollRate;
    /** Attribute that is indicated by this poll attempt */
    protected Attribute m_pollMap;
    /** Indicate if polling has been started or not */
    protected boolean m_pollingStarted;

    public HttpRequest m_xmlRequest;

    /**
     *  Creates an attribute that describes the result of sending a URL to
     *  the target web proxy and then parsing the XML-formatted output.
     *
     *  @param URLMap The table used to associate different key names
     *                  with the  document selector as it exists in the URL.
     *                  In this case, the Reference name (like AlertStatus or
     *                  AllAlerts) is used to find the URL for a specific
     *                  updated.
     *  @param DeviceURL Name used to indicate what type of update needs to be (Reference name, like AlertStatus or AllAlerts)
     *  @param device The calling device object
     *  @param loadNow Flag to indicate if the attribute should be loaded on
     *                  creation
     */
    public DynXMLAttribute(String URLMap, String DeviceURL, Device device, Boolean loadNow) {
        super(URLMap);

        m_device = device;
        m_pollingStarted = false;

        // The m_Tree filled in by the base class holds the Reference names
        // (like "AlertStatus", "AllAlerts") mapped to their URLs.  It becomes
        // the URL table, and a new m_Tree receives the selectors parsed from
        // the XML responses.
        m_URLMap = m_Tree;          // get the references to the URL names table
        // The swap must follow super(), which fills m_Tree. Keeping the URL table separate means
        // that clearing m_Tree for a "Complete" update never loses the URLs.
        m_Tree = new TreeMap();     // create a new tree to get selectors from XML

        // DeviceURL might be something like "AlertStatus". So we need to get the
        // corresponding URL from the TreeMap
        String strDeviceURL = DeviceURL;

        // A name that is not in the table is used as the URL itself. For example, "AlertStatus" is
        // looked up, but "status.xml" is sent as given.
        if (m_URLMap.containsKey(DeviceURL)) {
            strDeviceURL = (String)m_URLMap.get(DeviceURL);
        }

        m_updateTarget = strDeviceURL;

        m_xmlRequest = new HttpRequest(device);

        DebugOutput.println(
                "----> DynXMLAttribute: (" +
                m_device.getElement("address") + ") " +
                "in constructor, creating request for this object...",
                5);
        // This request is built once from the resolved URL. update() builds a fresh one on each
        // call.
        m_fullRequest = m_xmlRequest.createRequest(strDeviceURL);

        if (loadNow) {
            DebugOutput.println("----> DynXMLAttribute: (" +
                                m_device.getElement("address") + ") " +
                                "in constructor, loadNow flag is true so " +
                                "sending request (calling update())...",
                                5);
            // The initial load is a "Complete" update that replaces any elements already parsed.
            update("Complete", strDeviceURL);
        }

        DebugOutput.println("----> DynXMLAttribute: (" +
                            m_device.getElement("address") + ") " +
                            "in constructor, exiting constructor...",
                            5);
    }

    /**
     *  Copy constructor.
     *
     *  @param that The Attribute that is to be copied
     */
    public DynXMLAttribute(DynXMLAttribute that) {
        super(that);

        m_device = that.m_device;
        // TreeMap.clone() is shallow, so the copy gets its own table but the same String values.
        m_URLMap = (TreeMap)that.m_URLMap.clone();
        m_lastError = that.m_lastError;
        // The copy loads through a request of its own, as one built by the main constructor does.
        m_xmlRequest = new HttpRequest(m_device);

        // The copy refers to the same Timer but does not count as polling, so stopping polling on
        // the copy leaves the timer of the original running.
        m_pollingTimer = that.m_pollingTimer;
        m_pollRequest = that.m_pollRequest;
        m_pollRate = that.m_pollRate;
        m_pollMap = that.m_pollMap;
        m_pollingStarted = false;

    }

    /**
     * Public-level interface for the XMLAttribute update mechanism.  This
     * update  will contact the web proxy and run the URL specified for the
     * XMLAttribute, parse the output, and
     * add the result to the current collection of elements found in the
     * XMLAttribute.  Additionally, a type parameter may be set to Complete,
     * to truncate the current list, and replace the current elements with
     * the results of the update.
     *
     * @param updateType Type of update - complete signals a replacement of
     *                                    the current list of elements.
     * @param updateTarget Name used to indicate what type of update needs to be (Reference name, like AlertStatus or AllAlerts)
     * @return boolean success value.  False if any failures in the parsing /
     *                                  updating process.
     */
    public boolean update(String updateType, String updateTarget) {
        boolean retVal = false;

        // The last error is cleared so that an error from an earlier call is not reported after a
        // success.
        setLastError(null);             // clear the last error

        // updateTarget might be something like "AlertStatus". So we need to get the
        // corresponding URL from the TreeMap
        String strTarget = updateTarget;
        if (m_URLMap.containsKey(updateTarget)) {
            strTarget = (String)m_URLMap.get(updateTarget);
        }

        // The match is exact and case sensitive. Any other type adds the new results to the
        // existing elements.
        if (updateType.equals("Complete")) {
            m_Tree.clear();
        }

        // load from a local test file when the device uses the prototype UI,
        // otherwise get the document from the proxy server
        Boolean protoUI = (Boolean)m_device.getElement("prototypeUI");
        if (protoUI == null) {
            protoUI = Boolean.FALSE;
        }
        if (protoUI.booleanValue()) {
            retVal = loadTestURL(m_xmlRequest.createRequest(strTarget));
        } else {
            retVal = loadURL(m_xmlRequest.createRequest(strTarget));
        }

        return retVal;
    }


    /**
     * Build a GET request string from the multiple settings provided in
     * elements and send them to the device in one request.  This request can
     * be done if the original URL for the element (and the associated
     *  Reference) is known.
     *
     * Note: there is no check made to make sure the elements desired are on
     * the same page before calling this method, this is the responsibility
     * of the caller.
     *
     * @param elements Map containing identifiers/elements to set.  The
     *                  format of the map is as follows:
     * <br><br>
     * <pre>[String] synthPageName</pre><br>
     * <pre>[String] <i>GET</i> Param Name Value</pre><br>
     * <pre>[String] <i>GET</i> Param Name Value</pre><br>
     * <pre>               .     .     .</pre><br>
     * <pre>               .     .     .</pre><br>
     * <pre>[String] <i>GET</i> Param Name Value</pre><br>
     *
     * @return boolean success value.  False if any failures in the parsing /
     *                                  updating process.
     */
    public boolean setMultipleElements(java.util.Map elements) {

        boolean retVal = false;

        setLastError(null);     // clear the last error

        // elements is a map with key = reference, value = value for that ref.
        // So we need to get the references that are needed here
        String synthPage = (String)elements.get("synthPageName");
        // The page name is removed from the caller's map, which the caller therefore sees changed,
        // so that only GET parameters remain for the request.
        elements.remove("synthPageName");
        HttpRequest request = new HttpRequest(synthPage, elements);
        String fullRequest = request.createRequest(null);

        // The tree is always cleared first, so this behaves like a "Complete" update.
        m_Tree.clear();
        Boolean protoUI = (Boolean)m_device.getElement("prototypeUI");
        if (protoUI == null) {
            protoUI = Boolean.FALSE;
        }
        if (protoUI.booleanValue()) {
            retVal = loadTestURL(fullRequest);
        } else {
            retVal = loadURL(fullRequest);
        }

        return retVal;
    }


    /**
     *  Utility method that is used to make a duplicate of the current
     *  object.
     *
     *  @return Attribute returns the duplicate as an Attribute - this can
     *                      be cast back to an XMLAttribute to perform
     *                      operations.
     */
    public Attribute duplicate() {

        DynXMLAttribute theAttribute;

        theAttribute = new DynXMLAttribute(this);

        return theAttribute;
    }


    /**
     * Utility method to load the data from the XML document at the
     * given URL.
     *
     * @param targetURL String URL to the web proxy for loading
     * @return boolean success indicator.
     *
     */
    protected boolean loadURL(String targetURL) {
        boolean bReturn = true;

        // first get an HTTP stream reference so we can ask it to process the
        // request
        if (m_xmlRequest.SendRequest(targetURL)) {

            // get the XML document (or an error)
            String xmlResponse = null;
            try {
                // Every JVM must support UTF-8, so this catch only guards the checked exception.
                xmlResponse = new String(m_xmlRequest.getResponse(), "UTF-8");
            }
            catch (UnsupportedEncodingException uee) {
                setLastError("DynXMLAttribute: loadURL: " + uee.toString());
            }

            DebugOutput.println(
                    "----> DynXMLAttribute: (" + m_device.getElement("address") +
                    ") " + "loadURL(), response from proxy: " + xmlResponse, 5);

            // Only a response that starts with the XML declaration is parsed. Any other response
            // leaves m_Tree unchanged and returns false with an error.
            if (xmlResponse.startsWith("<?xml")) {
                // parse the XML document out of the stream
                AttributeHandler theHandler =
                        new AttributeHandler(
                                m_Tree);
                XMLParser theParser =
                        new XMLParser();

                try {
                    // The parser reads the response stream, not the decoded string above.
                    bReturn = theParser.parseStream(theHandler,
                                                    m_xmlRequest.getResponseStream());
                    if (!bReturn) {
                        setLastError(theParser.getLastError());
                    }
                }
                catch (Exception ex) {
                    setLastError("DynXMLAttribute: load: " + ex.toString());
                    DebugOutput.println(
                            "----> DynXMLAttribute: (" +
                            m_device.getElement("address") + ") " +
                            "last error from parser: " + getLastError(), 1);
                    LogFile.msg(getLastError());
                    bReturn = false;
                }
            }
            else {
                setLastError("DynXMLAttribute: loadURL: the response is no XML document");
                bReturn = false;
            }

        }
        else {                              // we have an error...
            DebugOutput.println(
                    "----> DynXMLAttribute: (" + m_device.getElement("address") +
                    ") " + "in loadURL(), error occurred: " +
                    m_xmlRequest.getLastError(), 1);
            setLastError(m_xmlRequest.getLastError());
            bReturn = false;
        }

        DebugOutput.println(
                "----> DynXMLAttribute: (" + m_device.getElement("address") +
                ") " + "in loadURL(), exiting loadURL()...", 5);
        return bReturn;
    }


    /**
     * Test mode of operation: instead of asking the proxy, the XML document
     * is read from a local file named testXML/test_*.xml below the product's
     * base directory and parsed.
     *
     * @param documentName String request from which the XML file name is taken
     * @return boolean success indicator.
     */
    protected boolean loadTestURL(String documentName) {
        boolean bReturn = true;

        DebugOutput.println(
                "----> DynXMLAttribute: (" + m_device.getElement("address") +
                ") " + "loadTestURL(), getting data from XML file...", 5);

        String xmlFilename = getXmlFilename(documentName);
        // An empty name means the request held no ".xml". Nothing is read and true is returned.
        if (!xmlFilename.equalsIgnoreCase("")) {
            String path = String.valueOf(Preferences.getValue("HomePath"));
            path += (String)m_device.getElement("baseProductURI") + "/";
            // For example, HomePath "/h/", baseProductURI "p" and file "status.xml" give
            // "/h/p/testXML/test_status.xml".
            String testDocumentName = path + "testXML/test_" + xmlFilename;

            DebugOutput.println(
                    "----> DynXMLAttribute: (" + m_device.getElement("address") +
                    ") " + "loadTestURL(), getting data from XML file: " +
                    testDocumentName, 5);

            // parse the XML document out of the file
            AttributeHandler theHandler =
                    new AttributeHandler(
                            m_Tree);
            XMLParser theParser =
                    new XMLParser();

            try {
                if (!theParser.parseDocument(theHandler, testDocumentName)) {
                    bReturn = false;
                    setLastError(theParser.getLastError());
                    DebugOutput.println(
                            "----> DynXMLAttribute: (" +
                            m_device.getElement("address") + ") " +
                            "last error from parser: " + getLastError(), 1);
                    LogFile.msg(getLastError());
                }
            }
            catch (Exception ex) {
                setLastError("DynXMLAttribute: load: " + ex.toString());
                DebugOutput.println(
                        "----> DynXMLAttribute: (" + m_device.getElement("address") +
                        ") " + "last error from parser: " + getLastError(), 1);
                LogFile.msg(getLastError());
                bReturn = false;
            }
        }

        DebugOutput.println(
                "----> DynXMLAttribute: (" + m_device.getElement("address") +
                ") " + "exiting loadTestURL()...", 5);
        return bReturn;
    }


    private String getXmlFilename(String request) {
        String filename = "";
        // Only text before the first ".xml" is used, and only up to its last slash. For example,
        // "/a/b/status.xml?x=1" gives "status.xml", and "cgi?id=3" gives "".
        int xmlIndex = request.indexOf(".xml");
        if (xmlIndex > -1) {
            filename = request.substring(0, xmlIndex);
            // if there's anything that looks like a directory structure (forward slash)
            // get rid of it (up to and including the last slash)
            int slashIndex = filename.lastIndexOf("/");
            if (slashIndex > -1) {
                filename = filename.substring(slashIndex + 1);
            }
            filename = filename + ".xml";
        }
        return filename;
    }

    /**
     * An internal Element is an Element internal to the device management system
     * that can be requested when an Element name starts with <code>":::"</code>.
     *
     * @param elemName string containing the internal Element name
     * @return Object of information about the internal element or <it>"not supported"</it> if <code>elemName</code> is not known
     */
    protected Object getInternalElement(String elemName) {
        if (elemName.equals(":::PollRequest")) {
            return (m_pollRequest);
        }
        else if (elemName.equals(":::PollRate")) {
            return (m_pollRate);
        }
        else if (elemName.equals(":::PollMap")) {
            return (m_pollMap);
        }
        // An unknown name returns the string "not supported" rather than null.
        return ("not supported");
    }

    /**
     * An internal Element is an Element internal to the device management system
     * that can be set when an Element name starts with <code>":::"</code>.
     *
     * @param elemName string containing the internal Element name
     * @param obj Object containing infomation to set the specified elemName
     */
    protected void setInternalElement(String elemName, Object obj) {
        if (elemName.equals(":::PollRequest")) {
            m_pollRequest = (String)obj;
        }
        else if (elemName.equals(":::PollRate")) {
            // Don't reset the timer if it is already firing for the same rate!
            if (m_pollRate == null || !(m_pollRate.intValue() == ((Integer)obj).intValue())) {
                m_pollRate = (Integer)obj;
                // Need to start the polling again with the new poll rate
                if (m_pollingStarted == true) {
                    // Stop must come before start, because startPolling() does nothing while
                    // m_pollingStarted is true.
                    setInternalElement(":::PollingState", ":::StopPolling");
                    setInternalElement(":::PollingState", ":::StartPolling");
                }
            }
        }
        else if (elemName.equals(":::PollMap")) {
            m_pollMap = (Attribute)obj;
        }
        else if (elemName.equals(":::PollingState")) {
            String state = (String)obj;
            if (state.equals(":::StartPolling")) {
                // once all of the polling settings have been given, create a timer
                if (m_pollRequest != null && m_pollRate != null && m_pollMap != null) {
                    startPolling();
                }
            }
            else if (state.equals(":::StopPolling")) {
                stopPolling();
            }
        }
    }

    private void startPolling() {
        // Don't start the timer again if it is already going!
        if (m_pollingStarted == false) {
            // The Timer is not a daemon, so its thread keeps the JVM alive until it is cancelled.
            // The task runs immediately and then every m_pollRate milliseconds, which must be
            // greater than zero.
            m_pollingTimer = new Timer(false);
            m_pollingTimer.scheduleAtFixedRate(new PollingTimerTask(m_pollRequest, m_pollMap, "allAlerts"),
                                               0, m_pollRate.longValue());
            m_pollingStarted = true;
        }
    }

    private void stopPolling() {
        // Stop the timer only if it is running
        if (m_pollingStarted == true) {
            // A cancelled Timer cannot be scheduled again, which is why startPolling() always
            // creates a new one.
            m_pollingTimer.cancel();
            m_pollingTimer = null;
            m_pollingStarted = false;
        }
    }

    /**
     * Allows an object to remove itself as a listener to element change events from this Attribute
     *
     * @param listener object that is listening to element change events from this Attribute
     */
    public void removeElementChangeListener(ElementChangeListener listener) {
        DebugOutput.println(
                "----> DynXMLAttribute: (" + m_device.getElement("address") +
                ") " + "removeElementChangeListener(): " + listener.getClass().toString(),
                5);

        super.removeElementChangeListener(listener);

        // Polling stops as soon as the last listener is removed.
        if (!m_handler.hasListeners()) {
            // DynXMLAttribute has no interested listeners so we
            // should just stop polling
            stopPolling();
        }
    }

    /**
     * Sets the supplied element through the base class.
     */
    public void setElement(String elemName, Object obj) {
        super.setElement(elemName, obj);
    }
}
