package com.hp.webapp.tablerock.devkit.pml;

import com.hp.webapp.tablerock.devkit.Attribute;
import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.IDevKitConstants;
import com.hp.webapp.tablerock.devkit.PersistenceManager;
import com.hp.webapp.tablerock.devkit.PollingActiveAlerts;
import com.hp.webapp.tablerock.devkit.Preferences;
import com.hp.webapp.tablerock.devkit.XMLAttribute;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;

import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.stack.AbstractSnmpContext;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnNull;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.AsnPrimitive;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.AsnUnsInteger64;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;
import uk.co.westhawk.snmp.stack.SnmpContextv3;
import uk.co.westhawk.snmp.stack.varbind;

/** SNMPAttribute gets SNMP data from a network node.<P>
* It extends PrinterObjectAttribute and supports the internal control
* elements ":::PollRequest", ":::PollRate" and ":::PollingState".
*/

public class SNMPAttribute extends PrinterObjectAttribute implements IDevKitConstants
{

    private  AbstractSnmpContext m_context;
    private SNMPPreferences m_prefs;
    protected Timer m_pollingTimer;
    protected boolean m_pollingStarted;

    /**
     * Prefixes without the trailing dot, so startsWith in setValue also matches longer arcs such
     * as "1.3.6.1.2.1.430".
     */
    private final String Standard_Printer_MIB = "1.3.6.1.2.1.43";
    private final String Host_Resources_MIB = "1.3.6.1.2.1.25";

    /**
     * Set by testVersionAccess for its own rebuild and cleared when it ends or when a v3 context is
     * created successfully.
     */
    private boolean m_v3priority = false;                   // is true, if SNMPv3 is to be tried first



    /** The constructor.
    * Sets up SNMP for the device address, then loads the XML.
    * @param dev the device to query.
    * @param filename the name of the XML file to load.
    */

	public SNMPAttribute (Device dev, String filename) throws PrinterObjectAttributeException
	{
    	// The context is set up from the device address before load() runs. The polling flags are
    	// reset only after load().
    	super (dev, filename);
		setAddress((String)dev.getElement("Address"));
        super.load();
        m_pollingStarted = false;
        m_pollingAlertsStarted = false;
    }

    /** The constructor.
    * Sets up SNMP for the given device address.
    * @param deviceAddress the address of the device.
    */

	public SNMPAttribute(String deviceAddress) throws PrinterObjectAttributeException
    {
		setAddress(deviceAddress);
	}

    /** Explicit duplication method.
    * The context and the preferences are shared with the copied attribute.
    * @param that: the attribute to copy from.
    */

    public SNMPAttribute(SNMPAttribute that)
    {
    	// The context and preferences objects are shared, not rebuilt, so destroying or replacing
    	// the context through one copy affects the other.
    	super(that);
    	m_context = that.m_context;
    	m_prefs = that.m_prefs;
    }

    /** Implements the Attribute interface: macro for "new"
    * @return the new identical attribute
    */

    public Attribute duplicate() { SNMPAttribute retval = new SNMPAttribute(this); return retval;}

    protected String getOid(PrinterObject obj){
        return obj.getSnmpOid();
    }
    /**
     * The order matters: fresh preferences must exist before loadConfig writes into them, and
     * createContext reads them. Any earlier persisted settings are dropped with the old
     * preferences.
     */
    protected synchronized void setAddress(String hostname)
	{
		m_prefs = new SNMPPreferences(hostname);
        loadConfig();
        createContext();
    }

