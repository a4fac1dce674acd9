package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.parser.DeviceInitHandler;
import com.hp.webapp.tablerock.devkit.parser.DeviceLoadHandler;
import com.hp.webapp.tablerock.devkit.parser.DeviceUnloadHandler;
import com.hp.webapp.tablerock.devkit.parser.XMLParser;
import com.hp.webapp.tablerock.devkit.parser.XMLParserException;
import com.hp.webapp.tablerock.devkit.proxy.ConnectionStream;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Objects of type <A HREF="Device.html">Device</A> represent devices and
 * provide an interface for accessing all data attributes shared by that
 * device.  When it is necessary to provide and associate information
 * with a given device this is done with interfaces supported by this
 * class.
 * <P>
 * Values associated with a <A HREF="Device.html">Device</A> are managed
 * via an object of type {@link AgeKeeper AgeKeeper}.  Using this allows
 * target devices that are no longer being used to be purged from the
 * WebServices devkit system.
 * <P>
 * Each instance of this method maintains a {@link Hashtable Hashtable} of
 * elements.  This structure provides access to all information that is
 * associated with the corresponding device.
 *
 */
public class Device extends AgeKeeper implements IwebAppContainer, IDevKitConstants {
    /** Container used to manage device attributes and their values */
    protected Hashtable m_Map;
    /** Model-specific name of this <A HREF="Device.html">Device</A> */
    protected String m_Model;
    /** Address of this <A HREF="Device.html">Device</A> */
    protected String m_address;
    /** Port of this <A HREF="Device.html">Device</A> */
    protected String m_port;
    /** Connection Type to use when sending requests for this device */
    protected String m_connectionType;
    /** Path to the definition file for this <A HREF="Device.html">Device</A> */
    protected String m_definitionFile;
    /** Device definition file key substitutions */
    protected HashMap m_substitutions;
    /** Flag used to indicate if the device XML file is being loaded */
    protected boolean m_bLoading;
    /** Flag used to indicate if the device XML file has been loaded */
    protected boolean m_bLoaded;
    /** Count of number of clients using this Device */
    protected int m_clientRef = 0;
    /** Object that manages device asynchronous updates */
    protected DeviceThread m_deviceThread;
    /** Property that indicates the device should be threaded for asynch updates */
    protected String m_threaded;
    /**
     * <A HREF="Device.html">Device</A> constructor.  During the
     * construction of an object the device parser is invoked to read the
     * basic data attributes associated with this type of
     * <A HREF="Device.html">Device</A>.  Before this is done, the
     * Hashtable in which device data attributes will be managed and the
     * map of definition file substitutions are set up.
     *
     * @param devModel              <A HREF="Device.html">Device</A> model
     * @param devAddress            <A HREF="Device.html">Device</A> IP address
     * @param devPort               <A HREF="Device.html">Device</A> IP port number
     * @param devDocumentPath       Absolute URI path to device definition files
     * @param connectionType        Connection Type to use when sending requests to device
     * @param manifest              Map containing system configuration values
     * @param additionalInfo        Map containing additional device information, may be null
     *
     * @exception DeviceConstructorException thrown when the device definition file could not be parsed
     */
    public Device(String devModel, String devAddress,
                  String devPort, String devDocumentPath, String connectionType,
                  Map manifest, Map additionalInfo)
            throws DeviceConstructorException {

        DebugOutput.println("---> Device: (" + devAddress + ") " +
                            "entering constructor...", 5);

        // This manifest is read from the HomePath preference and is used only for DeviceThreaded.
        // ParseInit() uses the manifest passed in by the caller instead.
        Manifest manifestObj = new Manifest("manifest.txt",
                                            (String)Preferences.getValue("HomePath"),
                                            "defaults");

        // Only the exact string "true" turns on threaded loading in getElement(). A missing key
        // leaves this null, which means unthreaded.
        m_threaded = manifestObj.getString("DeviceThreaded");

        // The thread object is always created, but a load runs on a thread only on an element miss
        // when threaded loading is on.
        m_deviceThread = new DeviceThread(this);

        m_Map = new Hashtable();

        m_Map.put("Model", devModel);
        // The device stores itself under "ThisDevice", so handlers given only m_Map can reach it.
        m_Map.put("ThisDevice", this);
        m_Map.put("Address", devAddress);
        m_Map.put("address", devAddress);

        m_connectionType = connectionType;

        			/*
			 *  Create a modified version of the model name without spaces.
			 *  This should be more friendly with the filesystem.
			 */
        m_Model = devModel.replace(' ', '_');

        m_address = devAddress;

        m_port = devPort;

        // fill in the substitutions map for certain parsers (LinkEvents for
        // instance) that need additional information
        m_substitutions = new HashMap();
        m_substitutions.put("Model", m_Model);
        m_substitutions.put("Address", m_address);
        m_substitutions.put("Port", m_port);
        m_substitutions.put("BaseURL", devDocumentPath);

        // copy the additional map (if not null) to the substitutions map
        if (additionalInfo != null) {
            // These entries are copied after the fixed keys, so an additionalInfo key named Model,
            // Address, Port or BaseURL replaces that value. Every key must be a String or the cast
            // throws ClassCastException.
            Iterator iter = additionalInfo.keySet().iterator();
            while (iter.hasNext()) {
                String itemName = (String)iter.next();
                Object element = additionalInfo.get(itemName);
                m_substitutions.put(itemName, element);
            }
            iter = null;

        }

        m_definitionFile = DeviceDefinitionFinder.getDefinitionFilename(
                m_Model, devDocumentPath);

        // After construction only ParseLoad() and ParseUnload() change these two flags.
        m_bLoading = false;
        m_bLoaded = false;

        // A definition file that cannot be parsed aborts construction, so a Device that exists has
        // always passed ParseInit().
        if (!ParseInit(manifest)) {
            throw new DeviceConstructorException("Could not parse init file");
        }

        DebugOutput.println("---> Device: (" + devAddress + ") " +
                            "exiting constructor...", 5);
    }

