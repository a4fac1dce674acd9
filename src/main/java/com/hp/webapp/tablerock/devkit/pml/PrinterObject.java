package com.hp.webapp.tablerock.devkit.pml;

import com.hp.webapp.tablerock.devkit.IDevKitConstants;

/**
 * Class PrinterObject
 *
 */

public class PrinterObject implements IDevKitConstants
{
    // The underlying Snmp or Pml OIDs
    private String m_snmpOid;
    /**
     * Read by PMLAttribute.getOid to address the object over PML.
     */
    private String m_pmlOid;
    
    // Value of the object
    private Object m_value;
    
    // Syntax of the object
    private int m_syntax;

    // Access restrictions for the object
    private int m_access;
    
    /*Constructors*/
    
    /**
    * Constructor for PrinterObject
    *
    * @param snmpOid  Snmp OID
    * @param pmlOid  PML OID
    * @param access  access restrictions
    * @param syntax data type
    */

    public PrinterObject(String snmpOid, String pmlOid, Integer access, Integer syntax) {
        // access and syntax are unboxed, so null for either throws NullPointerException. The value
        // starts out null until setValue is called.
        this.m_snmpOid = snmpOid;
        this.m_pmlOid = pmlOid;
        this.m_access = access.intValue();
        this.m_syntax = syntax.intValue(); 
        this.m_value = null;
    }
    
    /**
    * Check if Printer collection
    */
    public boolean isCollection() {

        return false;
    }
    
    /**
    * Get the object value
    *
    * @return Object returns the object value
    */
    protected Object getValue() {
        return this.m_value;
    }
    
    /**
    * Get Snmp OID
    *
    * @return String return the SNMP OID
    */
    protected String getSnmpOid() {
        return this.m_snmpOid;
    }
    
    /**
    * Get PML OID
    *
    * @return String return PML OID
    */
    protected String getPmlOid() {
        return this.m_pmlOid;
    }
    
    /**
    * Get access restrictions
    *
    * @return int returns access restrictions
    */
    protected int getAccess() {
        return this.m_access;
    }
    
    /**
    * Get data type
    *
    * @return int returns data type
    */
    protected int getSyntax() {
        return this.m_syntax;
    }
    
    /**
    * Set the object value
    *
    * @param obj object value
    */
    protected void setValue(Object obj) {
        this.m_value = obj;
    }
    
    /**
    * Set the Snmp OID
    *
    * @param oid Snmp OID
    */
    protected void setSnmpOid(String oid) {
        this.m_snmpOid = oid;
    }
    
    /**
    * Set the PML OID
    *
    * @param oid PML OID
    */
    protected void setPmlOid(String oid) {
        this.m_pmlOid = oid;
    }
    
    /**
    * Set the access restriction
    *
    * @param access access restriction
    */
    protected void setAccess(int access) {
        this.m_access = access;
    }
    
    /**
    * Set the data type
    *
    * @param syntax data type
    */
    protected void setSyntax(int syntax) {
        this.m_syntax = syntax;
    }
    
    /**
    * Check access restriction type for read
    *
    * @return boolean returns true if it is read access
    * 
    */
    protected boolean isRead() {
        // access is a bit set: 0x1 read, 0x2 write, 0x4 trap. For example, access 5 is readable
        // and trappable but not writable.
        return (this.m_access & 0x1) == 0x1;
    }
    
    /**
    * Check access restriction type for write
    *
    * @return boolean returns true if it is write access
    * 
    */
    protected boolean isWrite() {
        return (this.m_access & 0x2) == 0x2;
    }
    
    /**
    * Check access restriction type for trap
    *
    * @return boolean returns true if it is trap access
    * 
    */
    protected boolean isTrappable() {
        return (this.m_access & 0x4) == 0x4;
    }
    
    /**
    * Map data type to XML data type
    *
    * @param objValue  object value
    * 
    * @return Object Return XML data type
    * 
    */
    protected Object mapObjToXml(Object objValue) {
        // Every other syntax is turned into its String form, so a null objValue throws
        // NullPointerException. Syntax 9 is returned unchanged.
        if (this.m_syntax != 9) { // ASN1_OCTETSTRING_TYPE
            return objValue.toString();
        }
        return objValue;
    }

    /**
    * Map XML data type to data type
    *
    * @param xmlValue  xml data
    * 
    * @return Object Return data type
    * 
    * @exception PrinterObjectAttributeException
    *              Error mapping XML data type to data type
    */
    
    protected Object mapXmlToObj(Object xmlValue) throws PrinterObjectAttributeException {
        String val = new String();
        // xmlValue must be a String, otherwise ClassCastException.
        val = (String)xmlValue;
        switch (this.m_syntax) {
            case 5:
                case 0: {
                // Encodes with the platform default charset.
                byte[] bytePMLValue = val.getBytes();
                return bytePMLValue;
            }
            // Syntax 8 also yields an Integer here. Non-numeric or out-of-range text throws
            // NumberFormatException.
            case 1:
            case 2:
            case 8:
                    Integer intPMLValue = new Integer(val);
                    return intPMLValue;
            case 3:
                    Float floatPMLValue = new Float(val);
                    return floatPMLValue;
        }
        // Any syntax not listed above keeps the XML string unchanged.
        return val;
    }

}
