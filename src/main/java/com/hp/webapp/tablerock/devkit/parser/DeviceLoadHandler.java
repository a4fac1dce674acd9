package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.DynXMLAttribute;
import com.hp.webapp.tablerock.devkit.LogFile;
import com.hp.webapp.tablerock.devkit.MapAttribute;
import com.hp.webapp.tablerock.devkit.pml.PMLAttribute;
import com.hp.webapp.tablerock.devkit.pml.SNMPAttribute;
import com.hp.webapp.tablerock.devkit.proxy.Dot4ConnectionStream;
import com.hp.webapp.tablerock.devkit.proxy.EIOConnectionStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the &lt;Load&gt; section of a device definition and builds each of its entries,
 * &lt;Name class="Kind"&gt; with value children, into the device's map under the entry's name.
 * Connection streams are stored as "HTTPStreams", where Proxy looks for them. An entry that cannot
 * be built stops the parse.
 */
public class DeviceLoadHandler extends XMLHandler implements IParserConstants
{
    protected Map m_map;
    protected String m_address;
    protected Map m_substitutions;
    protected boolean m_inSection = false;
    /** the entry being read, its class and its values */
    protected String m_entryName = null;
    protected String m_entryClass = null;
    protected HashMap m_entryValues = null;
    /** the value element being read */
    protected String m_valueName = null;

    public DeviceLoadHandler(Map map, String address, Map substitutions, String connectionType)
    {
        m_map = map;
        m_address = address;
        m_substitutions = substitutions;
        if (connectionType != null)
            m_map.put("Connection", connectionType);
    }

    public boolean onBeginTag(String tagName)
    {
        if (!m_inSection)
            m_inSection = tagName.equals(LoadTag);
        else if (m_entryName == null) {
            m_entryName = tagName;
            m_entryClass = null;
            m_entryValues = new HashMap();
        }
        else if (m_currentHandler == null) {
            m_currentHandler = new ValueHandler(StringType, m_substitutions);
            m_valueName = tagName;
        }
        return true;
    }

    public boolean onAttribute(String attrName, String value)
    {
        if (m_currentHandler == null && m_entryName != null && attrName.equals(ClassAttr)) {
            m_entryClass = value;
            return true;
        }
        return super.onAttribute(attrName, value);
    }

    public boolean onEndTag(String tagName)
    {
        if (m_currentHandler != null) {
            Object value = m_currentHandler.getValue();
            if (value != null)
                m_entryValues.put(m_valueName, value);
            m_currentHandler = null;
        }
        else if (m_entryName != null) {
            String entryName = m_entryName;
            m_entryName = null;
            // an entry without a class, such as an Import that was not expanded, is left alone
            if (m_entryClass != null)
                return onEntry(storedName(entryName, m_entryClass), m_entryClass, m_entryValues);
        }
        else if (tagName.equals(LoadTag))
            m_inSection = false;
        return true;
    }

    /**
     * The name an entry is stored under: its own, or "HTTPStreams" for a connection stream.
     */
    protected String storedName(String entryName, String entryClass)
    {
        if (entryClass.equals("EIOConnectionStream") || entryClass.equals("Dot4ConnectionStream"))
            return "HTTPStreams";
        return entryName;
    }

    /**
     * Builds one entry into the map.
     * @return false when it could not be built
     */
    protected boolean onEntry(String name, String kind, Map values)
    {
        Device device = (Device)m_map.get("ThisDevice");
        String file = (String)values.get("File");
        Object entry = null;
        try {
            if (kind.equals("EIOConnectionStream"))
                entry = new EIOConnectionStream(m_address, (Integer)values.get("Port"),
                                                (Integer)values.get("TimeOut"));
            else if (kind.equals("Dot4ConnectionStream"))
                entry = new Dot4ConnectionStream(m_address, (Integer)values.get("Port"),
                                                 (String)values.get("ServiceName"),
                                                 (Integer)values.get("TimeOut"));
            else if (kind.equals("SNMPAttribute"))
                entry = new SNMPAttribute(device, file);
            else if (kind.equals("PMLAttribute"))
                entry = new PMLAttribute(device, file);
            else if (kind.equals("DynXMLAttribute"))
                entry = new DynXMLAttribute(file, (String)values.get("URL"), device,
                                            (Boolean)values.get("LoadNow"));
            else if (kind.equals("MapAttribute")) {
                Object attribute = m_map.get(values.get("Attribute"));
                if (attribute instanceof SNMPAttribute)
                    entry = new MapAttribute(file, (SNMPAttribute)attribute);
                else if (attribute instanceof PMLAttribute)
                    entry = new MapAttribute(file, (PMLAttribute)attribute);
                else if (attribute instanceof DynXMLAttribute)
                    entry = new MapAttribute(file, (DynXMLAttribute)attribute);
            }
        }
        catch (Exception ex) {
            DebugOutput.println("> DeviceLoadHandler: (" + m_address + ") " + name + ": " + ex.toString(), 1);
        }

        if (entry == null) {
            LogFile.msg("DeviceLoadHandler: (" + m_address + ") could not build " + name + " of class " + kind);
            return false;
        }
        m_map.put(name, entry);
        return true;
    }
}
