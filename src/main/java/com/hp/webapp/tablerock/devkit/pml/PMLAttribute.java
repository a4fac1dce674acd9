package com.hp.webapp.tablerock.devkit.pml;

import com.hp.webapp.tablerock.devkit.Attribute;
import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.IDevKitConstants;
import com.hp.webapp.tablerock.devkit.PollingActiveAlerts;

import java.util.Timer;

/**
 * Class PMLAttribute
 *
 */

public class PMLAttribute extends PrinterObjectAttribute implements IDevKitConstants
{
    private int m_pmlHandle;                     // PML handle type int
    private Integer m_objectHandle=null;           // PML handles this client object
    private static boolean m_libraryLoaded=false;  // is PML library loaded?
    private PMLTraps m_trapsThread=null;           // thread that monitors traps from the printer
    private String m_address=null;               // address of the printer
    protected boolean m_pollingStarted=false;      // indicate whether polling has started
    
    /**
    * Constructor for PMLAttribute with the element in the XML file
    *
    * @param   dev             instance of parent device
    * @param   filename        XML file name 
    *
    * @exception PrinterObjectAttributeException
    *              Error parsing file document
    */
    public PMLAttribute (Device dev, String filename) throws PrinterObjectAttributeException {
        // setAddress runs before super.load(), so the native registration is attempted before the
        // file is loaded. If registration fails, m_objectHandle stays null and getValue registers
        // again on first use.
        super( dev, filename );
        m_address = (String)dev.getElement("Address");
        setAddress(m_address);
        super.load();
        
    }
    
    /**
    * Constructor for PMLAttribute with the device address
    *
    * @param deviceAddress   device address
    *
    * @exception PrinterObjectAttributeException
    */

    public PMLAttribute (String deviceAddress) throws PrinterObjectAttributeException {
        // Registers with the given address, kept for a later registration. This constructor does
        // not call load().
        m_address = deviceAddress;
        setAddress(m_address);
    }

    /**
    * Copy constructor for PMLAttribute
    *
    * @param   that             the PMLAttribute to copy
    *
    */
    public PMLAttribute (PMLAttribute that){
        super(that);
        // The copy shares the original's native handle and traps thread. Stopping polling or
        // unregistering through either one affects both.
        this.m_objectHandle = that.m_objectHandle;
        this.m_address = that.m_address;
        this.m_pollingStarted = that.m_pollingStarted;
        this.m_trapsThread = that.m_trapsThread;
        this.m_pmlHandle = that.m_pmlHandle;
    }
    
    /**
    * Get the OID
    * 
    * @param obj  the PrinterObject
    * 
    * @return OID 
    */
    protected String getOid(PrinterObject obj) {
        return obj.getPmlOid();
    }
    
    /**
    * Create an instance of PMLAttribute
    * 
    * @return  the PMLAttribute
    */
    public Attribute  duplicate(){
        PMLAttribute theAttribute = new PMLAttribute(this);
        return theAttribute;
    }
    
    
    /**
    * Set the device address
    *
    * @param port  device address
    */
    protected synchronized void setAddress(String port) {
        // A failed registration is only logged, so m_objectHandle keeps its previous value (null
        // on first use). The caller gets no exception.
        try {
            m_objectHandle = initialize(port);
            m_pmlHandle = m_objectHandle.intValue();
        } catch (PMLException ex) {
            DebugOutput.println("PMLAttribute: setAddress at port " + port + ": " +
                                ex.getMessage().toString(),3);
        } catch (PrinterOffException ex) {
            DebugOutput.println("PMLAttribute: setAddress at port " + port + ": " +
                                ex.getMessage().toString(),3);
        }
    }

