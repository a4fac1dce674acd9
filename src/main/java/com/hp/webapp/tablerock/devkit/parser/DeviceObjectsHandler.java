package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.pml.CollectionObject;
import com.hp.webapp.tablerock.devkit.pml.PrinterObject;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Reads an objects file, &lt;Objects&gt;&lt;Object name=".." snmp=".." pml=".." access=".."
 * syntax=".." [bits="A(0);B(3)"]/&gt;...&lt;/Objects&gt;, putting each name with its PrinterObject,
 * or with a CollectionObject when bits are given, into the map.
 */
public class DeviceObjectsHandler extends XMLHandler implements IParserConstants
{
    protected TreeMap m_objects;
    /** the XML attributes of the Object being read */
    protected HashMap m_attributes = null;

    public DeviceObjectsHandler(TreeMap objects)
    {
        m_objects = objects;
    }

    public boolean onBeginTag(String tagName)
    {
        m_attributes = tagName.equals(ObjectTag) ? new HashMap() : null;
        return true;
    }

    public boolean onAttribute(String attrName, String value)
    {
        if (m_attributes != null)
            m_attributes.put(attrName, value);
        return true;
    }

    /**
     * @return false, which stops the parse, for an Object without a name or with an access or
     *         syntax that is not a number
     */
    public boolean onEndTag(String tagName)
    {
        if (!tagName.equals(ObjectTag) || m_attributes == null)
            return true;

        String name = (String)m_attributes.get("name");
        String snmp = (String)m_attributes.get("snmp");
        String pml = (String)m_attributes.get("pml");
        String access = (String)m_attributes.get("access");
        String syntax = (String)m_attributes.get("syntax");
        String bits = (String)m_attributes.get("bits");
        m_attributes = null;
        if (name == null)
            return false;
        try {
            if (bits != null)
                m_objects.put(name, new CollectionObject(snmp, pml, new Integer(access), new Integer(syntax), bits));
            else
                m_objects.put(name, new PrinterObject(snmp, pml, new Integer(access), new Integer(syntax)));
        }
        catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }
}
