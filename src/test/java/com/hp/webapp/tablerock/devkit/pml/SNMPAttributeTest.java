package com.hp.webapp.tablerock.devkit.pml;

import static com.hp.webapp.tablerock.devkit.pml.Polling.names;
import static com.hp.webapp.tablerock.devkit.pml.Polling.startPolling;
import static com.hp.webapp.tablerock.devkit.pml.Polling.timerThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.ElementChangeEvent;
import com.hp.webapp.tablerock.devkit.PersistenceManager;
import com.hp.webapp.tablerock.devkit.StandIns;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import uk.co.westhawk.snmp.stack.AbstractSnmpContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SNMPAttribute against the snmpd stand-in (stubs/snmpd.conf), reached as the program reaches it:
 * a Device built from a definition whose Load has a "Status" SNMPAttribute over the example's
 * devices/objects.xml, and device.getElement("Status").
 */
public class SNMPAttributeTest
{
    private static final String CONTACT = "1.3.6.1.2.1.1.4.0";
    private static final String STATUS_BITS = "1.3.6.1.4.1.11.2.3.9.4.2.1.1.2.1.0";
    private static final String PAGE_COUNT = "1.3.6.1.2.1.43.10.2.1.4.1.1";
    private static final String ALERT_CODES = "1.3.6.1.2.1.43.18.1.1.7";

    private static Process s_snmpd;
    private SNMPAttribute m_status;
    /** agent values (hex) to put back after the test: oid -> value */
    private Map m_restore = new HashMap();

    @BeforeClass
    public static void setUpClass() throws Exception
    {
        StandIns.useExampleHome();
        s_snmpd = StandIns.startSnmpd();
    }

    @AfterClass
    public static void tearDownClass()
    {
        if (s_snmpd != null)
            s_snmpd.destroy();
    }

    @Before
    public void setUp() throws Exception
    {
        m_status = (SNMPAttribute)Polling.statusDevice("SNMPAttribute", "127.0.0.1", "NETWORK").getElement("Status");
        assertNotNull("the Load builds the SNMPAttribute", m_status);
    }

    @After
    public void tearDown() throws Exception
    {
        m_status.setElement(":::PollingState", ":::StopPolling");
        for (Object oid : m_restore.keySet())
            snmpset((String)oid, oid.equals(STATUS_BITS) ? "t" : "x", (String)m_restore.get(oid));
    }

    @Test
    public void updateFillsThePageFromTheAgent() throws Exception
    {
        assertTrue(m_status.update("Complete", "status.xml"));
        assertNull(m_status.getLastError());
        assertEquals("HP LaserJet 4050", m_status.getElement("DeviceID"));
        assertEquals("1234", m_status.getElement("PageCount"));

        // the collection is a number on the agent: its bits; a "#Bit" element gives the bit as
        // "true"/"false"
        long bits = Long.parseLong(snmpget(STATUS_BITS));
        assertEquals(String.valueOf(bits), m_status.getElement("StatusBits"));
        assertEquals(String.valueOf((bits & 0x40) != 0), m_status.getElement("StatusBits#Online"));
        assertEquals(String.valueOf((bits & 0x02) != 0), m_status.getElement("StatusBits#Busy"));
        // a bit the collection does not define is no element
        assertNull(m_status.getElement("StatusBits#Toner"));
        assertEquals(Integer.valueOf(2), m_status.getElement(":::ContextVersion"));
    }

    @Test
    public void setElementWritesWritableObjectsOnly() throws Exception
    {
        rememberAgentValue(CONTACT);
        String contact = "t3 desk " + System.nanoTime();
        m_status.setElement("Contact", contact);
        assertNull(m_status.getLastError());
        // the agent holds it behind the ROMAN8 symbol set (01 15), outside the printer MIB
        assertEquals("0115" + hex(contact), snmpget(CONTACT));
        assertEquals(contact, m_status.getDynElement("Contact", null));

        m_status.setElement("PageCount", "5");
        assertEquals("res_err_dev_write", m_status.getLastError());
        assertEquals("1234", snmpget(PAGE_COUNT));

        m_status.setElement("NoSuchObject", "5");
        assertEquals("res_err_dev_write", m_status.getLastError());

        // a bit is written into the agent's collection, the other bits are kept
        long bits = Long.parseLong(rememberAgentValue(STATUS_BITS));
        assertTrue(m_status.update("Complete", "status.xml"));
        m_status.setElement("StatusBits#Busy", Boolean.TRUE);
        assertNull(m_status.getLastError());
        assertEquals(String.valueOf(bits | 2), snmpget(STATUS_BITS));
        assertTrue(m_status.update("Complete", "status.xml"));
        assertEquals("true", m_status.getElement("StatusBits#Busy"));
    }