    /**
     * Executes parsing of the <A HREF="Device.html">Device</A>'s
     * corresponding XML definition file.  The XML file contains
     * instructions indicating what parsing Handlers should be used to
     * handle specific components of the file.
     *
     * @return                      true if parsing completed successfully otherwise false
     */
    protected boolean ParseInit(Map manifest) {

        DebugOutput.println("---> Device: (" + m_address + ") " +
                            "entering ParseInit()...", 5);

        boolean bReturn = true;

        DeviceInitHandler theHandler = new DeviceInitHandler(manifest, m_Map, m_Model,
                m_substitutions);

        XMLParser theParser = new XMLParser();

        try {

            theParser.parseDocument(theHandler, m_definitionFile);

        }
        catch (XMLParserException ex) {
            DebugOutput.println("---> Device: (" + m_address + ") " +
                                "ParseInit(): " + m_definitionFile +
                                " could not be parsed.  Constructor failed", 1);
            LogFile.msg(m_definitionFile + " could not be parsed.  Constructor failed");
            bReturn = false;
        }

        DebugOutput.println("---> Device: (" + m_address + ") " +
                            "exiting ParseInit()...", 5);

        return bReturn;
    }

    /**
     * Executes parsing of the <A HREF="Device.html">Device</A>'s
     * corresponding XML definition file.  The XML file contains
     * instructions indicating what parsing Handlers should be used to
     * handle specific components of the file.
     *
     * @return                      true if parsing completed successfully otherwise false
     */
    public synchronized boolean ParseLoad() {

        boolean bReturn = true;

        DebugOutput.println("---> Device: (" + m_address + ") "
                            + "entering ParseLoad()...", 3);

        // Test to see if we are already loading this device or have loaded it.
        if (!m_bLoading && !m_bLoaded) {

            DeviceLoadHandler theHandler = new DeviceLoadHandler(m_Map,
                    m_address, m_substitutions, m_connectionType);

            XMLParser theParser = new XMLParser();

            m_bLoading = true;  // Set that this device is loading

            try {
                theParser.parseDocument(theHandler, m_definitionFile);
            }
            catch (XMLParserException ex) {
                DebugOutput.println("---> Device: (" + m_address + ") "
                                    + "in ParseLoad(): " +
                                    m_definitionFile +
                                    " could not be parsed.  Device Load failed", 1);
                bReturn = false;
            }

            // m_bLoaded is set even when parsing failed, so getElement() will not retry the load
            // on a later miss.
            m_bLoading = false; // Set that this device is not loading
            m_bLoaded = true; // Set that this device is loaded

        }

        DebugOutput.println("---> Device: (" + m_address + ") "
                            + "exiting ParseLoad()...", 3);

        return bReturn;
    } // end ParseLoad()

    /**
     * Executes parsing of the <A HREF="Device.html">Device</A>'s
     * corresponding XML definition file.  The XML file contains
     * instructions indicating what parsing Handlers should be used to
     * handle specific components of the file.
     *
     * @return                      true if parsing completed successfully otherwise false
     */
    public synchronized boolean ParseUnload() {

        boolean bReturn = true;

        // Test to see if we should unload
        if (m_bLoaded) {

            DeviceUnloadHandler theHandler = new DeviceUnloadHandler(m_Map,
                    m_address, m_substitutions, m_connectionType);

            XMLParser theParser = new XMLParser();

            // This is cleared before parsing, so a failed unload is not retried. The next
            // getElement() miss will load the device again.
            m_bLoaded = false;          // Set that this device is unloaded

            try {

                theParser.parseDocument(theHandler, m_definitionFile);

            }
            catch (XMLParserException ex) {
                DebugOutput.println("---> Device: (" + m_address + ") ", 1);
                bReturn = false;
            }
        }

        return bReturn;
    }

