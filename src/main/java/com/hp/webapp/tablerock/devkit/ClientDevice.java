package com.hp.webapp.tablerock.devkit;

import java.util.Vector;

/**
 * A device as one client sees it: the shared Device, the client, how the client reaches it and the
 * names the client's printers give it.
 */
public class ClientDevice
{
    protected Device m_device;
    protected String m_clientName;
    protected String m_connectionType;
    protected Vector m_friendlyNames;

    public ClientDevice(Device device, String clientName, String connectionType)
    {
        m_device = device;
        m_clientName = clientName;
        m_connectionType = connectionType;
        m_friendlyNames = new Vector();
    }

    public void addFriendlyName(String name)
    {
        m_friendlyNames.add(name);
    }

    public Device getDevice()
    {
        return m_device;
    }
}