    @Test
    public void getNextElementWalksTheAlertTable()
    {
        Object[] first = m_status.getNextElement(ALERT_CODES);
        assertEquals(ALERT_CODES + ".1.1", first[0]);
        assertEquals(Integer.valueOf(10003), first[1]);
        Object[] second = m_status.getNextElement((String)first[0]);
        assertEquals(ALERT_CODES + ".1.2", second[0]);
        assertEquals(Integer.valueOf(10023), second[1]);
        assertFalse(((String)m_status.getNextElement((String)second[0])[0]).startsWith(ALERT_CODES));

        // an object name starts the walk at that object's oid (PageCount comes just before)
        assertEquals(first[0], m_status.getNextElement("PageCount")[0]);
    }

    @Test
    public void pollingReportsAChangedObject() throws Exception
    {
        rememberAgentValue(CONTACT);
        Polling.Events events = new Polling.Events();
        // only trappable objects are listened to: DeviceID (read only) is left out
        Map current = m_status.addElementChangeListener(events, names("Contact", "DeviceID"));
        assertEquals(names("Contact"), current.keySet());
        startPolling(m_status);

        String contact = "t3 front " + System.nanoTime();
        snmpset(CONTACT, "s", contact);
        ElementChangeEvent evt = events.await("Contact");
        assertEquals(current.get("Contact"), evt.getOldValue());
        assertEquals(contact, evt.getNewValue());

        // once the listener is gone, changes are no longer reported
        m_status.removeElementChangeListener(events);
        snmpset(CONTACT, "s", contact + " again");
        assertNull(events.poll(1500));
    }

    @Test
    public void pollingReportsEachChangeOfAListenedBit() throws Exception
    {
        String start = rememberAgentValue(STATUS_BITS);
        long bits = Long.parseLong(start);
        String ready = String.valueOf((bits & 1) != 0);
        String notReady = String.valueOf((bits & 1) == 0);
        Polling.Events events = new Polling.Events();
        Map current = m_status.addElementChangeListener(events, names("StatusBits#Ready"));
        assertEquals(ready, current.get("StatusBits#Ready"));
        startPolling(m_status);

        snmpset(STATUS_BITS, "t", String.valueOf(bits ^ 1));
        ElementChangeEvent evt = events.await("StatusBits#Ready");
        assertEquals(ready, evt.getOldValue());
        assertEquals(notReady, evt.getNewValue());

        // the polling goes on: the change back is reported too
        snmpset(STATUS_BITS, "t", start);
        evt = events.await("StatusBits#Ready");
        assertEquals(notReady, evt.getOldValue());
        assertEquals(ready, evt.getNewValue());
    }

    /** a request that fails with an exception (here: on a destroyed context) is an error */
    @Test
    public void aFailedRequestIsAnError()
    {
        ((AbstractSnmpContext)m_status.getElement(":::Context")).destroy();
        m_status.setElement("Contact", "t3 lost");
        assertEquals("res_err_dev_write", m_status.getLastError());
        assertNull(m_status.getDynElement("Contact", null));
        assertEquals("res_err_dev_read", m_status.getLastError());
    }

    /** polling needs a rate: without one, a start does nothing */
    @Test
    public void startPollingWithARequestButNoRateDoesNothing()
    {
        m_status.setElement(":::PollRequest", "Status");
        m_status.setElement(":::PollingState", ":::StartPolling");
    }

    /** an object the agent has no value for is kept with no value, the polling goes on */
    @Test
    public void pollingTakesAnObjectWithoutValue()
    {
        TreeMap trapped = new TreeMap();
        TrappedObject contact = new TrappedObject("Contact", "t3", -1, 10);
        // sysContact.9: the agent answers with no such instance
        trapped.put("1.3.6.1.2.1.1.4.9", contact);
        new SNMPTraps(m_status, trapped).run();
        assertNull(contact.getValue());
    }

    /** a v2c device is reached again after testVersionAccess tried v3 */
    @Test
    public void aV2cDeviceReconnectsAfterTestVersionAccess() throws Exception
    {
        m_status.testVersionAccess();
        m_status.setElement(":::Context", null);
        // the context is built again
        m_status.getElement(":::SNMPVersionUsage");
        assertEquals(Integer.valueOf(2), m_status.getElement(":::ContextVersion"));
        assertEquals("HP LaserJet 4050", m_status.queryDeviceID());
    }

    /**
     * The poller's first run (three SNMP requests) in practice comes after the listener is
     * registered; see PMLAttributeTest for the case where it comes first.
     */
    @Test
    public void alertsListenerGetsTheAlertTable() throws Exception
    {
        m_status.setElement(":::PollRate", Integer.valueOf(200));
        Polling.Events events = new Polling.Events();
        m_status.addElementChangeListener(events, names(":::Alerts"));

        ElementChangeEvent evt = events.await(":::Alerts");
        assertEquals(new TreeMap(), evt.getOldValue());
        TreeMap alerts = new TreeMap();
        alerts.put(ALERT_CODES + ".1.1", Integer.valueOf(10003));
        alerts.put(ALERT_CODES + ".1.2", Integer.valueOf(10023));
        assertEquals(alerts, evt.getNewValue());
    }