    private void loadConfig() {
        // get the persistent objects
        String configContentString = null;
        // With no device there is no persisted-config key, so the new preferences keep their
        // defaults.
        if( m_device == null ) {
            return;
        }

        String address = (String)m_device.getElement("address");
        StringBuffer configContent = (StringBuffer)PersistenceManager.GetObject("configXML", address);
        if( null != configContent ) {

            configContentString = new String(configContent);
            // create a stream
            ByteArrayInputStream XMLstream = new ByteArrayInputStream(configContentString.getBytes());

            // load through a stream
            XMLAttribute snmpConfig = new XMLAttribute(XMLstream);
            Iterator iter;

            // load the version first
            iter = snmpConfig.getNameIterator( "SNMPVersion" );
            // Stays 0 when SNMPVersion is absent or is not exactly "1", "2" or "3". Version 0 is
            // then treated like 3, but it also takes a Community if one is present.
            int version = 0;
            if( iter.hasNext() ) {
                String elem = (String)snmpConfig.getElement((String)iter.next());
                if( elem.equals("1") ) {
                    version = 1;
                }
                else if( elem.equals("2") ) {
                    version = 2;
                }
                else if( elem.equals("3") ) {
                    version = 3;
                }
            }
            m_prefs.setSNMPVersion(version);

            if( version == 1 || version == 2) {
                String community;

                community = (String)snmpConfig.getElement( "Community" );
                m_prefs.setCommunity( community );
            }
            else if( version == 0 || version == 3) {

                String tagValue = null;

                if (version == 0) {
                    tagValue = (String)snmpConfig.getElement( "Community" );
                    if (tagValue != null)
                        m_prefs.setCommunity( tagValue );
                }
                boolean useAuth = false, usePriv = false;

                // Both flags count only when the element text is exactly "true". Any other text, or
                // no element, leaves the feature off.
                if( "true".equals(snmpConfig.getElement( "UseAuthentication" )) ) {
                    useAuth = true;
                }

                if( "true".equals(snmpConfig.getElement( "UsePrivacy" )) ) {
                    usePriv = true;
                }

                if( useAuth ) {
                    m_prefs.setUseAuthentication( true );
                    m_prefs.setAuthPassword(  (String)snmpConfig.getElement( "AuthenticationPassword" ) );
                    m_prefs.setUser(  (String)snmpConfig.getElement( "Username" ) );
                    m_prefs.setContextName( (String)snmpConfig.getElement( "SNMPContextName" ) );
                    String authProtocol = (String)snmpConfig.getElement( "AuthProtocol" );
                    // "SHA" selects protocol 1. Anything else, including a missing element,
                    // selects 0.
                    if ((authProtocol != null) && authProtocol.equals("SHA"))
                        m_prefs.setAuthentProtocol( SnmpContextv3.SHA1_PROTOCOL );
                    else
                        m_prefs.setAuthentProtocol( SnmpContextv3.MD5_PROTOCOL );
                }
                else {
                    m_prefs.setUseAuthentication( false );
                }

                if( usePriv ) {
                    m_prefs.setUsePrivacy( true );
                    m_prefs.setPrivacyPassword( (String)snmpConfig.getElement( "PrivacyPassword" ));
                }
                else {
                    m_prefs.setUsePrivacy( false );
                }
            }
        }
    }

    /** This method is called to create an uk.co.westhawk.snmp.stack.SnmpContextv3.
    * The context is built from the preferences and tested with a GET of the device ID.
    * @return whether the context was created to accept the object.
    */

    private boolean createContext_v3()
    {
        // Any previous context is destroyed first. Every path that does not return true leaves
        // m_context null.
        if( null != m_context )
            m_context.destroy();

        try {
            String host = m_prefs.getHost();
            int port = m_prefs.getPort();
            String socketType = m_prefs.getSocketType();
            SnmpContextv3  context_v3 = new SnmpContextv3( host, port,socketType);

            if( m_prefs.getUseAuthentication() ) {
                context_v3.setUseAuthentication( true );
                context_v3.setAuthenticationProtocol( m_prefs.getAuthentProtocol() );
                context_v3.setUserName( m_prefs.getUser() );
                context_v3.setUserAuthenticationPassword( m_prefs.getAuthPassword() );
                context_v3.setContextName( m_prefs.getContextName() );
            }
            else {
                context_v3.setUseAuthentication( false );
            }

            if( m_prefs.getUsePrivacy() ) {
                context_v3.setUsePrivacy( true );
                context_v3.setUserPrivacyPassword( m_prefs.getPrivacyPassword() );
            }
            else {
                context_v3.setUsePrivacy( false );
            }

            // This must be assigned before the probe, because getValue sends on m_context and
            // throws PrinterOffException when it is null.
            m_context = context_v3;
            try
            {
                Object snmpTest = getValue("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2.0", OCTET_STRING);
                if( null != snmpTest ) {
                    if( snmpTest instanceof Long )
                        m_prefs.setUseSNMPv3( true );
                    else if (snmpTest instanceof String) {
                        m_prefs.setSNMPVersion(3);
                        m_prefs.setUseSNMPv3( true );
                        // After this, a later loadConfig for this address finds no config and
                        // keeps default preferences.
                        destroySNMPConfigXML();
                        DebugOutput.println("SNMP Context Version: 3", 3);
                        return true;
                    }
                }
            }
            catch (PrinterObjectAttributeException exc)
            {
                DebugOutput.println("SNMPAttribute: createContext_v3: " + exc.toString(), 3);
            }
        }
        catch (IOException exc) {
            DebugOutput.println("IOException: Creating context v3: " + exc.toString(), 3);
        }

        if( null != m_context )
            m_context.destroy();
        m_context = null;

        return false;
    }