    /**
    * Get the object values
    *
    * @param objIDBuf   the OID
    * @param dataType   data type supported by PML.
    *
    * @exception PrinterOffException Printer is offline
    *
    * @return Object  value of the OID
    */
    protected Object getValue( String objIDBuf, int dataType)
                                        throws PrinterObjectAttributeException {
        Object value = null;
        
        // The handle is cleared when the printer goes off, so the next read registers again here.
        // A failure from initialize propagates to the caller.
        if(m_objectHandle == null) 
        {
            m_objectHandle = initialize(m_address);
            m_pmlHandle = m_objectHandle.intValue();
        }
        
        try {
            value = PMLGetObjectValue( m_pmlHandle, objIDBuf, dataType );
            
            //remove symbol set before return string.
            if(value instanceof String && !objIDBuf.startsWith(".2") && !objIDBuf.startsWith(".3")) 
            {
                value = removeSymbolSet(value);
            }            
            
            // Type 3 values come back from the native layer as a byte array and are converted by
            // convertRealUnits. Other types are returned as read.
            if (dataType == REAL_TYPE) {
                return convertRealUnits((byte[])value);
            }
            else {
                return value;
            }
        } catch (PrinterOffException ex) {
            // Printer off: stop the traps thread, release the native registration and clear the
            // handle so the next getValue re-registers. Then rethrow.
            DebugOutput.println("PMLAttribute: getValue: " + ex.getMessage().toString(),5);
            if ( m_pollingStarted == true) {
                stopPolling();
             }
            
            PMLNativeUnRegister();
            m_objectHandle = null;
            throw new PrinterOffException("PMLAttribute: getValue: " + ex.getMessage().toString());
        }
    }

    /**
    * Get the next object value in PML
    *
    * @param objIDBuf   the OID
    *
    * @return Object[] containing two element of the object list: the first is the OID, 
    *         and the second is the object value
    */

    protected Object[] getNextValue( String objIDBuf) throws PMLException {
        Object[] nextObjInfo = new Object[3];
        Object[] retObjInfo = new Object[2];
     
        Object retInfo=null;
        // The native call returns three strings: data type, OID and value. A non-numeric type
        // string throws NumberFormatException.
        nextObjInfo = PMLGetNextObjectValue( m_pmlHandle, objIDBuf );
        java.lang.Integer dataType = new Integer((String)nextObjInfo[0]);

        retObjInfo[0] = new String((String)nextObjInfo[1]);

        // An unlisted type leaves retInfo null, so the caller gets the OID with a null value.
        switch(dataType.intValue())
        {
              case OBJECT_IDENTIFIER_TYPE: 
              case BINARY_BYTEARRAY_TYPE: 
                   retInfo=(((String)nextObjInfo[2]).getBytes());
                   break;
              case ENUMERATION_TYPE: 
              case SIGNED_INTEGER_TYPE: 
                   // Values outside the int range throw NumberFormatException.
                   retInfo= new Integer((String)nextObjInfo[2]) ;
                   break;
              case REAL_TYPE: 
                   retInfo= new Float((String)nextObjInfo[2]) ;
                   break;
              case STRING_TYPE:
              case BINARY_STRING_TYPE:
              
                   //remove symbol set before return string.
                   if (!(((String)retObjInfo[0]).startsWith("2")) && !(((String)retObjInfo[0]).startsWith("3")))
                       nextObjInfo[2] = removeSymbolSet(nextObjInfo[2]);
                
                   retInfo = (nextObjInfo[2]) ;
                   break;
              case COLLECTION_TYPE: 
                   retInfo= new Long ((String)nextObjInfo[2]) ;
                    break;

        }
        retObjInfo[1]= retInfo;

        return retObjInfo;
    }

    /**
    * Set the object values
    *
    * @param objIDBuf  the OID
    * @param newValueBuf the new value
    * @param dataType the data type
    *
    */
     
