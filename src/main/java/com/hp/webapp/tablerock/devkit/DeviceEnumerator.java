package com.hp.webapp.tablerock.devkit;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Enumerates the devices a client's print agent reports. The first enumerator of a web
 * application sets the application up: its home folder, the persistence folder, the debug output
 * named in manifest.txt and the "devContainer" table of devices that all its pages share.
 */
public class DeviceEnumerator extends AgeKeeper
{
    protected String m_client;
    protected String m_docPath;
    /** devices by address, shared by all enumerators of the application */
    protected Map m_devContainer;
    /** the [COMPONENTS] section of manifest.txt: component name to version */
    protected Map m_manifest;
    /** the last enumeration: device address to ClientDevice */
    protected Map m_clientDevices;

    public DeviceEnumerator(String client, String docPath, ServletContext context)
    {
        m_client = client;
        m_docPath = docPath;
        m_clientDevices = new HashMap();

        if (context != null) {
            synchronized (DeviceEnumerator.class) {
                m_devContainer = (Map)context.getAttribute("devContainer");
                if (m_devContainer == null) {
                    setUpApplication(context);
                    m_devContainer = new Hashtable();
                    context.setAttribute("devContainer", m_devContainer);
                }
            }
        }
        else
            m_devContainer = new Hashtable();

        m_manifest = new HashMap();
        try {
            new Manifest("manifest.txt", (String)Preferences.getValue("HomePath"), "defaults");
            Hashtable section = Manifest.getSection("COMPONENTS");
            if (section != null) {
                Iterator iter = section.values().iterator();
                while (iter.hasNext()) {
                    Manifest.ManifestElement element = (Manifest.ManifestElement)iter.next();
                    m_manifest.put(element.m_sKey, element.m_sValue);
                }
            }
        }
        catch (Exception ex) {
            DebugOutput.println("--> DeviceEnumerator: no components in manifest.txt: " + ex.toString(), 1);
        }
        touch();
    }

    /**
     * Runs once per web application, before its device table exists.
     */
    private void setUpApplication(ServletContext context)
    {
        String homePath = context.getRealPath("/");
        if (!homePath.endsWith(File.separator))
            homePath += File.separator;
        Preferences.setValue("HomePath", homePath);
        PersistenceManager.SetPath(homePath);

        try {
            new Manifest("manifest.txt", homePath, "defaults");
            if (Manifest.getString("Debug").equals("true"))
                new DebugOutput(true, Manifest.getString("DebugStdOut").equals("true"),
                                Manifest.getInt("DebugLevel"));
        }
        catch (Exception ex) {
            LogFile.msg("DeviceEnumerator: manifest.txt: " + ex.toString());
        }
    }

    /**
     * Asks the client's agent for its printers and makes a Device for each known model.
     *
     * @param filter only models containing this text, or null for all
     * @return the addresses of the devices found
     */
    public Iterator Enumerate(String filter) throws EnumerationException
    {
        touch();
        m_clientDevices = new ClientEnumerator(m_client, m_manifest, m_docPath, m_devContainer)
                .Enumerate(filter);
        return m_clientDevices.keySet().iterator();
    }

    public int getDevCount()
    {
        return m_clientDevices.size();
    }

    public Device getDevice(String key) throws EnumerationException
    {
        touch();
        ClientDevice clientDevice = (ClientDevice)m_clientDevices.get(key);
        if (clientDevice == null)
            throw new EnumerationException("DeviceEnumerator: no device " + key + " for client " + m_client);
        return clientDevice.getDevice();
    }

    public String toString()
    {
        return "DeviceEnumerator: client=" + m_client + ", devices=" + m_clientDevices.keySet();
    }
}