    /** This method is called to create an uk.co.westhawk.snmp.stack.SnmpContextv2c.
    * The context is built from the preferences and tested with a GET of the device ID.
    * @return whether the context was created to accept the object.
    */

    private boolean createContext_v2c()
    {
        if( null != m_context )
            m_context.destroy();

        try {
            String host = m_prefs.getHost();
            int port = m_prefs.getPort();
            String socketType = m_prefs.getSocketType();

            SnmpContextv2c  context_v2c = new SnmpContextv2c(host, port,socketType);

            context_v2c.setCommunity(m_prefs.getCommunity());

            m_context = context_v2c;
            try
            {
                // Any non-null reply accepts v2c, whatever its type.
                Object snmpTest = getValue("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2.0", OCTET_STRING);
                if( null != snmpTest ) {
                    m_prefs.setSNMPVersion(2);
                    m_prefs.setUseSNMPv3( false );
                    DebugOutput.println("SNMP Context Version: 2", 3);
                    return true;
                }
            }
            catch (PrinterObjectAttributeException exc)
            {
                DebugOutput.println("SNMPAttribute: createContext_v2c: " + exc.toString(), 3);
            }
        }
        catch (IOException exc) {
            DebugOutput.println("IOException: Creating context v2c: " + exc.toString(), 3);
        }

        if( null != m_context )
            m_context.destroy();
        m_context = null;

        return false;
    }

    /** This method is called to create the SNMP context.
    * Version v2c is tried first, then v3, unless m_v3priority is set,
    * in which case only v3 is tried.
    * @return whether the context was created to accept the object.
    */

    private boolean createContext()
    {
        boolean retstat = false;

        // Without priority, v2c is tried and v3 is the fallback. With priority, only v3 is tried.
        if (!m_v3priority)
        // start first with v2c
        {
            retstat = createContext_v2c();
            if (retstat == true)
                return true;
            else
                return createContext_v3();
        }
        else
        // start first with v3
        {
            retstat = createContext_v3();
            if (retstat == true)
            {
                m_v3priority = false;
                return true;
            }
            else
                return false;
        }
    }

    /** This method is called to test the context version access, giving SNMPv3 priority.
    * @return true if updateContext returned no value, false otherwise or on an SNMP error.
    */

    public boolean testVersionAccess()
        throws SNMPException
    {
        boolean testResult = false;
        Object snmpTest = null;

        // This makes a context rebuilt inside this updateContext try v3 only.
        m_v3priority = true;
        try
        {
            snmpTest = updateContext();
            // A null result means the first probe failed, a rebuilt context answered, and its
            // reply had no error status. A device ID from the first probe counts as false.
            if (snmpTest == null)
            {
                testResult = true;
            }
        }
        catch (SNMPException ex)
        {
            // case when devices asks for authentication info
            DebugOutput.println("SNMPAttribute: testVersionAccess: wrong authentication info provided", 5);
        }
        m_v3priority = false;
        return testResult;
    }

    /** Tests the current context with a GET of the device ID and builds a new context if that fails.
    * @return the device ID if the first request succeeded, otherwise null.
    */

