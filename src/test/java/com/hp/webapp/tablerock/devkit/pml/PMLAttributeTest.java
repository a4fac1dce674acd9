package com.hp.webapp.tablerock.devkit.pml;

import static com.hp.webapp.tablerock.devkit.pml.Polling.names;
import static com.hp.webapp.tablerock.devkit.pml.Polling.startPolling;
import static com.hp.webapp.tablerock.devkit.pml.Polling.timerThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hp.webapp.tablerock.devkit.ElementChangeEvent;
import com.hp.webapp.tablerock.devkit.PollingActiveAlerts;
import com.hp.webapp.tablerock.devkit.StandIns;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PMLAttribute through the PML stand-in (libPMLJNI seeded from stubs/pml-device.txt), reached as
 * the program reaches it: a Device whose definition loads a "Status" PMLAttribute over the
 * example's devices/objects.xml, and device.getElement("Status").
 */
public class PMLAttributeTest
{
    private PMLAttribute m_status;

    @BeforeClass
    public static void setUpClass() throws Exception
    {
        StandIns.useExampleHome();
    }

    @Before
    public void setUp() throws Exception
    {
        m_status = (PMLAttribute)Polling.statusDevice("PMLAttribute", "LPT1", "DIRECT").getElement("Status");
        assertNotNull("the Load builds the PMLAttribute", m_status);
    }

    @After
    public void tearDown() throws Exception
    {
        m_status.setElement(":::PollingState", ":::StopPolling");
        // the seeded values, for the next test of this JVM's simulated printer
        m_status.setValue(".1.1.1.1", "Ready", 10);
        m_status.setValue(".1.1.2.6", Long.valueOf(5), 8);
    }

    @Test
    public void updateFillsThePageFromThePrinter()
    {
        assertEquals(Boolean.TRUE, Boolean.valueOf(m_status.update("Complete", "status.xml")));
        assertNull(m_status.getLastError());
        assertEquals("HP LaserJet 4050", m_status.getElement("DeviceID"));
        assertEquals("Ready", m_status.getElement("Contact"));
        assertEquals("42", m_status.getElement("PageCount"));
        // collection 5: bits 0 (Ready) and 2 (Jam)
        assertEquals("5", m_status.getElement("StatusBits"));
        assertEquals("false", m_status.getElement("StatusBits#Online"));
        assertEquals("true", m_status.getElement("StatusBits#Jam"));
        assertEquals("HP LaserJet 4050", m_status.queryDeviceID());
    }

    @Test
    public void setElementWritesAndReadsBack()
    {
        m_status.setElement("Contact", "t3 busy");
        assertNull(m_status.getLastError());
        // a bit is written into the printer's current collection, the other bits are kept
        m_status.setElement("StatusBits#Online", Boolean.TRUE);
        assertNull(m_status.getLastError());
        m_status.setElement("PageCount", "5");
        assertEquals("res_err_dev_write", m_status.getLastError());

        m_status.update("Complete", "status.xml");
        assertEquals("t3 busy", m_status.getElement("Contact"));
        assertEquals("69", m_status.getElement("StatusBits"));
        assertEquals("true", m_status.getElement("StatusBits#Online"));
        assertEquals("42", m_status.getElement("PageCount"));
    }

    /** the value read by update, written over, can be written back */
    @Test
    public void aValueWrittenBackOverTheReadOneReachesThePrinter()
    {
        m_status.update("Complete", "status.xml");
        m_status.setElement("Contact", "t3 away");
        m_status.setElement("Contact", "Ready");
        assertNull(m_status.getLastError());
        assertEquals("Ready", m_status.getDynElement("Contact", null));
    }