    protected void setValue( String objIDBuf, Object newValueBuf, int dataType)  throws PMLException
    {
        // A value whose class does not match the branch for its type is ignored without error, as
        // is any unlisted type.
        switch(dataType) {
              case OBJECT_IDENTIFIER_TYPE: 
              case BINARY_TYPE: 
              case BINARY_BYTEARRAY_TYPE: {
                  if (newValueBuf instanceof byte[]) {
                      byte[] bytePMLValue = (byte[])newValueBuf;
                      SetNativePMLByteArrayType(m_pmlHandle, objIDBuf,bytePMLValue, dataType);
                   }
                   break;
              }
              case ENUMERATION_TYPE: 
              case SIGNED_INTEGER_TYPE: {
                   if (newValueBuf instanceof Integer)  {
                       int intPMLValue = ((Integer) newValueBuf).intValue();
                       SetNativePMLIntegerType(m_pmlHandle, objIDBuf,intPMLValue, dataType);
                    }
                    break;
              }
              case COLLECTION_TYPE:  {
                   if (newValueBuf instanceof Long) {
                       long longPMLValue = ((Long)newValueBuf).longValue();
                       SetNativePMLLongType(m_pmlHandle, objIDBuf,longPMLValue, dataType);
                   }
                   break;
              }
              case REAL_TYPE: {
                   if (newValueBuf instanceof Float) {
                       float floatPMLValue = ((Float)newValueBuf).floatValue();
                       SetNativePMLFloatType(m_pmlHandle, objIDBuf,floatPMLValue, dataType);
                   }
                   break;
              }
              // Type 4 and type 10 strings both go through SetNativePMLStringType. Type 4 is sent
              // as 4 and type 10 is sent as 5.
              case STRING_TYPE: {
                   if (newValueBuf instanceof String) {
                          
                       // Add translate to specified language symbol set before sending string to printer.
                       if (!objIDBuf.startsWith(".2") && !objIDBuf.startsWith(".3"))
                           newValueBuf = addSymbolSet(newValueBuf, "ROMAN8");
                    
                       String strPMLValue = new String();
                       strPMLValue = (String)newValueBuf;
                       dataType = STRING_TYPE;
                       SetNativePMLStringType(m_pmlHandle, objIDBuf,strPMLValue, dataType);
                     }
                  break;
              }
              case BINARY_STRING_TYPE: {
                   if (newValueBuf instanceof String) {
                   
                       // Add translate to specified language symbol set before sending string to printer.
                       if (!objIDBuf.startsWith(".2") && !objIDBuf.startsWith(".3"))
                           newValueBuf = addSymbolSet(newValueBuf, "ROMAN8");
                    
                       dataType = BINARY_TYPE; 
                       String strPMLValue = new String();
                       strPMLValue = (String)newValueBuf;
                       SetNativePMLStringType(m_pmlHandle, objIDBuf,strPMLValue, dataType);
                   }
                   break;
              }
              default: {
                   break;
              }
        }
    }
   
    /**
    * Set a trap
    *
    * @param objIDBuf  the OID
    *
    * @return boolean  true is successful, false if failed
    */

    protected boolean setTrap( String objIDBuf)  {
        boolean ret=false;

        try {
            // Native failures are logged and reported as false rather than thrown.
            ret = PMLEnableNotification(m_pmlHandle, objIDBuf );
        } catch (PMLException ex) {
            DebugOutput.println("PMLAttribute: PMLEnableNotification: " + ex.getMessage().toString(),5);
            ret= false;
        } 
        return ret;
    }
    
    /**
    * Turn off a trap
    *
    * @param objIDBuf  the OID
    */

    protected void turnOffTrap( String objIDBuf)  {
        try {
            PMLDisableNotification(m_pmlHandle, objIDBuf );
            
        } catch (PMLException ex) {
            DebugOutput.println("PMLAttribute: PMLDisableNotification: " + ex.getMessage().toString(),5);
        } 
    }
    
    /**
    * Register through the native layer
    *
    * @param bPort  printer address
    *
    * @return int handle of printer for DAL device in pml layer 
    */

    protected int PMLNativeRegister(String bPort) throws PMLException{
        return PMLRegister(bPort);
    }
    
    /**
    * Unregister through the native layer
    */

    protected void PMLNativeUnRegister(){
        try {
            PMLUnRegister( m_pmlHandle );
        } catch (PMLException ex) {
            DebugOutput.println("PMLAttribute: PMLUnRegister: " + ex.getMessage().toString(),5);
        }
    }
    
