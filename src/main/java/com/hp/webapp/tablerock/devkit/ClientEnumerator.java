/*
 * Turns a client's enumeration text into a map of ClientDevice objects keyed by printer address.
 * The text is cut into per-printer packets at each "Response:Enumerate" header, and each packet's
 * name=value lines are read into a map. A printer's model comes from its driver name via the model
 * list, or, failing that, from querying the device over SNMP or PML. Devices are shared with other
 * clients through m_devContainer, keyed by address, and a later packet for the same address either
 * replaces the entry or adds a friendly name to it. An exception while handling any packet aborts
 * the whole enumeration.
 */
package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.pml.PMLAttribute;
import com.hp.webapp.tablerock.devkit.pml.PrinterObjectAttributeException;
import com.hp.webapp.tablerock.devkit.pml.SNMPAttribute;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Devices that are either identified by the client or the user can often be
 * shared in many sessions/users.  A client will normally have a set of devices
 * that can be viewed and perhaps used.  This object handles a group of devices
 * that exist for a client/user, not the client connection at large.
 *
 */

public class ClientEnumerator {
    public ClientEnumerator(String clientName, Map manifest,
			    String docPath, Map devContainer)
    {
        m_clientName     = clientName;
	m_manifest       = manifest;
	m_docPath        = docPath;
	m_devContainer   = devContainer;
    }
    
    public Map Enumerate(String modelFilter) throws EnumerationException
    {
	// The model list is loaded again on every call.
	m_modelList = new ModelFinder("modellist.xml");
	String enumData = EnumerationData.getEnumeration(m_clientName);
	StringBuffer strBuf = null;
	if (enumData != null)
	    strBuf = new StringBuffer(enumData);
	else
	    strBuf = new StringBuffer();
	
	// replace each response header with a single-character delimiter for tokenizing
	int iStart = strBuf.toString().indexOf(DelimitString);
	int iSize  = DelimitString.length();
	while(iStart != -1)
	    {
		try{
		    strBuf.replace(iStart,iStart + iSize, NewDelimiter);
		}
		catch(StringIndexOutOfBoundsException ex)
		    {
			DebugOutput.println("--> ClientEnumerator, Enumerate(): exception thrown: "
					    +ex.toString(),1);
			LogFile.msg(ex.toString());
			throw new EnumerationException("ClientEnumerator Error");
		    }
            iStart = strBuf.toString().indexOf(DelimitString);
	    }
        // Example: "Response:Enumerate\nPrinterName=A...Response:Enumerate\nPrinterName=B" has
        // become "#\nPrinterName=A...#\nPrinterName=B". The tokenizer also splits at any "#"
        // inside the data and drops empty pieces.
        StringTokenizer printerPackets = new StringTokenizer(strBuf.toString(),NewDelimiter);
        HashMap clientDevs = new HashMap();
        
        Map tokens = new HashMap();
        int iIndex = 0;
        while(printerPackets.hasMoreTokens())
        {
            StringTokenizer packet 
                = new StringTokenizer(printerPackets.nextToken(),"\n");
            String printerName = null;
            // tokens is reused across packets and cleared first, so values from a previous printer
            // never carry into this one.
            tokens.clear();
            try{
                while(packet.hasMoreTokens())
                {
                    String thisToken = packet.nextToken();
                    // Example: "PortName=LPT1:" stores PortName -> "LPT1:". Only the value is
                    // trimmed, and a line without "=" is stored with itself as both name and
                    // value.
                    tokens.put(nameOf(thisToken),valueOf(thisToken));
                }
            
            // A packet without PrinterName stops the loop and returns the devices gathered so far,
            // so later packets are never read.
            if(!tokens.containsKey("PrinterName")) break;
            
            printerName  = (String) tokens.get("PrinterName");
            String driverName  = (String) tokens.get("DriverName");
            String portName    = (String) tokens.get("PortName");
            String portNumber  = (String) tokens.get("PortNumber");
            String portType    = (String) tokens.get("PortType");
            String isDefault   = (String) tokens.get("isDefault");
            String isShared    = (String) tokens.get("isShared");
            
            // Example: "LPT1:" becomes "LPT1". A missing PortName throws here and, via the catch
            // below, fails the whole enumeration.
            if(portName.endsWith(":"))
                portName = portName.substring(0,portName.length()-1);
            
            String printerAddress = buildAddress(portName, portNumber,portType);
            
             String model = m_modelList.getModelName(driverName);
             // If the driver name maps to the unknown marker, or a filter is given that the mapped
             // model does not contain, the device itself is asked for its ID, which is mapped
             // again. The filter is not checked a second time, and packets whose model stays
             // unknown are skipped.
             if ( model.equals(UnknownModel) ||
		  ( modelFilter != null && -1 == model.indexOf(modelFilter) ) )
                 {
                     model = getModelFromDevice(portType, printerAddress);
                     if (model == null)
                         continue;
                     model = m_modelList.getModelName(model);
                     if (model.equalsIgnoreCase(UnknownModel))
                         continue;
                 }
             

             boolean addModel = false;
             // getByName(null) gives the loopback address, so host is that address in text form.
             InetAddress localhost = InetAddress.getByName(null);
             String host = localhost.getHostAddress();

             // direct-connected printers are only added when the client is the local host
             if (host.equals(m_clientName) || m_clientName.equals("127.0.0.1") ||
		 !portType.equalsIgnoreCase("direct") )
		 addModel = true;
             else continue;
             if(addModel){
                 // Entries are keyed by address, so several printer names on one port share one
                 // entry.
                 if(isDuplicateEntry(clientDevs,printerAddress)){
                     ClientDevice theDev 
                         = (ClientDevice) clientDevs.get(printerAddress);
                     // The model can no longer be the unknown marker here, so a later packet
                     // replaces the entry exactly when its isDefault is "true" in any case.
                     // Otherwise a model equal to the entry's device only adds this printer name.
                     if(shouldReplace(theDev,model,isDefault))
                     {
                         ClientDevice cDev = makeClientDevice(model,
                              printerAddress,portNumber,printerName,portType);
                         // A null result, from a failed Device constructor, leaves any earlier
                         // entry in place and only logs at level 5.
                         if(cDev != null)
                             clientDevs.put(printerAddress,cDev);
                         else
                             DebugOutput.println(getClass()+": makeClientDevice returned null.",5);
                     }
                     else if (shouldSupplement(theDev,model))
                     {
                         ClientDevice thisDev 
                             = (ClientDevice) clientDevs.get(printerAddress);
                         thisDev.addFriendlyName(printerName);
                     }
                 }
                 else
                 {
                         ClientDevice cDev = makeClientDevice(model,
                             printerAddress,portNumber,printerName,portType);
                         if(cDev != null)
                             clientDevs.put(printerAddress,cDev);
                         else
                             
                             DebugOutput.println(getClass()+": makeClientDevice returned null.",5);
                 }
             }
             packet = null;
             tokens.clear();
            }
            catch(Exception ex)
                {
                    DebugOutput.println("--> ClientEnumerator: ("+printerName
                                        +") " 
                                        +"in Enumerate(), error occurred: "
                                        +ex.toString(),1);
                    LogFile.msg("ClientEnumerator ("+printerName+"): "+ex.toString());
                    // A failure on one packet, such as a missing PortName or isDefault, discards
                    // all devices found so far and reports only a generic error.
                    throw new EnumerationException("ClientEnumerator Error");
                }
            iIndex++;
        }
        printerPackets = null;
        tokens = null;
        return clientDevs;
    }
    
