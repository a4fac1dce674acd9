package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.Attribute;

import java.util.Map;

/**
 * Reads the &lt;Load&gt; section of a device definition and removes what it built from the
 * device's map, stopping an attribute's polling first, so the next miss loads the entries again.
 */
public class DeviceUnloadHandler extends DeviceLoadHandler
{
    public DeviceUnloadHandler(Map map, String address, Map substitutions, String connectionType)
    {
        super(map, address, substitutions, connectionType);
    }

    protected boolean onEntry(String name, String kind, Map values)
    {
        Object entry = m_map.remove(name);
        if (entry instanceof Attribute)
            ((Attribute)entry).setElement(":::PollingState", ":::StopPolling");
        return true;
    }
}