    /**
    * Check traps through the native layer
    */
    protected synchronized void PMLNativeCheckTraps(){
        try {
            PMLCheckTraps( m_pmlHandle );
        } catch (PMLException ex) {
            DebugOutput.println("PMLAttribute: PMLCheckTraps:" + ex.getMessage().toString(),3);
            DebugOutput.println("...Stop Polling.",3);
            if ( m_pollingStarted == true) {
                stopPolling();
             }
         }
    }

    /**
    * Native function to get the object values
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf   the OID
    * @param dataType   data type supported by PML.
    *
    * @return Object  value of the OID
    */

    private native Object PMLGetObjectValue( int pmlHandle, String objIDBuf, int dataType) throws PrinterObjectAttributeException;
    
    /**
    * Native function to get the next object value in PML
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf   the OID
    *
    * @return Object[] containing three elements: the data type, the OID 
    *         and the object value
    */

    private native Object[] PMLGetNextObjectValue( int pmlHandle, String objIDBuf ) throws PMLException;
    
    /**
    * Native function to set the byte array values
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf  the OID
    * @param value the new value
    * @param dataType the data type
    *
    * @return an unknown value 
    */

    private native int SetNativePMLByteArrayType( int pmlHandle, String objIDBuf, byte[] value, int dataType) throws PMLException;

    /**
    * Native function to set the integer values
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf  the OID
    * @param value the new value
    * @param dataType the data type
    *
    * @return an unknown value 
    */
    private native int SetNativePMLIntegerType( int pmlHandle, String objIDBuf, int value, int dataType) throws PMLException;
     
    /**
    * Native function to set the long values
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf  the OID
    * @param value the new value
    * @param dataType the data type
    *
    * @return an unknown value 
    */
    private native int SetNativePMLLongType( int pmlHandle, String objIDBuf, long value, int dataType) throws PMLException;
    
    /**
    * Native function to set the float values
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf  the OID
    * @param value the new value
    * @param dataType the data type
    *
    * @return an unknown value 
    */
    private native int SetNativePMLFloatType( int pmlHandle, String objIDBuf, float value, int dataType) throws PMLException;

    /**
    * Native function to set the string values 
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf  the OID
    * @param value the new value
    * @param dataType the data type
    *
    * @return an unknown value 
    */
    private native int SetNativePMLStringType( int pmlHandle, String objIDBuf, String value, int dataType) throws PMLException;
    
    /**
    * Native function to set a trap
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf the OID

    * @return boolean true is success, false is failure
    */
    private native boolean PMLEnableNotification( int pmlHandle, String objIDBuf) throws PMLException;
    
    /**
    * Native function to turn off a trap
    *
    * @param pmlHandle  PML handle
    * @param objIDBuf  the OID
    */
    private native void PMLDisableNotification( int pmlHandle, String objIDBuf) throws PMLException;
    
    /**
    * Native function to register 
    *
    * @param port printer address
    */
    private native int PMLRegister( String port) throws PMLException;
    
    /**
    * Native function to unregister 
    *
    * @param pmlHandle PML handle
    */
    private native void PMLUnRegister( int pmlHandle) throws PMLException;
    
    /**
    * Native function to check traps
    *
    * @param pmlHandle PML handle
    */
    private native void PMLCheckTraps( int pmlHandle) throws PMLException;

    /**
    * Initialize PMLAttribute
    *
    * @exception PrinterOffException Printer is offline
    */

    private Integer initialize(String bPort) throws PrinterOffException, PMLException {
        Integer pmlClientHandle=null;
        
        // m_libraryLoaded is static, so the library is loaded at most once per class rather than
        // per instance.
        if (m_libraryLoaded == false) {
        	try {
                System.loadLibrary("PMLJNI");
        		m_libraryLoaded = true;
        	} catch (UnsatisfiedLinkError ex) {
                String errorMsg = ex.getMessage();
                // An "already loaded" link error means the library is already usable, so it counts
                // as success. Any other load failure is rethrown as PMLException.
                if (errorMsg.toLowerCase().indexOf("already loaded") < 0) {
		        	m_libraryLoaded = false;
            		throw new PMLException("PMLAttribute: Initialize: " + ex.toString());
                }
                else
	            	m_libraryLoaded = true;
        	} catch (Exception e) {
		        m_libraryLoaded = false;
		        throw new PMLException("PMLAttribute: Initialize: " + e.toString());
	        }

        }
        
        // Each call registers a new native client and returns its handle. Earlier handles are not
        // released here.
        int pmlClient = this.PMLNativeRegister(bPort);
        pmlClientHandle = new Integer(pmlClient);

        return pmlClientHandle;
    }
    