    /**
     * Returns the value associated with the attribute indicated by the
     * supplied reference string.
     * <p>
     * If the requested element does not exist it is possible the
     * <A HREF="Device.html">Device</A> definition file has not yet been
     * loaded.  In this case ParseLoad() will be called to parse the
     * file so as to obtain the attribute being requested.
     *
     * @param elemName              Name of the attribute being requested
     * @return Object referenced by the supplied name or null if the name was NULL or did not exist
     */
    public Object getElement(String elemName) {

        Object theObject = null;

        theObject = m_Map.get(elemName);
        // While a load is in progress, a miss returns null without waiting. m_bLoading is read
        // here without holding the lock.
        if ((theObject == null) && (!m_bLoading)) {

            DebugOutput.println("---> Device: (" + m_address + ") "
                                + "getElement(), " + elemName +
                                " does not exist. Performing ParseLoad()" +
                                " to retrieve from device (" + m_address + ") definition", 1);
            if (!m_bLoading && !m_bLoaded) {
                // The device isn't loading and it isn't loaded so it's time to load it
                if (m_threaded != null && m_threaded.equals("true")) {
                    // In threaded mode the load runs on m_deviceThread, and this returns at once.
                    // The lookup that follows may still give null until that load finishes. A
                    // thread runs once, so a load after an unload gets a new one, and a miss
                    // while the thread is starting leaves it to finish.
                    if (!m_deviceThread.isAlive()) {
                        m_deviceThread = new DeviceThread(this);
                        m_deviceThread.start();
                    }
                }
                else {
                    ParseLoad();
                }
            }

            // Now that the parse is done, let's try again
            theObject = m_Map.get(elemName);
        }

        // Every successful lookup refreshes the AgeKeeper age, including misses, so a device in
        // use is not purged.
        touch();

        return(theObject);
    }

    /**
     * Adds the supplied item to the corresponding device's attribute
     * list.  If the supplied item is a duplicate it will replace the
     * existing value.  Note that if a different datatype is supplied
     * the existing value will be  replaced by the new value.  A null
     * newObject is not stored.
     *
     * @param elemName              Name of the attribute being set
     * @param newObject             Object associated with the supplied name
     * @return Object now stored under the supplied name or null if the newObject was null
     */
    public Object setElement(String elemName, Object newObject) {

        touch();

        // Hashtable rejects null values, so a null newObject is skipped and null is returned. A
        // null elemName throws NullPointerException.
        if (newObject != null)

        {
            m_Map.put(elemName, newObject);
            return(m_Map.get(elemName));
        }
        else {
            return null;
        }

    }

    /**
     * <A HREF="Device.html">Device</A> attribute names are capable of
     * retrieving different data values. This method is used to return an
     * Iterator for names that match the supplied name.
     *
     * @param nameFilter            Name used to demonstrate the filter criterion to be used in selecting retrieval names
     * @return Iterator containing all names that match the filter criterion
     */
    public Iterator getNameIterator(String nameFilter) {
        touch();
        return(new NameIterator(nameFilter, m_Map.keySet()));
    }

    /**
     * Compares the Model for this object with the supplied model name and
     * returns true if they are the same, false otherwise.
     *
     * @param modelName             String used to compare to the Model of this object
     * @return true if Models are a Case Insensitive Match, false otherwise
     */
    public boolean isModel(String modelName) {
        boolean bReturn = false;
        if (m_Model.compareToIgnoreCase(modelName) == 0) {
            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Returns a description of this <A HREF="Device.html">Device</A>
     * that includes both the device model and address.
     *
     * @return String representation for this object
     */
    public String toString() {
        StringBuffer description = new StringBuffer("com.hp.webapp.devkit.Device: model=");

        description.append(m_Model);
        description.append(", address= ").append(m_address);

        return description.toString();
    }

    /**
     * Increments the count of active clients of this
     * <A HREF="Device.html">Device</A>.
     */
    public synchronized void incClientRef() {
        m_clientRef++;
        // A new client refreshes the age; decClientRef() does not.
        touch();
    }

    /**
     * Decrements the count of active clients of this
     * <A HREF="Device.html">Device</A>.
     */
    public synchronized void decClientRef() {
        --m_clientRef;
    }

    /**
     * Returns the number of active clients of this
     * <A HREF="Device.html">Device</A>.
     *
     * @return Number of currently registered clients
     */
    public synchronized int retClientRef() {
        return(m_clientRef);
    }

    /**
     * Returns the connection type used when sending requests to this
     * device.
     *
     * @return connection type for this device
     */
    public String getConnection() {
        touch();
        return m_connectionType;
    }

    /* (non-Javadoc)
     * @see com.hp.webapp.tablerock.devkit.IwebAppContainer#setConnection(String, ConnectionStream)
     */
    public void setConnection(String connectionType, ConnectionStream connectionStream) {

        m_connectionType = connectionType;

        // store the connection in the map
        m_Map.put("HTTPStreams", connectionStream);

    }

    /* (non-Javadoc)
     * @see com.hp.webapp.tablerock.devkit.IwebAppContainer#setConnectionType(String)
     */
    public void setConnectionType(String connectionType) {
        m_connectionType = connectionType;
    }

}