    protected synchronized Object updateContext()
    throws SNMPException
    {
        // A missing context is rebuilt once before probing.
        if (m_context == null)
        // try to determine a new context
        {
           setAddress(m_prefs.getHost());
        }

        // now the context might be determined
        if (m_context != null)
        // context has been created
        {
            // determine a failure by trying to get the device ID
            BlockPdu pdu = new BlockPdu(m_context);
            pdu.setPduType( BlockPdu.GET );
            pdu.addOid("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2.0");
            varbind retObj = sendRequest(pdu);

            Object retval = null;

            if( retObj != null )
            {
                retval = convertFromAsnObject(retObj.getValue(), OCTET_STRING);
            }
            // Both the error status and a converted value are needed. A transport failure gives a
            // null varbind with no error status.
            if ((pdu.getErrorStatus() == SnmpConstants.SNMP_ERR_NOERROR) && (retval != null))
            // the request generated no error
            {
                retval = removeSymbolSet(retval);
                return retval;
            }
            else
            // an error occured, make another context
            {
                // The context is rebuilt from the same host, discarding the current preferences.
                // The second probe's value is not returned, so success here still yields null.
                setAddress(m_prefs.getHost());

                // check the val
                if (m_context == null)
                    throw new SNMPException("SNMPAttribute: updateContext. Device is unaccessible.");

                pdu = new BlockPdu(m_context);
                pdu.setPduType( BlockPdu.GET );
                pdu.addOid("1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2.0");
                retObj = sendRequest(pdu);
                // A null varbind (the request failed) fails the check as an error status does.
                if( retObj == null || pdu.getErrorStatus() != SnmpConstants.SNMP_ERR_NOERROR ) {
                    throw new SNMPException("SNMPAttribute: updateContext." + pdu.getErrorStatusString());
                }
            }
        }

        return null;
    }
    /** Directed get of an object, based on the supplied OID.
    * Cannot do a Table Get with this: use getNextValue for that.
    * @param oid: SNMP oid to query
    * @param dataType the data type used to convert the value
    * @return a data type supported by ReMoM as appropriate
    * @throws SNMPException for errors on attempting to obtain the data
    * @throws PrinterOffException if there is no context for the printer
    * @throws PrinterObjectAttributeException
    */

    protected synchronized Object getValue(String oid, int dataType)
        throws PrinterObjectAttributeException
    {
        // Outcomes: no context throws PrinterOffException, a failed request or an error status
        // throws SNMPException, and otherwise the converted value with the symbol set removed is
        // returned.
        if( m_context != null ) {

            BlockPdu pdu = new BlockPdu(m_context);
            pdu.setPduType( BlockPdu.GET );
            pdu.addOid(oid);
            varbind retObj = sendRequest(pdu);
            if( retObj == null || pdu.getErrorStatus() != SnmpConstants.SNMP_ERR_NOERROR ) {
                throw new SNMPException("SNMPAttribute: getValue: " + pdu.getErrorStatusString());
            }

            if( retObj != null )
            {
                Object retval = convertFromAsnObject(retObj.getValue(), dataType);
                retval = removeSymbolSet(retval);
                return retval;
            }
        }
        else
            throw new PrinterOffException("SNMPAttribute: getValue: printer is turned off.");

        return null;
    }

    /** Directed getNext of an object, based on the supplied OID.
    * This is used to find objects in tables, or browse through an MIB.
    * @param oid: SNMP oid to start from.
    * @return a pair of Objects: the oid (in string form), and the value
    * @throws SNMPException for errors on attempting to obtain the data
    */

    protected Object[] getNextValue(String oid)
        throws SNMPException
    {

        // Unlike getValue, this does not check m_context for null.
        BlockPdu pdu = new BlockPdu(m_context);
        pdu.setPduType( BlockPdu.GETNEXT );
        pdu.addOid(oid);
        varbind retObj = sendRequest(pdu);
        if( pdu.getErrorStatus() != SnmpConstants.SNMP_ERR_NOERROR ) {
            throw new SNMPException("SNMPAttribute: getValue: " + pdu.getErrorStatusString());
        }

        if( retObj != null )
        {
            Object retval[] = new Object[2];
            retval[0] = retObj.getOid().toString();
            // The conversion type comes from the returned ASN type. getDataType throws for types
            // it does not map, such as AsnNull or AsnUnsInteger64.
            retval[1] = convertFromAsnObject(retObj.getValue(), getDataType(retObj.getValue()));
            retval[1] = removeSymbolSet(retval[1]);
            return retval;
        }

        return null;
    }