    /**
     * The inherited stopPollingAlerts() (called when a ":::Alerts" listener is removed) must see
     * the timer SNMPAttribute started.
     */
    @Test
    public void removingTheAlertsListenerStopsAlertPolling() throws Exception
    {
        m_status.setElement(":::PollRate", Integer.valueOf(200));
        Set before = timerThreads();
        Polling.Events events = new Polling.Events();
        m_status.addElementChangeListener(events, names(":::Alerts"));
        events.await(":::Alerts");
        Set started = timerThreads();
        started.removeAll(before);
        assertEquals("one alert polling timer", 1, started.size());
        Thread timer = (Thread)started.iterator().next();

        m_status.removeElementChangeListener(events);
        timer.join(3000);
        assertFalse("alert polling timer still running after the :::Alerts listener was removed",
                    timer.isAlive());
    }

    /**
     * The SNMPAttribute reads its configuration, saved under the device's address, when the
     * Device's Load builds it: the saved community is refused (the v2c probe times out, about
     * 14 s with Westhawk's retries), so it falls back to v3 with the saved user.
     */
    @Test
    public void savedConfigurationMakesTheAttributeFallBackToV3() throws Exception
    {
        String v3 = "<SNMPConfig><SNMPVersion>0</SNMPVersion><Community>t3-refused</Community>"
            + "<UseAuthentication>true</UseAuthentication><Username>rwuser</Username>"
            + "<AuthenticationPassword>rwuserauth</AuthenticationPassword><AuthProtocol>MD5</AuthProtocol>"
            + "<SNMPContextName></SNMPContextName>"
            + "<UsePrivacy>true</UsePrivacy><PrivacyPassword>rwuserpriv</PrivacyPassword></SNMPConfig>";
        // the server's own settings (no device) must not be taken instead: they would give v2c
        String v2c = "<SNMPConfig><SNMPVersion>2</SNMPVersion><Community>public</Community></SNMPConfig>";
        assertTrue(PersistenceManager.SaveObject("configXML", new StringBuffer(v2c)));
        assertTrue(PersistenceManager.SaveObject("configXML", new StringBuffer(v3), "127.0.0.1"));
        try {
            Device device = Polling.statusDevice("SNMPAttribute", "127.0.0.1", "NETWORK");
            long start = System.currentTimeMillis();
            SNMPAttribute status = (SNMPAttribute)device.getElement("Status");
            System.out.println("t3: v3 fallback took " + (System.currentTimeMillis() - start) + " ms");
            assertNotNull("the Load builds the SNMPAttribute from the saved configuration", status);
            assertEquals(Integer.valueOf(3), status.getElement(":::ContextVersion"));
            assertTrue(status.update("Complete", "status.xml"));
            assertEquals("HP LaserJet 4050", status.getElement("DeviceID"));
            assertEquals("1234", status.getElement("PageCount"));
        }
        finally {
            PersistenceManager.DeleteObject("configXML", "127.0.0.1");
            PersistenceManager.DeleteObject("configXML");
        }
    }

    /** a saved configuration without the v3 security elements leaves them off */
    @Test
    public void savedConfigurationWithoutSecurityElements() throws Exception
    {
        String v0 = "<SNMPConfig><SNMPVersion>0</SNMPVersion><Community>public</Community></SNMPConfig>";
        assertTrue(PersistenceManager.SaveObject("configXML", new StringBuffer(v0), "127.0.0.1"));
        try {
            Device device = Polling.statusDevice("SNMPAttribute", "127.0.0.1", "NETWORK");
            SNMPAttribute status = (SNMPAttribute)device.getElement("Status");
            assertNotNull("the Load builds the SNMPAttribute from the saved configuration", status);
            assertEquals("HP LaserJet 4050", status.queryDeviceID());
        }
        finally {
            PersistenceManager.DeleteObject("configXML", "127.0.0.1");
        }
    }

    // ---- helpers ----

    private String rememberAgentValue(String oid) throws Exception
    {
        String value = snmpget(oid);
        if (!m_restore.containsKey(oid))
            m_restore.put(oid, value);
        return value;
    }

    private static String hex(String text) throws Exception
    {
        StringBuffer hex = new StringBuffer();
        for (byte b : text.getBytes("ISO-8859-1"))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** the agent's value: octet strings as hex digits without spaces, numbers as they are */
    private static String snmpget(String oid) throws Exception
    {
        return run("snmpget", "-v2c", "-cpublic", "-Oqvxt", "127.0.0.1", oid)
            .replaceAll("[\"\\s]", "");
    }

    private static void snmpset(String oid, String type, String value) throws Exception
    {
        run("snmpset", "-v2c", "-cpublic", "-Oqv", "127.0.0.1", oid, type, value);
    }

    private static String run(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "ISO-8859-1");
        assertTrue(command[0] + " timed out", process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(command[0] + ": " + output, 0, process.exitValue());
        return output;
    }
}
