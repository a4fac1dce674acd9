package com.hp.webapp.tablerock.devkit.parser;

import java.util.Map;

/**
 * Reads a map file, &lt;Map&gt;&lt;Key&gt;Value&lt;/Key&gt;...&lt;/Map&gt;, putting each Key with its
 * Value into the map. A value names a device element, or one bit of it as "Element#Bit".
 */
public class DeviceMapHandler extends XMLHandler
{
    protected Map m_map;
    protected String m_key = null;
    protected int m_level = 0;

    public DeviceMapHandler(Map map)
    {
        m_map = map;
    }

    public boolean onBeginTag(String tagName)
    {
        // the root tag is level 1, the keys are level 2
        if (++m_level == 2)
            m_key = tagName;
        return true;
    }

    public void onValue(String value)
    {
        if (m_key != null)
            m_map.put(m_key, value);
    }

    public boolean onEndTag(String tagName)
    {
        m_level--;
        m_key = null;
        return true;
    }
}