    /** Directed set of an object, based on the supplied OID, and value.
    * Cannot do a Table Set with this.
    * @param oid: SNMP oid to set.
    * @param value a data type supported by ReMoM as appropriate
    * @param dataType the data type used to convert the value
    * @throws SNMPException for errors on attempting to set the data
    */

    protected void setValue(String oid, Object value, int dataType)
        throws SNMPException
    {
        // Only String values get the ROMAN8 symbol set, and only for OIDs outside the Host
        // Resources and Printer MIB prefixes.
        if (!oid.startsWith(Host_Resources_MIB) &&
            !oid.startsWith(Standard_Printer_MIB) &&
            value instanceof String)
        // strings outside the Host-Resources and Printer MIBs get the ROMAN8 symbol set
        {
            value = addSymbolSet(value, "ROMAN8");
        }
        // Conversion happens before any PDU is built, so a type mismatch throws without sending
        // anything.
        AsnObject AsnValue = convertToAsnObject(value, dataType);

        BlockPdu pdu = new BlockPdu(m_context);
        pdu.setPduType( BlockPdu.SET );
        pdu.addOid(oid, AsnValue );
        // The response varbind is only checked for presence: none means the request failed.
        if( sendRequest(pdu) == null || pdu.getErrorStatus() != SnmpConstants.SNMP_ERR_NOERROR ) {
            throw new SNMPException("SNMPAttribute: setValue: " + pdu.getErrorStatusString());
        }
    }

private AsnObject makePMLSetRequest(String oid, Object value, int dataType)
       throws SNMPException
{
        String oidPML = new String("");
        String prtPrefix = new String("1.3.6.1.2.1.43.");
        String hrPrefix = new String("1.3.6.1.2.1.25.");
        String otherPrefix = new String("1.3.6.1.4.1.11.2.3.9.4.2.");

        // Make a PML Set Request from a SNMP OID
        if (oid.indexOf(prtPrefix) > -1)
            oidPML = "2." + oid.substring(prtPrefix.length());
        else
        if (oid.indexOf(hrPrefix) > -1)
            oidPML = "3." + oid.substring(hrPrefix.length());
        else
        if (oid.indexOf(otherPrefix) > -1)
            oidPML = oid.substring(otherPrefix.length());

        if (oidPML.charAt(oidPML.length() - 1) == '0')
            oidPML = oidPML.substring(0, oidPML.length() - 2);

        int sizeOID=1;
        int fromIndex=0;

        // get size of the oid for the prefix
        while ((fromIndex=oidPML.indexOf('.', fromIndex)) > -1)
        {
            ++sizeOID;
            ++fromIndex;
        }

        byte[] prefixValue = new byte[sizeOID+3];     // make space for the preffix and sizeOID
        int indexVector=0;

        // insert prefix mark and size of the oid
        BigInteger bi = new BigInteger("4", 16);
        prefixValue[indexVector++] = bi.toByteArray()[0];
        bi = new BigInteger("0", 16);
        prefixValue[indexVector++] = bi.toByteArray()[0];
        bi = new BigInteger(Integer.toString(sizeOID, 10), 16);
        prefixValue[indexVector++] = bi.toByteArray()[0];


        int beginIndex=0;
        fromIndex=0;

        // insert numerical values of the oid
        while ((fromIndex=oidPML.indexOf('.', beginIndex)) > -1)
        {
            bi = new BigInteger(Integer.toString(Integer.parseInt(
                                            oidPML.substring(beginIndex, fromIndex)), 16), 16);

            prefixValue[indexVector++] = bi.toByteArray()[0];
            beginIndex = fromIndex + 1;
        }

        bi = new BigInteger(Integer.toString(Integer.parseInt(
                                        oidPML.substring(beginIndex)), 16), 16);

        prefixValue[indexVector++] = bi.toByteArray()[0];

        BigInteger sizeValue = new BigInteger("0", 16);
        byte[] postValue = new byte[1];

        switch (dataType)
        {
            case 1:
                sizeValue = new BigInteger(Integer.toString(((Integer)value).intValue(), 16), 16);
                postValue = new byte[2 + sizeValue.toByteArray().length];
                bi = new BigInteger("4", 16);
                postValue[0] = bi.toByteArray()[0];
                break;
            case 2:
                sizeValue = new BigInteger(Integer.toString(((Integer)value).intValue(), 16), 16);
                postValue = new byte[2 + sizeValue.toByteArray().length];
                bi = new BigInteger("8", 16);
                postValue[0] = bi.toByteArray()[0];
                break;

            case 4:
            case 5:
            case 9:
            case 10:
                return convertToAsnObject(value, dataType);

            case 8:
                sizeValue = new BigInteger(Integer.toString(((Integer)value).intValue(), 16), 16);
                postValue = new byte[2 + sizeValue.toByteArray().length];
                bi = new BigInteger("20", 16);
                postValue[0] = bi.toByteArray()[0];
                break;

        }

        bi = new BigInteger(Integer.toString(sizeValue.toByteArray().length, 16), 16);
        postValue[1] = bi.toByteArray()[0];

        int indexValue;
        for (indexValue=0; indexValue<sizeValue.toByteArray().length; indexValue++)
        {
            postValue[2+indexValue] = sizeValue.toByteArray()[indexValue];
        }

        byte[] finalValue = new byte[prefixValue.length + postValue.length];

        for (indexValue=0; indexValue< prefixValue.length; indexValue++)
            finalValue[indexValue] = prefixValue[indexValue];

        for (indexValue=0; indexValue<postValue.length; indexValue++)
            finalValue[prefixValue.length + indexValue] = postValue[indexValue];

        AsnObject AsnValue = new AsnOctets(finalValue);

        return AsnValue;
}
    /**
     * PduException and IOException are logged and swallowed. The caller gets null, which it takes
     * for a failed request.
     */
    private varbind sendRequest(BlockPdu pdu)
    {

        varbind response = null;
        try
        {
            response = pdu.getResponseVariableBinding();
        }
        catch (PduException exc)
        {
            DebugOutput.println("PduException:" + exc.toString(), 3);
        }
        catch (IOException exc)
        {
            DebugOutput.println("PduIOException" + exc.toString(), 3);
        }
        return response;
    }

