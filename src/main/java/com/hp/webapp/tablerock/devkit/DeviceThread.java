package com.hp.webapp.tablerock.devkit;

/**
 * Loads a device's definition on a thread of its own, so the caller does not wait for it.
 */
public class DeviceThread extends Thread
{
    protected Device m_device;

    public DeviceThread(Device device)
    {
        m_device = device;
    }

    public void run()
    {
        m_device.ParseLoad();
    }
}
