package com.hp.webapp.tablerock.devkit.pml;

import com.hp.webapp.tablerock.devkit.Attribute;
import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.ElementChangeHandler;
import com.hp.webapp.tablerock.devkit.ElementChangeListener;
import com.hp.webapp.tablerock.devkit.ElementChangeListenerException;
import com.hp.webapp.tablerock.devkit.IDevKitConstants;
import com.hp.webapp.tablerock.devkit.LogFile;
import com.hp.webapp.tablerock.devkit.NameIterator;
import com.hp.webapp.tablerock.devkit.Preferences;
import com.hp.webapp.tablerock.devkit.parser.DeviceMapHandler;
import com.hp.webapp.tablerock.devkit.parser.DeviceObjectsHandler;
import com.hp.webapp.tablerock.devkit.parser.XMLParser;
import com.hp.webapp.tablerock.devkit.parser.XMLParserException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;

////////////////////////////////////////////////////////////////////////////
//
// File:		PrinterObjectAttribute.java
//
// Description: This class is the super class for all attribute classes that
//              access specific Printer values using one of the existing
//              protocols (PML, SNMP, IPP,...)
//
//
// To use this class the XML file that describes the printer objects
// must be provided.
//
////////////////////////////////////////////////////////////////////////////

public abstract class PrinterObjectAttribute extends Attribute implements IDevKitConstants
{
    //
    // Data
    //
    protected String m_filename = "";
    /**
     * Keyed by oid, valued by TrappedObject. There is one entry per oid, so every "Elem#Bit"
     * element of a collection shares the trapped object of its base element.
     */
    protected TreeMap m_trappedObjects;

    //
    // The m_objects TreeMap is maitained to relate a Printer object to the 
    // corresponding device element.
    //
    // The m_Tree is used to save all dynamic data from a given printer.
    //
    protected TreeMap m_objects;
    
    // Timer to poll for unsolicited Alerts
    protected Timer						m_pollingAlertsTimer = null;
    protected boolean						m_pollingAlertsStarted = false;
    protected Integer						m_pollRate = null;
    protected String						m_pollRequest = null;

    //
    // Protected Operations
    //
    protected PrinterObjectAttribute() throws PrinterObjectAttributeException
    {
    }

    protected PrinterObjectAttribute(Device dev,
                                     String filename) throws PrinterObjectAttributeException
    {
        // m_filename names the objects file that load() parses into m_objects. The no-arg
        // constructor leaves m_objects and m_trappedObjects null, so a subclass using it must
        // create both before update(), load() or any listener call.
        m_filename = filename;
        m_device = dev;
        m_trappedObjects = new TreeMap();
        m_objects = new TreeMap();
    }
    
    public PrinterObjectAttribute(PrinterObjectAttribute that)
    {
    	// let the base class do the stuff
    	super(that);
    	
    	// Grab the values on the way out
    	m_pollingAlertsTimer = that.m_pollingAlertsTimer;
		m_pollRate           = that.m_pollRate;
		m_pollingAlertsStarted = that.m_pollingAlertsStarted;
		m_pollRequest        = that.m_pollRequest;		
		m_lastError = that.m_lastError;
    }

    //
    // This operation should not be called by this class. 
    // m_<type>Attribute instances are the ones that have to call this one.
    //
    public Iterator getNameIterator(String nameFilter)
    {
        TreeMap clone = null;

        // Just iterate over the clone not the original Tree.
        // It is posible that the Attribute update the tree in other
        // thread causing a ConcurrentModificationException.

        synchronized (this)
        {
            // The clone is taken under the lock so the keys are a consistent snapshot. Iteration
            // then runs unlocked on the copy.
            clone = (TreeMap) m_Tree.clone();
        }

        return new NameIterator(nameFilter, clone.keySet());
    }

    //
    // Get the next value for the given name.
    //
    public Object[] getNextElement(String elemName)
    {
        String oid = null;
        PrinterObject obj = null;
        setLastError(null);

        // Calculate the possible next oid.  The search will be start in the next oid.
        obj = getObject(elemName, m_objects);
        if (obj != null)
        {
            oid = new String(getOid(obj));
        }
        else
        {
            oid = new String(elemName);
        }

        try
        {
            return getNextValue(oid);
        }
        catch (PrinterObjectAttributeException e)
        {
            DebugOutput.println("PrinterObjectAttribute: getNextElement: " + e.toString(),
                                5);

            // Set error code to indicate that we couldn't get the element data
            setLastError("res_err_dev_read");
            return (null);
        }
    }