    private Object convertFromAsnObject(AsnObject input, int dataType) {
        // These two checks come first, so a null ASN value becomes a null result.
        if( input instanceof AsnNull || input instanceof AsnPrimitive ) {
            return null;
        }
        else if( input instanceof AsnInteger ){
            // For integer and unsigned types the requested dataType is ignored.
            return new Integer(((AsnInteger)input).getValue());
        }
        else if( input instanceof AsnOctets ) {
            if( dataType == OCTET_COLLECTION ) {
                long collection = 0;

                // the value is sent in Hex, convert it into Decimal
                String collectVal = ((AsnOctets) input).toHex();

                if( collectVal == "" )
                    return new Long(0);

                StringTokenizer collectTokens = new StringTokenizer(collectVal, ":");
                String collectStr = "";
                while(collectTokens.hasMoreTokens()){
                    collectStr += collectTokens.nextToken();
                }

                // More than 16 hex digits, or a top bit set in 16 digits, overflows parseLong. The
                // value then falls back to 0 and only a log line is written.
                try {
                    collection = Long.parseLong( collectStr, 16);
                }
                catch(NumberFormatException ex) {
                    DebugOutput.println("SNMPAttribute: convertFromAsnObject: " + ex.toString(), 3);
                }
                return new Long(collection);
            }
            else if( dataType == OCTET_BYTEARRAY ){
                // Data type 9 returns the raw bytes. convertToAsnObject has no case 9, so such a
                // value cannot be written back through setValue.
                return ((AsnOctets)input).getBytes();
            }
            else if( dataType == OCTET_REAL ) {
                byte[] value = ((AsnOctets)input).getBytes();
                return convertRealUnits( value );
            }
            else return new String(((AsnOctets)input).toDisplayString());
        }
        else if( input instanceof AsnObjectId 	) {
            return new String(((AsnObjectId)input).getValue());
        }
        else if( input instanceof AsnUnsInteger ) {
            return new Long(((AsnUnsInteger)input).getValue());
        }
        else if( input instanceof AsnUnsInteger64 ) {
            return new Long(((AsnUnsInteger64)input).getValue());
        }
        return null;
    }