    /**
     * Example: "PortType = NETWORK" gives the name "PortType " with its space kept, which does not
     * match the "PortType" lookup.
     */
    protected String nameOf(String valueLine)
    {
        int iEquals = valueLine.indexOf("=");
        if(-1 != iEquals)
            return (valueLine.substring(0,iEquals));
        else
            return valueLine;
    }

    protected String valueOf(String valueLine)
    {
        int iIndex = valueLine.indexOf('=');
        if(-1 != iIndex)
            return (valueLine.substring(iIndex+1).trim());
        else
            return valueLine;
    }
    
    /**
     * Returns portName as the address; portNumber and portType do not affect it here. A subclass
     * can override this to build a different key.
     */
    protected String buildAddress(String portName, String portNumber, String portType){
        return portName;
    }
    
    /**
     * Only driver names that begin with one of the four HP prefixes, in any case, and do not
     * contain "FAX" get a model; all others return the unknown marker.
     */
    protected String determineModel(String driverName, String address)
    {
        String driver = driverName.toUpperCase();
        String model  = UnknownModel;
        if( driver.startsWith("HP COLOR LASERJET") && -1 == driver.indexOf("FAX") )
            model = extractModel(driverName,"HP COLOR LASERJET");
        else if( driver.startsWith("HP LASERJET") && -1 == driver.indexOf("FAX") )
            model = extractModel(driverName,"HP LASERJET");
        else if( driver.startsWith("HP DESKJET") && -1 == driver.indexOf("FAX") )
            model = extractModel(driverName,"HP DESKJET");
        else if( driver.startsWith("HP OFFICEJET") && -1 == driver.indexOf("FAX") )
            model = extractModel(driverName,"HP OFFICEJET");
        return model;
    }
    