    /**
    * Start polling 
    */
    protected void startPolling() {
        // The flag keeps repeated calls from starting a second traps thread.
        if (this.m_pollingStarted == false) {
            m_trapsThread = new PMLTraps(this);
            m_trapsThread.start();
            m_pollingStarted = true;
        }
    }

    /**
    * Stop polling 
    */
    protected synchronized void stopPolling() {
        // Does nothing when polling was never started, so callers can call it unconditionally.
        if (this.m_pollingStarted == true) {
            m_trapsThread.stopTraps();
            m_trapsThread = null;
            m_pollingStarted = false;
        }
    }
    
    /**
    * Start polling alerts
    */
    protected void startPollingAlerts() {
        if (this.m_pollingAlertsStarted == false) {
            // Non-daemon timer: it keeps the JVM running until stopPollingAlerts cancels it. The
            // first run is immediate (delay 0), then every m_pollRate milliseconds. A null
            // m_pollRate throws NullPointerException, and a rate of 0 or less makes Timer throw
            // IllegalArgumentException.
            m_pollingAlertsTimer = new Timer(false);
            m_pollingAlertsTimer.scheduleAtFixedRate(new PollingActiveAlerts(this, "2.18.1.1.7"), 0, m_pollRate.longValue());
            m_pollingAlertsStarted = true;
        }
    }

    /**
    * Get the device internal element 
    *
    * @param elemName Internal element name
    *
    * @return Object Internal element
    */
    protected Object getInternalElement(String elemName) {
        // Unknown names return the string "not supported", never null.
        if ( elemName.equals(":::PollRate") )
            return m_pollRate;
        else if ( elemName.equals(":::ClientHandle") )
            return m_objectHandle;
        else
            return "not supported";   
    }

    /**
    * Set the device internal element 
    *
    * @param elemName Internal element name
    * @param obj Internal element obj value
    *
    */
    protected void setInternalElement(String elemName, Object obj) {
        if ( elemName.equals(":::PollRequest") )
            m_pollRequest = (String)obj;
        else if ( elemName.equals(":::PollRate") ){
            // obj must be an Integer. An unchanged rate does nothing; a new rate restarts running
            // alert polling so the timer picks up the new period, e.g. 5000 to 10000 ms.
            if ( m_pollRate == null || 
                 m_pollRate.intValue() != ((Integer)obj).intValue() ) {
                m_pollRate = (Integer)obj;
                if ( m_pollingAlertsStarted ) {
                    stopPollingAlerts();
                    startPollingAlerts();
                }
            }
        }
        else if (elemName.equals(":::PollingState") ) {
            String state = (String) obj;
            // Polling starts only after a ":::PollRequest" has been set. Stopping needs no
            // request.
            if (state.equals(":::StartPolling") && m_pollRequest != null) {
                startPolling();
            } else if (state.equals(":::StopPolling")) {
                stopPolling();
            }
        }
    }
    
    /**
    * Query the device id 
    *
    */
    public String queryDeviceID() {
    	String deviceID = null;
    	try {
    		// Reads the device ID as a type 4 string. Any failure, including printer off, yields
    		// null.
    		deviceID = (String) this.getValue( ".1.1.3.2", STRING_TYPE); 
		} catch (PrinterObjectAttributeException ex) {
			DebugOutput.println("PMLAttribute: queryDeviceID: device is not accessible.",3);    		
			deviceID = null;    		
		}
    	return deviceID;
    }

}