    private AsnObject convertToAsnObject(Object obj, int dataType)
    throws SNMPException
    {
        // Accepted pairs: types 1, 2 and 5 need an Integer, types 0, 4 and 10 need a String, and
        // type 8 needs a Long. Any other type or value class throws SNMPException.
        switch (dataType)
        {
            case INTEGER:
            case ENUMERATION:
            case OCTET:

                if (obj instanceof Integer)
                {
                    return new AsnInteger(((Integer)obj).intValue());
                }
                else
                {
                    String exceptionString = "SNMPAttribute: convertToAsnObject: the new value is incompatible with the object data type";
                    throw new SNMPException(exceptionString);
                }

            case OCTET_STRING:
            case DISPLAYSTRING:
            case OBJECT_IDENTIFIER:

                if (obj instanceof String)
                {
                    return new AsnOctets((String)obj);
                }
                else
                {
                    String exceptionString = "SNMPAttribute: convertToAsnObject: the new value is incompatible with the object data type";
                    throw new SNMPException(exceptionString);
                }

           case OCTET_COLLECTION:

                if (obj instanceof Long)
                {
                    return new AsnUnsInteger(((Long)obj).longValue());
                }
                else
                {
                    String exceptionString = "SNMPAttribute: convertToAsnObject: the new value is incompatible with the object data type";
                    throw new SNMPException(exceptionString);
                }

           default:

                String exceptionString = "SNMPAttribute: convertToAsnObject: the new value is incompatible with the object data type";
                throw new SNMPException(exceptionString);

        }

    }

    private int getDataType( AsnObject input ) throws SNMPException {

        // AsnUnsInteger also maps to 2, but convertFromAsnObject still returns a Long for it.
        if( input instanceof AsnInteger ){
            return INTEGER;
        }
        else if( input instanceof AsnOctets ) {
            return OCTET_STRING;
        }
        else if( input instanceof AsnObjectId 	) {
            return OBJECT_IDENTIFIER;
        }
        else if( input instanceof AsnUnsInteger ) {
            return INTEGER;
        }
        else{
            throw new SNMPException("SNMPAttribute: getDataType: this object type is not supported");
        }
    }

    protected void turnOffTrap(String oid)
    {
        // no traps on SNMP
    }

    protected boolean setTrap(String oid)
    {
        // no traps on SNMP
        return true;
    }

    /**
    * getInternalElement() is the getter to be used for internal elements (
    * i.e., those beginning with ":::").  These are not kept in the m_table
    * HashMap, which is dedicated to real data coming from a device.
    * @param elemName is the name of the element, including the :::
    * @return the value of the element, or "not supported".
    */

    protected Object getInternalElement(String elemName)
    {
        if (elemName.equals(":::PollRequest"))
            return m_pollRequest;
        else if (elemName.equals(":::PollRate"))
            return m_pollRate;
        else if (elemName.equals(":::SNMPVersionUsage"))
        // determine the used version
        {
            // The probe result is ignored. After a failure the flag last stored in the preferences
            // is returned, which may be stale.
            try
            {
                updateContext();
            }
            catch (SNMPException ex)
            {
                DebugOutput.println("Updating the SNMP version state variable. A communication error has been detected" + ex.toString(), 5);
            }

            // the version is stored in the preferences
            if (m_prefs.getUseSNMPv3())
                return new Boolean(true);
            else
                return new Boolean(false);
        }
        else if (elemName.equals(":::Context")) {
            return m_context;
        }
        else if (elemName.equals(":::ContextVersion")) {
            return new Integer(m_prefs.getSNMPVersion());
        }
        else
            return "not supported";
    }

    /**
    * setInternalElement() is the setter to be used for internal elements (
    * i.e., those beginning with ":::").  These are not kept in the m_table
    * HashMap, which is dedicated to real data coming from a device.
    * @param elemName is the name of the element, including the :::
    * @param obj is the new value of the element.
    */