    private String getXmlFilename(String path)
    {
        String filename = "";

        // Keeps only the last path segment up to ".xml". For example, "/a/b/Status.xml?x=1" gives
        // "Status.xml". A target without ".xml" gives "", and the map path then ends in "/".
        int xmlIndex = path.indexOf(".xml");
        if (xmlIndex > -1)
        {
            // In case the update target is a file, extract file name from path and append .xml.
            filename = path.substring(0, xmlIndex);

            int slashIndex = filename.lastIndexOf("/");
            if (slashIndex > -1)
            {
                filename = filename.substring(slashIndex + 1);
            }
            filename = filename + ".xml";
        }

        return filename;
    }

    //
    // This method is called every time an instance of m_<type>Attribute wants
    // to gather some data from its internal objects.
    //
    public boolean update(String updateType, String updateTarget)
    {
        TreeMap elements;
        HashSet devNames;
        Collection names;
        boolean bReturn = false;

        setLastError(null);

        // Only "Complete" clears the cache. Any other update type keeps cached entries, and
        // getValuesFromDevice skips names already in m_Tree, so only new names are read.
        if (updateType.equals("Complete"))
        {
            m_Tree.clear();
        }

        //
        // Gather some data from the parser
        // Read the provided map file 
        //

        String mapFilename = Preferences.getValue("HomePath") + (String) m_device.getElement("baseProductURI") + "/" + getXmlFilename(updateTarget);
        elements = new TreeMap();
        bReturn = parseMapFile(elements, mapFilename);

        if (bReturn)
        {
            // Get the device values from the names
            names = elements.values();
            if (names != null)
            {
                devNames = new HashSet(names);
                bReturn = getValuesFromDevice(devNames);
            }
        }

        return (bReturn);
    }

    // accessors
    public Object getDynElement(String baseElem,
                                String oid_suffix)
    {
        Object value = null;
        String oid = null;

        setLastError(null);

        // Elements cached by update() take priority over the bare definitions in m_objects.
        PrinterObject obj  = getObject(baseElem, m_Tree);

        if (obj == null)
        {
            obj = getObject(baseElem, m_objects);
        }

        if (obj != null)
        {
            oid = getOid(obj);
            if (oid_suffix != null)
            {
                if (oid.endsWith(".0"))
                {
                    oid = oid.substring(0, oid.length() - 1) + oid_suffix +
                          ".0";
                }
                else
                {
                    oid = oid + "." + oid_suffix;
                }
            }
            try
            {
                value = getValue(oid, obj.getSyntax());
            }
            catch (PrinterObjectAttributeException e)
            {
                DebugOutput.println(
                    "PrinterObjectAttribute: getDyntElement(" + oid + ") " +
                    e.toString(),
                    5);

                setLastError("res_err_dev_read");
            }
        }

        if (value != null)
        {
            return (obj.mapObjToXml(value));
        }
        else
        {
            return (value);
        }
    }

    //
    // Load the TreeMap of objects
    //
    protected boolean load()
    {
        DeviceObjectsHandler theHandler;
        XMLParser theParser;
        boolean bReturn = true;

        setLastError(null);
        theHandler = new DeviceObjectsHandler(m_objects);
        theParser = new XMLParser();

        try
        {
            // A false return keeps the parser's own error text. An exception is also written to
            // the log file.
            if (!theParser.parseDocument(theHandler, m_filename))
            {
                bReturn = false;
                setLastError(theParser.getLastError());
            }
        }
        catch (Exception ex)
        {
            DebugOutput.println("PrinterObjectAttribute: load: " + ex.toString(),
                                5);

            setLastError("PrinterObjectAttribute: load: " + ex.toString());
            LogFile.msg(getLastError());
            bReturn = false;
        }

        return (bReturn);
    }

