/*
 * Turns the text of one typed value element into an Integer, Float, String or Boolean. The type
 * comes from the constructor or from a dataType attribute, which onAttribute accepts only when its
 * value appears in m_SupportedTypes. onValue then expands $$name$$ markers from the substitution
 * map and converts the text. getValue returns the result, which is null until a value arrives.
 */
package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.DebugOutput;

import java.util.HashMap;
import java.util.Map;

/**
 * A type of XML value handler for generic handling of typed
 * value elements
 */
public class ValueHandler extends XMLHandler implements IParserConstants
{
    protected String m_valueType;
    protected Object m_value;
    protected Map    m_substitutions;
    
   /**
     * ValueHandler constructor comment.
     */
    public ValueHandler(String valueType, Map substitutions)
    {
        super();
        
        m_valueType = valueType;
        
        // A null map is replaced by an empty one, so lookups simply miss and markers fall back to
        // their bare names.
        if ( substitutions == null )
        {
            substitutions = new HashMap();
        }
        m_substitutions = substitutions;
        m_value = null;
    }

    /**
     * onValue method comment.
     */
    public void onValue(String value) throws UnexpectedXMLValueException
    {
        String theValue = makeSubstitutions(value);
        // By this point the type must be set, either by the constructor or by an earlier dataType
        // attribute; otherwise the value is rejected.
        if (m_valueType == null)
        {
            throw new UnexpectedXMLValueException("Value Type is missing");
        }
        else if (m_valueType.equals(m_IntType))
        {
            try
            {
                  m_value = new Integer(theValue);
            }
            catch ( NumberFormatException ex )
            {
		    // A malformed number is logged and rethrown as UnexpectedXMLValueException carrying
		    // the parser's message, and m_value keeps its previous content.
		    DebugOutput.println("> ValueHandler, onValue(): " + "invalid integer format",
			                1);
		    throw new UnexpectedXMLValueException( 
		        "Invalid Integer value format: " +  ex.getMessage() );
		    
            }
	}
	else if (m_valueType.equals(m_FloatType))
	{
	    try
	    {
                m_value = new Float(theValue);
        	}
            catch ( NumberFormatException ex )
            {
		    DebugOutput.println("> ValueHandler, onValue(): " + "invalid float format",
			                  1);
		    throw new UnexpectedXMLValueException(
		        "Invalid float value format: " +  ex.getMessage());
		    
            }
        }
        else if (m_valueType.equals(m_StringType))
        {
	    	m_value = theValue;
	    }
	    else if (m_valueType.equals(m_BooleanType))
	    {
	        // Boolean conversion never fails: "true" in any letter case gives TRUE, and any other
	        // text gives FALSE.
	        m_value = new Boolean(theValue);
	    }
	    else // Invalid value error
	    {
            throw new UnexpectedXMLValueException("Invalid value type: " + m_valueType);
        }
    }

    /**
     * onAttribute method comment.
     */
    public boolean onAttribute(String attrName, String value)
    {
        boolean bReturn = false;
        String theValue = makeSubstitutions(value);
        // Any other attribute, or a type not in the list, is declined by returning false, and the
        // current type stays as it was.
        if ( attrName.equals("dataType") &&  -1 != m_SupportedTypes.indexOf(theValue))
        {
            m_valueType = theValue;
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * getValue method comment.
     */
    public Object getValue()
    {
        return (m_value);
    }

    /**
     * makeSubstitutions
     * replaces each $$name$$ with its substitution,
     * or with the bare name if there is none
     */
    protected String makeSubstitutions(String value)
    {
        StringBuffer newValue = new StringBuffer(value);
        int iStartIndex = newValue.toString().indexOf(kMarker);
        int iStopIndex = -1;
    
        while ( -1 != iStartIndex)
        {
            // Example: "$$host$$:80" with host mapped to "srv" has markers at 0 and 6. The name
            // "host" is taken from 2..6, and replacing 0..8 gives "srv:80".
            iStopIndex = newValue.toString().indexOf(kMarker,iStartIndex+2);
            if (-1 != iStopIndex)
            {
                    String theName = 
                            newValue.toString().substring(iStartIndex+2,iStopIndex);
                    String theNewValue = null;
                    if (m_substitutions != null)
                    {
                        theNewValue = (String) m_substitutions.get(theName);
                    }
                    if (theNewValue != null)
                    {
                    newValue.replace(iStartIndex,iStopIndex+2, theNewValue);
                    }
                else
                {
                    newValue.replace(iStartIndex, iStopIndex+2, theName);
                }
                // The scan restarts from the beginning of the rewritten text, so markers inside a
                // substituted value are expanded as well.
                iStartIndex = newValue.toString().indexOf(kMarker);
            }
            else
            {
                // An opening marker with no closing one is left in the text as it stands.
                iStartIndex = -1;
            }
        }
        return newValue.toString();
    }

    protected final String kMarker = "$$";
    protected final String m_SupportedTypes = "string;integer;float;boolean";

    protected final String m_StringType     = "string";
    protected final String m_IntType        = "integer";
    protected final String m_FloatType      = "float";
    protected final String m_BooleanType    = "boolean";
}