    protected String extractModel(String driver,String modelKey)
    {
          // Searches for the first space starting one past the prefix length, then keeps the text
          // before it in the driver's own case. Example: "HP LaserJet 4050 Series" with prefix "HP
          // LASERJET" (11 characters) searches from 12, finds the space at 16 and returns "HP
          // LaserJet 4050". With no later space, the whole name is returned.
          int endIndex = driver.indexOf(" ",modelKey.length()+1);
          if (endIndex == -1)
              endIndex = driver.length();
          String model = driver.substring(0,endIndex);
          return model;
    }
    
    protected boolean isDuplicateEntry(Map theMap, String theKey){
        return theMap.containsKey(theKey);
    }
    
    protected boolean shouldReplace(ClientDevice theDev,
                                    String model,
                                    String isDefault){
        boolean bReturn = false;
        if( !model.equals(UnknownModel) && isDefault.toUpperCase().equals("TRUE") ){
            bReturn = true;
        }
        return bReturn;
    }
    
    protected boolean shouldSupplement(ClientDevice theDev, String model)
    {
        return model.equals(theDev.getDevice());
    }

    protected ClientDevice makeClientDevice(String model,
                                            String address,
                                            String port,
                                            String name,
                                            String connectionType){
        try{
            // Every client shares one Device per address through m_devContainer. It is created
            // only the first time its address is seen, and its client reference count rises once
            // per ClientDevice made here.
            Device theDev = (Device) m_devContainer.get(address);
            HashMap addInfo = new HashMap();
            // Example: printer name "Front Desk" becomes DeviceName "Front_Desk", while the
            // friendly name keeps the space.
            String fixedName    = name.replace(' ','_');
            addInfo.put("DeviceName",fixedName);
            if (theDev == null)
                {
                    theDev = new Device(model,address,port,m_docPath,
					connectionType, m_manifest, addInfo);
                    m_devContainer.put(address,theDev);
                }
            theDev.incClientRef();
            ClientDevice theClientDev = new ClientDevice(theDev, m_clientName,
                                                        connectionType);
            theClientDev.addFriendlyName(name);
            return theClientDev;
        }catch(DeviceConstructorException ex){
            return null;
        }
    }
    
    protected String getModelFromDevice(String connectionType, String deviceAddress)
    {
        String deviceID = null;
        // Only the exact text "NETWORK" selects SNMP; any other port type, including lower-case
        // "network", is queried through PML. The ID is fetched only when the attribute object
        // reports a context or client handle. Any query error leaves the result null, which makes
        // Enumerate skip the printer.
        if (connectionType.equals("NETWORK"))
            {
                try
                {
                    SNMPAttribute modelAttribute = new SNMPAttribute(deviceAddress);
                    
                    if (modelAttribute.getElement(":::Context")!=null)
                        deviceID = modelAttribute.queryDeviceID();
                }
                catch(PrinterObjectAttributeException exc)
                {
                    DebugOutput.println("--> ClientEnumerator: ("+deviceAddress
                                        +") " 
                                        +"in makeClientDevice(), error occurred: "
                                        +"SNMPAttribute: querying the device model: "
                                        +exc.toString(),1);
                    
                }
            }
        else
            {
                try
                {
                    PMLAttribute modelAttribute = new PMLAttribute(deviceAddress);
                    
                    if (modelAttribute.getElement(":::ClientHandle")!=null)
                        deviceID = modelAttribute.queryDeviceID();
                }
                catch(PrinterObjectAttributeException exc)
                {
                    DebugOutput.println("--> ClientEnumerator: ("+deviceAddress
                                        +") " 
                                        +"in makeClientDevice(), error occurred: "
                                        +"PMLAttribute: querying the device model: "
                                        +exc.toString(),1);
                }
            }
        return deviceID;
    }
    
    
    
    
    protected String     m_clientName;
    protected final String DelimitString = "Response:Enumerate";
    protected final String NewDelimiter  = "#";
        
    /**
     * Marks a model that cannot be identified. determineModel returns it, and Enumerate compares
     * model-list results against it.
     */
    protected final String     UnknownModel = "ignore";
    protected Map        m_manifest;
    protected Map        m_devContainer;
    protected String     m_docPath;
    protected ModelFinder m_modelList;
    
}
