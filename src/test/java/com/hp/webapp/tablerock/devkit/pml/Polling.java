package com.hp.webapp.tablerock.devkit.pml;

import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.ElementChangeEvent;
import com.hp.webapp.tablerock.devkit.ElementChangeListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the SNMP and PML attribute tests share: the device whose Load builds their "Status"
 * attribute, polling and a listener that records its events.
 */
class Polling
{
    /**
     * A Device whose definition loads a "Status" attribute of the class over the example's
     * devices/objects.xml.
     */
    static Device statusDevice(String attributeClass, String address, String connection) throws Exception
    {
        File definitions = Files.createTempDirectory("devkit").toFile();
        Files.write(new File(definitions, "Test_Printer.xml").toPath(),
                    ("<DeviceDefinition><Init><baseProductURI>devices</baseProductURI></Init><Load>"
                     + "<Status class=\"" + attributeClass + "\"><File>devices/objects.xml</File></Status>"
                     + "</Load></DeviceDefinition>").getBytes());
        Map manifest = new HashMap();
        manifest.put("devkit", "1.0");
        return new Device("Test Printer", address, "9100", definitions.getPath(), connection, manifest, null);
    }

    static void startPolling(PrinterObjectAttribute attribute)
    {
        attribute.setElement(":::PollRequest", "Status");
        attribute.setElement(":::PollRate", Integer.valueOf(200));
        attribute.setElement(":::PollingState", ":::StartPolling");
    }

    static Set names(String... names)
    {
        return new HashSet(Arrays.asList(names));
    }

    static Set timerThreads()
    {
        Set timers = new HashSet();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                timers.add(thread);
        return timers;
    }

    /** records the events it gets */
    static class Events implements ElementChangeListener
    {
        private LinkedBlockingQueue m_events = new LinkedBlockingQueue();

        public void elementChange(ElementChangeEvent evt)
        {
            Object newValue = evt.getNewValue();
            // the alert poller hands over a map it refills on its next run
            if (newValue instanceof Map)
                newValue = new TreeMap((Map)newValue);
            m_events.add(new ElementChangeEvent(evt.getSource(), evt.getElemName(),
                                                evt.getOldValue(), newValue));
        }

        /** the next event within the time, or null */
        ElementChangeEvent poll(long millis) throws InterruptedException
        {
            return (ElementChangeEvent)m_events.poll(millis, TimeUnit.MILLISECONDS);
        }

        ElementChangeEvent await(String name) throws InterruptedException
        {
            return await(name, 10000);
        }

        /** the next event for the name (others are skipped) */
        ElementChangeEvent await(String name, long millis) throws InterruptedException
        {
            long deadline = System.currentTimeMillis() + millis;
            for (long left = millis; left > 0; left = deadline - System.currentTimeMillis()) {
                ElementChangeEvent evt = poll(left);
                if (evt != null && evt.getElemName().equals(name))
                    return evt;
            }
            throw new AssertionError("no event for " + name);
        }
    }
}