    //
    // Get the device values for the given names  (snmp vars or pdl)
    //
    private boolean getValuesFromDevice(Set names)
    {
        Object value;
        String oid;
        String elem;
        PrinterObject obj;
        Iterator elems;

        elems = names.iterator();
        while (elems.hasNext())
        {
            elem = (String) elems.next();

            obj = getObject(elem, m_objects);
            if (obj != null)
            {
                // "Elem#Bit" is cached under "Elem", so all bits of one collection share a single
                // read and a single m_Tree entry.
                int bitCollectionDelimiter = elem.indexOf('#');
                if (bitCollectionDelimiter > 0)
                {
                    elem =
                        elem.substring(0, bitCollectionDelimiter);
                }

                if (!m_Tree.containsKey(elem))
                {
                    value = null;
                    oid = getOid(obj);

                    // Get the available values for the relevant traps Objects.
                    TrappedObject  trappedObj = (TrappedObject) m_trappedObjects.get(oid);

                    // A trapped oid already holds a current value from the trap machinery, so the
                    // device read is skipped.
                    if (trappedObj != null)
                    {
                        value = trappedObj.getValue();
                    }

                    if (value == null)
                    {
                        try
                        {
                            value = getValue(oid, obj.getSyntax());
                        }
                        catch (PrinterOffException e)
                        {
                            DebugOutput.println(
                                "PrinterObjectAttribute: getValuesFromDevice: " +
                                e.toString(), 5);

                            // A powered-off device aborts the whole pass and returns false. Any
                            // other read failure only stores a null value for that element and
                            // continues.
                            setLastError("res_err_device_not_available");
                            return (false);
                        }
                        catch (PrinterObjectAttributeException e)
                        {
                            DebugOutput.println(
                                "PrinterObjectAttribute: getValuesFromDevice: " +
                                e.toString(), 5);
                        }
                    }
                    // The object stored is the shared instance from m_objects, so its value is
                    // visible through both maps.
                    obj.setValue(value);
                    m_Tree.put(elem, obj);
                }
            }
        }

        return (true);
    }

    //
    // Parse the XML documents in order to get the list
    // of names to get from the printer.
    private boolean parseMapFile(Map elemsMap,
                                 String mapFilename)
    {
        boolean            bReturn = true;
        DeviceMapHandler  theHandler = new DeviceMapHandler(elemsMap);
        XMLParser          theParser = new XMLParser();

        try
        {
            // Only an XMLParserException marks the map file as failed here.
            theParser.parseDocument(theHandler, mapFilename);
        }
        catch (XMLParserException ex)
        {
            DebugOutput.println(mapFilename + " could not be parsed.", 5);
            setLastError("res_err_unknown");
            bReturn = false;
        }

        return (bReturn);
    }
    
    /**
     * A '#' at index 0 is not a delimiter. For example, "Elem#Bit" gives "Bit", "Elem" gives null
     * and "#Bit" gives null.
     */
    private String extractBitCollection(String elemName){
        String bitCollection = null;
        int bitCollectionDelimiter = elemName.indexOf('#');

        if (bitCollectionDelimiter > 0)
        {
            bitCollection = elemName.substring(bitCollectionDelimiter+1);
        }
        return bitCollection;
    }
    