    @Test
    public void pollingReportsEachChangeOfAListenedBit() throws Exception
    {
        Polling.Events events = new Polling.Events();
        Map current = m_status.addElementChangeListener(events, names("StatusBits#Online", "Contact"));
        assertEquals("false", current.get("StatusBits#Online"));
        startPolling(m_status);

        m_status.setElement("StatusBits#Online", Boolean.TRUE);
        ElementChangeEvent evt = events.await("StatusBits#Online");
        assertEquals("false", evt.getOldValue());
        assertEquals("true", evt.getNewValue());

        // the polling goes on: the change back is reported too
        m_status.setElement("StatusBits#Online", Boolean.FALSE);
        evt = events.await("StatusBits#Online");
        assertEquals("true", evt.getOldValue());
        assertEquals("false", evt.getNewValue());

        // a text object's event, and what is read after it, carry the text without the symbol
        // set that its write put in front
        m_status.setElement("Contact", "job17 desk 789");
        assertEquals("job17 desk 789", events.await("Contact").getNewValue());
        m_status.update("Complete", "status.xml");
        assertEquals("job17 desk 789", m_status.getElement("Contact"));
    }

    @Test
    public void alertsPollingReportsTheAlertTableUntilTheListenerGoes() throws Exception
    {
        m_status.setElement(":::PollRate", Integer.valueOf(200));
        Set before = timerThreads();
        Polling.Events events = new Polling.Events();
        m_status.addElementChangeListener(events, names(":::Alerts"));
        // a new rate restarts the alert polling, which reports the whole table again
        m_status.setElement(":::PollRate", Integer.valueOf(250));

        ElementChangeEvent evt = events.await(":::Alerts");
        assertEquals(new TreeMap(), evt.getOldValue());
        TreeMap alerts = new TreeMap();
        alerts.put("2.18.1.1.7.1.1", Integer.valueOf(10003));
        alerts.put("2.18.1.1.7.1.2", Integer.valueOf(10023));
        assertEquals(alerts, evt.getNewValue());

        m_status.removeElementChangeListener(events);
        Set started = timerThreads();
        started.removeAll(before);
        for (Object timer : started) {
            ((Thread)timer).join(3000);
            assertFalse("alert polling timer stopped with its listener", ((Thread)timer).isAlive());
        }
    }

    /** a walk of the alert table that fails partway keeps the last alerts and reports no change */
    @Test
    public void alertsWalkCutShortReportsNoChange() throws Exception
    {
        final int[] lookupsToFailure = {0};
        final int[] changes = {0};
        PollingActiveAlerts poller = new PollingActiveAlerts(new PMLAttribute(m_status) {
            public Object[] getNextElement(String name)
            {
                if (--lookupsToFailure[0] == 0)
                    throw new IllegalStateException("printer gone");
                return super.getNextElement(name);
            }
            protected void fireElementChangeEvent(String name, Object oldValue, Object newValue)
            {
                changes[0]++;
            }
        }, "2.18.1.1.7");
        poller.run();
        lookupsToFailure[0] = 2;
        poller.run();
        poller.run();
        assertEquals("the first walk's change only", 1, changes[0]);
    }

    /**
     * The alert poller's first run reports the whole table at once, so it must not start before
     * the listener is registered (here the run is made to come first, as a busy machine may do).
     */
    @Test
    public void alertsListenerGetsTheTableWhenThePollerRunsFirst() throws Exception
    {
        m_status.setElement(":::PollRate", Integer.valueOf(200));
        final Set before = timerThreads();
        // the second name is handed out only once a poller started meanwhile has run (2 s at most)
        Set names = new LinkedHashSet(Arrays.asList(":::Alerts", "Contact")) {
            public Iterator iterator()
            {
                final Iterator names = super.iterator();
                return new Iterator() {
                    public boolean hasNext() { return names.hasNext(); }
                    public Object next()
                    {
                        Object name = names.next();
                        if (name.equals("Contact"))
                            awaitFirstRun(before, 2000);
                        return name;
                    }
                };
            }
        };
        Polling.Events events = new Polling.Events();
        m_status.addElementChangeListener(events, names);
        assertNotNull(events.await(":::Alerts", 3000));
    }

    /** waits until a timer started since before is idle after its first run */
    private static void awaitFirstRun(Set before, long millis)
    {
        for (long deadline = System.currentTimeMillis() + millis; System.currentTimeMillis() < deadline; ) {
            Set timers = timerThreads();
            timers.removeAll(before);
            for (Object timer : timers)
                if (((Thread)timer).getState() == Thread.State.TIMED_WAITING
                    && !Arrays.toString(((Thread)timer).getStackTrace()).contains("PollingActiveAlerts"))
                    return;
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }

}