    protected void setInternalElement(String elemName, Object obj)
    {
        if (elemName.equals(":::PollRequest"))
            m_pollRequest = (String)obj;
        else if (elemName.equals(":::PollRate"))
        {
            // This casts to Integer, so any other value class throws. An equal rate does nothing,
            // and a changed rate restarts whichever pollers are running.
            if (m_pollRate == null || (m_pollRate.intValue() != ((Integer)obj).intValue()))
            {
                m_pollRate = (Integer)obj;
                if (m_pollingStarted)
                // if polling has already started restart it
                {
                    // A java.util.Timer cannot be rescheduled after cancel, so restarting means
                    // stopping and then creating new timers.
                    setInternalElement(":::PollingState", ":::StopPolling");
                    setInternalElement(":::PollingState", ":::StartPolling");
                }
                if (m_pollingAlertsStarted)
                {
                    stopPollingAlerts();
                    startPollingAlerts();
                }
            }
        }
        else if (elemName.equals(":::PollingState"))
        {
            String state = (String)obj;
            if (state.equals(":::StartPolling"))
            {
                if (m_pollRequest != null && m_pollRate != null)
                // start is possible only if polling parameters have been set
                {
                    startPolling();
                }
            }
            else if (state.equals(":::StopPolling"))
            {
                stopPolling();
            }
        }
        else if (elemName.equals(":::Context"))
        {
             if (obj == null)
                m_context.destroy();

            // A non-null value replaces the current context without destroying it.
            m_context = (AbstractSnmpContext) obj;
        }
    }

    /**
     * Repeated calls while running are ignored. The timer is non-daemon, so it keeps the JVM alive
     * until cancelled.
     */
    protected void startPolling()
    {
        if (!m_pollingStarted)
        {
            // Create a timer
            m_pollingTimer = new Timer(false);
            // The first run is immediate, then every m_pollRate milliseconds. scheduleAtFixedRate
            // rejects a rate of zero or less with IllegalArgumentException.
            m_pollingTimer.scheduleAtFixedRate(new SNMPTraps(this, m_trappedObjects), 0, m_pollRate.longValue());
            m_pollingStarted = true;
        }
    }

    private void stopPolling()
    {
        if (m_pollingStarted)
        {
            // Cancel the polling timer
            m_pollingTimer.cancel();
            // Cleared so that the next startPolling builds a new timer.
            m_pollingTimer = null;
            m_pollingStarted = false;
        }
    }

    protected void startPollingAlerts()
    {
        if (!m_pollingAlertsStarted)
        {
            // Create a timer
            m_pollingAlertsTimer = new Timer(false);
            // Uses the same rate as the main poller and a separate timer, so each can be stopped
            // on its own.
            m_pollingAlertsTimer.scheduleAtFixedRate(new PollingActiveAlerts(this, "1.3.6.1.2.1.43.18.1.1.7" ), 0, m_pollRate.longValue());
            m_pollingAlertsStarted = true;
        }
    }

    // resolves a relative filename against the home path; returns "" if the file does not exist
    protected String verifyFilename(String initFilename)
    {
        File theFile = new File(initFilename);
        if (!theFile.isAbsolute())
            theFile = new File(Preferences.getValue("HomePath") + initFilename);
        if (theFile.exists())
            return theFile.getAbsolutePath();
        else
            return "";
    }

    protected boolean destroySNMPConfigXML() {
    	boolean destroyStatus = false;
    	// Returns false when there is no device or when the delete fails.
    	if( m_device != null ) {
	    	if (PersistenceManager.DeleteObject("configXML", (String)m_device.getElement("address"))){
		    	destroyStatus = true;
			}
			else {
				DebugOutput.println("ProcessSNMPv3Settings: Could not destroy the config.xml ", 5);
			}
    	}
        return destroyStatus;
    }

    public String queryDeviceID() {
        String deviceID = null;
        try {
            // Data type 10 makes an octet-string reply a String. Any access failure yields null
            // instead of an exception.
            deviceID = (String)getValue( "1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2.0", OCTET_STRING);
        }
        catch(PrinterObjectAttributeException ex) {
            DebugOutput.println("SNMPAttribute: queryDeviceID: device is not accessible.", 3);
            deviceID = null;
        }
        return deviceID;
    }
}