    /**
     * Reached only while m_handler is non-null. A name with a bit is matched exactly against
     * listened names. A plain name is matched case-insensitively against listened names with their
     * bit suffix stripped, so any listened bit of a collection counts as listening to the
     * collection.
     */
    private boolean isElementBeingListened(String elemName)
    {
        HashMap theListeners = m_handler.getListeners();
        Iterator iter = theListeners.keySet().iterator();

        if (elemName.indexOf('#') > 0)
        {
            while (iter.hasNext())
            {
                // The key is the listener. elemSet are the elements being listened.
                ElementChangeListener thisListener = (ElementChangeListener)iter.next();
                Set  elemSet = (Set) theListeners.get(thisListener);
                if (elemSet.contains(elemName))
                {

                    // The actual element being listened can be something that is not a bit collection
                    // (eg. ActualPaperSize#XXXXX and the the actual element listened can
                    // be ActualPaperSize which is a choice object), so compare the entire element
                    return true;
                }
            }
        }
        else
        {
            while (iter.hasNext())
            {
                // The key is the listener. elemSet are the elements being listened.
                ElementChangeListener thisListener = (ElementChangeListener)iter.next();
                Set  elemSet = (Set) theListeners.get(thisListener);

                // Strip all the bitCollections in the listened elements.
                Iterator elements = elemSet.iterator();
                while (elements.hasNext())
                {
                    String element  = (String) elements.next();
                    int bitIndex = element.indexOf('#');
                    if (bitIndex >0)
                    {
                        element = element.substring(0,bitIndex);
                    }

                    if (elemName.equalsIgnoreCase(element))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * "Elem#Bit" resolves to the collection "Elem" only when that collection defines the bit. A
     * non-collection or an unknown bit gives null, as do a null name and a null map.
     */
    private PrinterObject getObject(String elemName, TreeMap map)
    {
        if ((elemName != null) && (map != null))
        {
            PrinterObject obj = null;
            String bitCollection = extractBitCollection(elemName);

            if (bitCollection!=null)
            {
                String element =
                        elemName.substring(0,(elemName.length()-bitCollection.length())-1);
                obj = (PrinterObject) map.get(element);

                if (obj != null)
                {
                    if (obj.isCollection())
                    {
                        // The actual bit to listen is removed from the element.
                        // Check if the element has that bit.
                        if (((CollectionObject)obj).getBitInt(bitCollection)==-1)
                        {
                            // If not, set obj to null.
                            obj = null;
                        }
                    }
                    else
                    {
                        // If the obj is not a Collection return null.
                        // ie. elemName = PaperSupply and PaperSupply is a material obj not a collection.
                        obj = null;
                    }
                }
            }
            else
            {
                obj = (PrinterObject) map.get(elemName);
            }
            return obj;
        }
        else
        {
            return null;
        }
    }

    public Map addElementChangeListener(ElementChangeListener listener, Set elemNames) throws ElementChangeListenerException
    {
        if (m_handler == null)
        {
            m_handler = new ElementChangeHandler();
        }

        // Create a map to hold the values correspondents to the elemNames
        // array elements.
        HashMap mapReturn = new HashMap();
        PrinterObject        obj;
        String               oid;
        Object               currentValue;
        TrappedObject        trappedObj;
        Iterator  elements = elemNames.iterator();
        while(elements.hasNext())
        {
            String elemName = (String)elements.next();

            // Names starting with ":::" are not printer objects. They are returned with value ""
            // and registered as they are.
            if (elemName.startsWith(":::"))
            {
                mapReturn.put(elemName, "");
            }
            else
            {
                obj = getObject(elemName, m_objects);

                // Elements that are unknown or not trappable are left out of the result and are
                // never registered with the handler.
                if (obj != null && obj.isTrappable())
                {
                    oid = getOid(obj);

                    // Check if previously a listener for that object was added.
                    trappedObj = (TrappedObject) m_trappedObjects.get(oid);

                    currentValue = null;

                    // if elemName is a bitCollection, extract the actual bit.
                    String bitCollection = extractBitCollection(elemName);
                    // -1 is passed on when the element has no bit, so the trapped object is
                    // created with no bit enabled.
                    int bit = -1;
                    if (bitCollection!=null)
                    {
                        bit =
                                ((CollectionObject) obj).getBitInt(bitCollection);
                    }

                    if (trappedObj != null)
                    {
                        // If there is a previously added listener for this object
                        // set the actual value for this object.
                        currentValue = trappedObj.getValue();
                        if (bitCollection!=null)
                        {
                            // The trap for this oid already exists. Only the new bit is enabled
                            // for per-bit events.
                            trappedObj.setBit(bit);
                            currentValue = ((CollectionObject)obj).mapObjToXml(currentValue, bitCollection);
                        }
                        else
                        {
                            currentValue = obj.mapObjToXml(currentValue);
                        }

                        mapReturn.put(elemName, currentValue);
                    }
                    else
                    {

                        // If there is not an listener for that object, set the trap and
                        // create the trapped object.
                        if (setTrap(oid))
                        {
                            // Get the "status" value directly from host.
                            try
                            {
                                // A failed read leaves currentValue null. That null is stored in
                                // the trapped object and also returned.
                                currentValue = getValue(oid, obj.getSyntax());
                            }
                            catch (PrinterObjectAttributeException e)
                            {
                            }

                            int syntax = obj.getSyntax();
                            if (bitCollection!=null)
                            {
                                // Bit elements store the base element name, because trapsHandler
                                // looks the object up in m_objects by that name.
                                String element = elemName.substring(0,(elemName.length()-bitCollection.length())-1);
                                trappedObj = new TrappedObject(element, currentValue, bit, syntax);
                                currentValue = ((CollectionObject)obj).mapObjToXml(currentValue, bitCollection);
                            }
                            else
                            {
                                trappedObj = new TrappedObject(elemName, currentValue, bit, syntax);
                                currentValue = obj.mapObjToXml(currentValue);
                            }

                            // Only reached when setTrap succeeded. If it fails, the element is
                            // dropped from the result and is not registered.
                            m_trappedObjects.put(oid, trappedObj);

                            mapReturn.put(elemName, currentValue);
                        }
                    }
                }
            }
        }

        /* If all objects returned null it is not neccesary to save
           the listener. So return null. */
        if (mapReturn.isEmpty())
        {
            return null;
        }

        // Only the names actually returned are registered, so later removal and
        // isElementBeingListened see exactly these names.
        super.addElementChangeListener(listener, mapReturn.keySet());

        // check if alerts are being requested, if so start the timer; its first run reports the
        // alerts at once, so it starts only after the listener is registered
        if ( elemNames.contains(":::Alerts") )
        {
            startPollingAlerts();
        }

        return mapReturn;
    }

    public void removeElementChangeListener(ElementChangeListener listener)
    {
        if (m_handler != null)
        {
            HashMap  theListeners = m_handler.getListeners();
            Set elemSet = (Set) theListeners.get(listener);
            if (elemSet!=null)
            {
                // The overload walks a copy that stays independent of the handler's own set for
                // this listener.
                HashSet elements = new HashSet(elemSet);
                removeElementChangeListener(listener,elements);
            }
        }
    }

    public synchronized void removeElementChangeListener(ElementChangeListener listener,
                                            Set elemNames)
    {
        if (m_handler != null)
        {
            // Removal runs first so that the checks below see only the remaining listeners.
            super.removeElementChangeListener(listener, elemNames);

            // Iterate over each element to check if we need to remove the tap for
            // some oid.  Calculate it  only if there is not another parent object
            // (if the elem has bit collections) with a  Change Listener for that
            // elem.
            PrinterObject obj;
            String oid;
            TrappedObject trappedObj;

            Iterator elements = elemNames.iterator();
            while (elements.hasNext())
            {
                String elemName = (String) elements.next();

                // Remove the tap for this object only if there is not an
                // listener for this object  or for the parent object.
                if (!(elemName.startsWith(":::")))
                {
                    obj = getObject(elemName, m_objects);
                    if (obj != null)
                    {
                        // If the  elem is a bit , extract the parent elem.
                        String bitCollection = extractBitCollection(elemName);

                        String element = elemName;

                        if (bitCollection!=null)
                        {
                            // Strip the bit collection.
                            element =  elemName.substring(0,(elemName.length()-bitCollection.length())-1);
                        }
                        oid = getOid(obj);

                        //Calculate it  only if there is not another parent object
                        // (if the elem has bit collections) with a  Change Listener for that
                        // elem.
                        if (!isElementBeingListened(element))
                        {
                            // No remaining listener covers the base element, so the trapped object
                            // and the device trap for its oid both go.
                            m_trappedObjects.remove(oid);
                            turnOffTrap(oid);
                        }
                        else
                        {
                            /*
                             *
                             * There is another parent object with "element" as the listened element.
                             * If elem being removed contains a bit , check if this bit
                              * is being listened by some other change Listener, using
                              * the same algorithm than above but using elem instead of
                              * [element]
                              */

                            if (bitCollection!=null && !isElementBeingListened(elemName))
                            {
                                int bit =   ((CollectionObject) obj).getBitInt(bitCollection);
                                trappedObj = (TrappedObject) m_trappedObjects.get(oid);

                                // Disable the correspondent bit of that collecction in order to do not notify
                                if (trappedObj!=null)
                                {
                                    // Other listeners still use the collection but not this bit,
                                    // so only this bit's per-bit events are turned off.
                                    trappedObj.resetBit(bit);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Polling stops whenever ":::Alerts" is among the removed names, even if m_handler is
        // null. The call does nothing when polling was never started.
        if (elemNames.contains(":::Alerts"))
        {
            stopPollingAlerts();
        }
    }

    protected Object getContainerElement(String elemName)
    {
        Object value = null;

        // Reads only what the last update() cached. An element not yet updated returns null.
        PrinterObject obj = getObject(elemName, m_Tree);

        if (obj != null)
        {
            value = obj.getValue();
        }
        else
        {
            DebugOutput.println("PrinterObjectAttribute: getContainerElement(" + elemName + "): object was not updated.",
                                5);
        }

        if (value != null)
        {
            String bitCollection = extractBitCollection(elemName);
            if (bitCollection==null)
            {
                return (obj.mapObjToXml(value));
            }
            else
            {
                return (((CollectionObject) obj).mapObjToXml(value, bitCollection));
            }
        }
        else
        {
            return (value);
        }
    }
    protected void setContainerElement(String elemName,
                                       Object value)
    {
        String oid;
        PrinterObject obj;

        setLastError(null);
        if (value != null)
        {
            obj = getObject(elemName, m_objects);
            if (obj != null)
            {
                Object oldValue = obj.getValue();

                // The write is skipped when the cached value already maps to the requested XML
                // value. Nothing is sent and no error is set.
                if ( ( oldValue != null ) && ( obj.mapObjToXml(oldValue).equals(value) ))
                {
                    return;
                }

                if (obj.isWrite())
                {
                    oid = getOid(obj);
                    String bitCollection = extractBitCollection(elemName);
                    try
                    {
                        Object mappedValue = null;
                        if (bitCollection!=null)
                        {
                            // A bit write reads the current value from the device, so mapXmlToObj
                            // can change only the named bit.
                            Object currentValue = getValue(oid, obj.getSyntax());
                            mappedValue = ((CollectionObject)obj).mapXmlToObj(currentValue, bitCollection, value);
                        }
                        else
                        {
                            mappedValue = obj.mapXmlToObj(value);
                        }

                        // A value that does not map leaves the device untouched and sets no error.
                        if (mappedValue != null)
                        {
                            setValue(oid, mappedValue, obj.getSyntax());
                            // the cache now holds what the device holds
                            obj.setValue(mappedValue);
                        }
                    }
                    catch (PrinterObjectAttributeException e)
                    {
                        DebugOutput.println(
                            "PrinterObjectAttribute: setContainerElement: " +
                            e.toString(), 5);

                        setLastError("res_err_dev_write");
                    }
                }
                else
                {
                    DebugOutput.println(
                        "PrinterObjectAttribute: setContainerElement: this object has not write access.",
                        5);

                    setLastError("res_err_dev_write");
                }

            }
            else
            {
                DebugOutput.println(
                    "PrinterObjectAttribute: setContainerElement: this object is unknown.",
                    5);

                setLastError("res_err_dev_write");
            }
        }
        else
        {
            DebugOutput.println("PrinterObjectAttribute: setContainerElement: new value is null.",
                                5);

            setLastError("res_err_dev_write");
        }
    }

    /**
     * Synchronized with the remove overload, so the trapped-object set and the enabled bits cannot
     * change during one notification.
     */
    protected synchronized void trapsHandler(String oid,
                                             Object value)
    {
        TrappedObject trappedObj = (TrappedObject) m_trappedObjects.get(oid);

        if (trappedObj != null)
        {
            PrinterObject obj = (PrinterObject) m_objects.get(trappedObj.getElemName());
            if (obj!=null)
            {
                // The new value is kept before any event fires, so a listener that reads the
                // element (update uses the trapped value) gets the value it was told of.
                Object trappedValue = trappedObj.getValue();
                trappedObj.setValue(value);
                int trappedBits = trappedObj.getBits();
                // Bit i corresponds to mask 1 << i, for bits 0 to 15. For example, trappedBits 0x5
                // fires for bits 0 and 2. Both the stored value and the new value are the Long of a
                // collection when any bit is enabled.
                if (trappedBits>0)
                {
                    int bitMask = 1;
                    // Fire an event for each enabled bit.
                    for (int i = 0; i < 16; i++)
                    {
                        if ((trappedBits & bitMask)== bitMask)
                        {
                            String bitName = ((CollectionObject)obj).getBitName(new Integer(i));
                            // Fire an event for the particular bit
                            Object oldValue = ((CollectionObject)obj).mapObjToXml(trappedValue, bitName);
                            Object newValue = ((CollectionObject)obj).mapObjToXml(value, bitName);

                            // This evaluation was added to prevent wrong firing events due to
                            // async nature of host data and user modification data.
                            if (!oldValue.equals(newValue))
                            {
                                fireElementChangeEvent(trappedObj.getElemName()+"#"+bitName, oldValue,newValue);
                            }
                        }
                        bitMask = bitMask << 1;
                    }
                }
                // Fire an event for the particular object
                fireElementChangeEvent( trappedObj.getElemName(), obj.mapObjToXml(trappedValue),obj.mapObjToXml(value));
            }
        }
    }

    protected abstract void setAddress(String address);

    protected abstract Object getValue(String oid, int syntax)
        throws PrinterObjectAttributeException;

    protected abstract Object[] getNextValue(String oid)
        throws PrinterObjectAttributeException;

    protected abstract void setValue(String oid, Object value,
                                     int syntax) throws PrinterObjectAttributeException;

    protected abstract boolean setTrap(String oid);

    protected abstract void turnOffTrap(String oid);

    protected abstract String getOid(PrinterObject obj);

    protected abstract void startPollingAlerts();
    
    protected void stopPollingAlerts()
    {
    	if( m_pollingAlertsStarted ) {
    		// A cancelled Timer cannot be scheduled again, so the field is cleared and a later
    		// start must create a new one.
    		m_pollingAlertsTimer.cancel();
    		m_pollingAlertsTimer = null;
    		m_pollingAlertsStarted = false;
    	}
    }

    protected Object addSymbolSet(Object value, String enc)
    {
        byte[] b = new byte[2];

        // Only ROMAN8 sets the two prefix bytes. The prefix is turned into chars with the platform
        // default charset.
        if (enc.equals("ROMAN8"))
        {
            b[0] = (byte)0x01;
            b[1] = (byte)0x15;
        }

        String newValue = new String(b);
        value = newValue.concat((String)value);
        return value;
    }

    protected Object removeSymbolSet(Object value)
    {
        // Strips the two-char prefix added for ROMAN8. A value of length 1 or 2 starting with
        // '\001' becomes "".
        if ((value instanceof String) &&
            (((String)value).startsWith("\001")))
        {
            if (((String)value).length()>2)
            {
                value = ((String)value).substring(2);
            }
            else
            {
                if (((String)value).length()>0)
                {
                    value = new String("");
                }
            }
        }
        return value;
    }


    //
    // This method is used to open a connection with the device specified by
    // the host name and to get device information (eg. device friendly name).
    // It must set the name property in order to identify the device. 	
    //
    public abstract String queryDeviceID();

    public String toString()
    {
        StringBuffer strBuf = new StringBuffer("com.hp.webapp.devkit.pml.PrinterObjectAttribute: ");
        strBuf.append("filename = ");
        strBuf.append(m_filename);
        strBuf.append("\r\n");

        // Every cached value must be a non-null PrinterObject.
        Iterator iter = m_Tree.keySet().iterator();
        while(iter.hasNext())
        {
            String key = (String)iter.next();
            strBuf.append("  - ");
            strBuf.append(key);
            strBuf.append(" = '");

            PrinterObject obj = (PrinterObject) m_Tree.get(key);
            strBuf.append(obj.getSnmpOid() + " | " + obj.getPmlOid() + " | " + obj.getAccess() + " | " + obj.getSyntax());
            strBuf.append("'\r\n");
        }
        return strBuf.toString();
    }
    
    protected Float convertRealUnits( byte value[] )
    {
        long lInput;
        float fResult;
        long exponent;
        long fraction;
        int signal;
        
        // Requires at least 4 bytes. They are read big-endian as unsigned values into a 32-bit
        // word.
        lInput =  value[0]<0?(long)(value[0]+256):(long)value[0];
        lInput = lInput << 8;
        lInput = lInput | (value[1]<0?(long)(value[1]+256):(long)value[1]);
        lInput = lInput << 8;
        lInput = lInput | (value[2]<0?(long)(value[2]+256):(long)value[2]);
        lInput = lInput << 8;
        lInput = lInput | (value[3]<0?(long)(value[3]+256):(long)value[3]);
        
        // Format for a REAL value to the 4 bytes representation:
        //    3       2       1       0
        //  S****** ******** ********
        //  +a.bbb * 2 ^ (cccccccc-127) 
        
        
        // Sign bit as 0 or 1
        signal = (int)((lInput & 0x80000000L) >> 31);
        // Standard single-precision layout: 1 sign bit, an 8-bit exponent with bias 127, and a
        // 23-bit fraction with an implicit leading 1. For example, 3F 80 00 00 gives sign 0,
        // exponent 127 and fraction 0, which is 1.0.
        exponent = (lInput >> 23) & 0xFF;
        fraction = lInput & 0x7FFFFF;


        fResult = (float)((1.0 - (2.0F * signal))
                        * (1.0 + (((float)fraction) / 8388608.0))
                        * (float)Math.pow(2, (exponent - 127)));
        
        // Any result below 0.01 is returned as 0, and that includes every negative result.
        return new Float(fResult<0.01?0:fResult);
    }

}
