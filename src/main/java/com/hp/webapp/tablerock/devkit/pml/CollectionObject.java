/*
 * Converts a numeric value that holds bit flags to and from named boolean bits. The constructor
 * parses a "name(index);name(index)" string into a name-to-index map and an index-to-name map,
 * which the lookup and mapping methods then read. mapObjToXml reads one named bit out of a Long as
 * "true" or "false" text, and mapXmlToObj returns a new Long with that bit set or cleared.
 */
package com.hp.webapp.tablerock.devkit.pml;

import java.util.HashMap;
import java.util.StringTokenizer;

public class CollectionObject extends PrinterObject
{
	HashMap m_BitNameToBitIntMap;
	HashMap m_BitIntToBitNameMap;
	
	/**
	 * Create a collection object
	 * @param snmpOid snmp oid
	 * @param pmlOid pml oid
	 * @param access object's access
	 * @param syntax object's syntax
	 * @param bits bit definitions in the form name(index);name(index)...
	 */
	public CollectionObject(String snmpOid, String pmlOid,
					 Integer access, Integer syntax, String bits)
	{
		super(snmpOid, pmlOid, access, syntax);
		
		processBits(bits);
	}

	/**
	 * Tells if this PrinterObject is a collection of multiple objects.
	 * @return true when this is a collection of objects
	 */
	public boolean isCollection()
	{
		return true;
	}
	
	protected String getBitName(Integer bitInt)
	{
		return (String)m_BitIntToBitNameMap.get(bitInt);
	}
	
	protected int getBitInt(String bitName)
	{
		Integer bit = (Integer)m_BitNameToBitIntMap.get(bitName);
		// An unknown bit name is reported as -1 rather than as an exception.
		if (bit == null)
			return -1;
		
		return bit.intValue();
	}
	
	protected Object mapObjToXml(Object objValue, String bitName)
	{
		Integer bitInt = (Integer)m_BitNameToBitIntMap.get(bitName);
		if (bitInt != null)
		{
			long bit = bitInt.longValue();
			try
			{
				long objVal = ((Long)objValue).longValue();
				
				// For index 3 the mask is 2^3 = 8 (binary 1000), so a value of 10 (binary 1010)
				// gives "true". An unknown name, or a value that is not a Long, returns null.
				bit = (long)Math.pow(2, bit); //make bit mask
				return new Boolean((objVal & bit) == bit).toString();
			} 
			catch (Exception e) {}
		}
		
		return null;
	}
	
	protected Object mapXmlToObj(Object objValue, String bitName, Object bitValue) throws PrinterObjectAttributeException
	{
		boolean setBit;
		try
		{
			setBit = ((Boolean) bitValue).booleanValue();			
		}
		catch (Exception e) 
		{
			throw new PrinterObjectAttributeException("incompatible types: boolean required");
		}
		
		Integer bitInt = (Integer)m_BitNameToBitIntMap.get(bitName);
		if (bitInt != null)
		{
			try
			{
				long bit = bitInt.longValue();
				bit = (long)Math.pow(2, bit); //make bit mask
				
				Long newVal;
				if (setBit)
				{
					newVal = new Long(bit | ((Long)objValue).longValue());
				}
				else 
				{
					// XOR with all ones inverts the mask, so the AND clears only that bit. For
					// example, clearing index 1 of 7 gives 5.
					bit ^= 0xFFFFFFFFFFFFFFFFL;
					newVal = new Long(bit & ((Long)objValue).longValue());
				}
				
				return newVal;
			} 
			catch (Exception e) 
			{
				throw new PrinterObjectAttributeException("error on calculating new value for collection object");
			}
		}
		
		throw new PrinterObjectAttributeException("bit not found in collection object");
	}
	
	private void processBits(String bits)
	{
		m_BitNameToBitIntMap = new HashMap();
		m_BitIntToBitNameMap  = new HashMap();
		
		StringTokenizer collectionBits = new StringTokenizer(bits, ";");
		while(collectionBits.hasMoreTokens())
		{
			String bit = collectionBits.nextToken();
			// Each token must contain "(" and ")". A repeated name or index overwrites the earlier
			// entry in its map.
			String bitName = bit.substring(0, bit.indexOf("("));
			Integer bitInt = new Integer(bit.substring(bit.indexOf("(") + 1, bit.indexOf(")")));
			m_BitNameToBitIntMap.put(bitName , bitInt);
			m_BitIntToBitNameMap.put(bitInt, bitName);
		}
	}
}
