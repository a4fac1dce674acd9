/*
 * Tests the attribute that loads an XML page from a device through the HTTP proxy, and the map
 * attribute built over it, using a Device made from a definition written into a fresh temporary
 * home for each test. setUp writes the URL map, the element maps and a local test file into that
 * home, then copies the alerts page into a folder served by a local HTTP server that records posts
 * in m_posts. page() swaps the served page while tests run, and change events reach m_events
 * through m_listener, where awaitEvent waits for them by index. Every test that starts polling
 * also sets the stop state in a finally block.
 */
package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.*;

import com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DynXMLAttribute, and MapAttribute over it, as a Device loads them from its definition: pages
 * come from a local web server through the HTTP proxy (the alerts page of stubs/ews).
 */
public class DynXMLAttributeTest
{
    /**
     * Temporary application home; device() points the HomePath preference here, so the definition,
     * the maps and the test file are all read from it.
     */
    private File m_home;
    private File m_ews;
    /**
     * A new server is started on a free port for each test and stopped in tearDown; device()
     * passes its actual port to the Device.
     */
    private HttpServer m_server;
    /**
     * The web server adds one "path body" string for each post it receives. The list is
     * synchronized because the server's handler runs on a thread other than the test's.
     */
    private final List m_posts = Collections.synchronizedList(new ArrayList());
    /**
     * Polling delivers events on another thread while the test reads this list, so it is
     * synchronized. awaitEvent reads it by index in arrival order.
     */
    private final List m_events = Collections.synchronizedList(new ArrayList());
    /**
     * One listener for all tests; it only appends each event to m_events.
     */
    private final ElementChangeListener m_listener = evt -> m_events.add(evt);

    @Before
    public void setUp() throws Exception
    {
        // A fresh directory for each test, so files written by one test, including the definition
        // that device() rewrites, do not carry over to the next.
        m_home = Files.createTempDirectory("dynxml").toFile();
        write("defaults/manifest.txt", "DeviceThreaded=false\n");
        // The definition's URL "AlertStatus", and updates that name "AlertStatus", resolve through
        // this map to the page path. The 404 check further down passes a raw path instead.
        write("devices/urlmap.xml", "<URLMap><AlertStatus>/hp/device/alerts.xml</AlertStatus></URLMap>");
        // MapAttribute: the map read when it is built, and the one its update names
        write("devices/alertmap.xml", "<Map><AlertList>allAlerts</AlertList></Map>");
        // The panel's map exposes only two names: FirstCode for Alert.1.Code and State for Status.
        // Any other page element, such as Alert.1.Text, is not visible through the panel.
        write("devices/alerts.xml", "<Map><FirstCode>Alert.1.Code</FirstCode><State>Status</State></Map>");
        // Read instead of the server when prototypeUI is true; prototypeUIReadsTheLocalTestFile
        // expects its Status "Prototype".
        write("devices/testXML/test_alerts.xml", "<AlertStatus><Status>Prototype</Status></AlertStatus>");

        m_ews = new File(m_home, "ews");
        new File(m_ews, "hp/device").mkdirs();
        // The stub page is copied relative to the working directory, so the tests must run from
        // the project root. Its contents give the values asserted later: Alert 1 with code 10003
        // and text "Toner low", and Status "Ready".
        Files.copy(new File("stubs/ews/hp/device/alerts.xml").toPath(), new File(m_ews, "hp/device/alerts.xml").toPath());
        // The reply served for posts in multipleElementsArePostedToTheSynthesizedPage; its single
        // Status element replaces what the attribute held.
        Files.writeString(new File(m_ews, "hp/device/set.xml").toPath(), "<?xml version=\"1.0\"?><Result><Status>Saved</Status></Result>");
        // Port 0 lets the system pick a free port; m_posts collects the requests that are posted.
        m_server = StandIns.startWebServer(m_ews, 0, m_posts);
    }

    @After
    public void tearDown()
    {
        m_server.stop(0);
    }

    @Test
    public void loadsAndUpdatesFromTheDevicesPage() throws Exception
    {
        // LoadNow is true in the definition, so the page is already loaded when the Device is
        // built and no update is needed before reading.
        DynXMLAttribute alerts = (DynXMLAttribute)device(false).getElement("Alerts");
        // nested tags give dotted names, an ID value renames its parent
        assertEquals("10003", alerts.getElement("Alert.1.Code"));
        assertEquals("Toner low", alerts.getElement("Alert.1.Text"));
        assertEquals("Ready", alerts.getElement("Status"));
        // Because the ID element renames its parent, no element exists under the plain name
        // Alert.Code.
        assertNull(alerts.getElement("Alert.Code"));

        // The new page holds only Alert 2 with code 10004.
        page("<?xml version=\"1.0\"?><AlertStatus><Alert><ID>2</ID><Code>10004</Code></Alert></AlertStatus>");
        // A "Partial" update merges the page into the existing elements: Alert.2 is added and
        // Alert.1 from the first load stays.
        assertTrue(alerts.update("Partial", "AlertStatus"));
        assertEquals("10003", alerts.getElement("Alert.1.Code"));
        assertEquals("10004", alerts.getElement("Alert.2.Code"));
        // A "Complete" update replaces every element. Alert.1.Code and Status disappear because
        // the new page holds only Alert 2.
        assertTrue(alerts.update("Complete", "AlertStatus"));
        assertNull(alerts.getElement("Alert.1.Code"));
        assertNull(alerts.getElement("Status"));
        assertEquals("10004", alerts.getElement("Alert.2.Code"));

        // A path that is not in the URL map is requested as it stands; the server answers 404, so
        // the update returns false and the last error is the proxy's 404 code as text.
        assertFalse(alerts.update("Complete", "/hp/device/none.xml"));
        assertEquals(ErrorCodesFromProxy.errHttp404.toString(), alerts.getLastError());
    }

    @Test
    public void aDuplicateUpdatesOnItsOwnAndAPageThatIsNoXmlFails() throws Exception
    {
        DynXMLAttribute alerts = (DynXMLAttribute)device(false).getElement("Alerts");
        // The duplicate is loaded with the original's state. Updating it later leaves the original
        // at Status "Ready".
        DynXMLAttribute copy = (DynXMLAttribute)alerts.duplicate();
        page("<?xml version=\"1.0\"?><AlertStatus><Status>Busy</Status></AlertStatus>");
        assertTrue(copy.update("Complete", "AlertStatus"));
        assertEquals("Busy", copy.getElement("Status"));
        assertEquals("Ready", alerts.getElement("Status"));

        // A page that is not XML makes the update fail. Only the presence of a last error is
        // checked, not its text.
        page("<html>Service unavailable</html>");
        assertFalse(alerts.update("Complete", "AlertStatus"));
        assertNotNull(alerts.getLastError());
    }

    @Test
    public void prototypeUIReadsTheLocalTestFile() throws Exception
    {
        // The server is stopped first, so a passing test shows the values came from the local test
        // file and not over the network.
        m_server.stop(0);
        DynXMLAttribute alerts = (DynXMLAttribute)device(true).getElement("Alerts");
        assertEquals("Prototype", alerts.getElement("Status"));
        // The local test file holds no alerts, so none of the stub page's elements are present.
        assertNull(alerts.getElement("Alert.1.Code"));
    }

    @Test
    public void multipleElementsArePostedToTheSynthesizedPage() throws Exception
    {
        DynXMLAttribute alerts = (DynXMLAttribute)device(false).getElement("Alerts");
        // A LinkedHashMap keeps insertion order, which the expected body "Tray=2&Name=a%20b"
        // relies on. synthPageName is the page posted to and is left out of the body; the space in
        // "a b" is sent as %20.
        Map settings = new LinkedHashMap();
        settings.put("synthPageName", "/hp/device/set.xml");
        settings.put("Tray", "2");
        settings.put("Name", "a b");
        assertTrue(alerts.setMultipleElements(settings));
        assertEquals(Collections.singletonList("/hp/device/set.xml Tray=2&Name=a%20b"), m_posts);
        // the reply replaces the elements
        assertEquals("Saved", alerts.getElement("Status"));
        // The element from the page loaded first is gone, because the reply replaced all elements.
        assertNull(alerts.getElement("Alert.1.Code"));
    }

    @Test
    public void pollingUpdatesAndFiresAllAlerts() throws Exception
    {
        DynXMLAttribute alerts = (DynXMLAttribute)device(false).getElement("Alerts");
        // The listener watches only "allAlerts", the name under which polling reports the whole
        // polled attribute.
        alerts.addElementChangeListener(m_listener, Collections.singleton("allAlerts"));
        try {
            // The attribute is given itself as the map to poll.
            startPolling(alerts, alerts);
            ElementChangeEvent first = awaitEvent(0);
            assertEquals("allAlerts", first.getElemName());
            // The first event of a poll has no old value; its new value holds the loaded page.
            assertNull(first.getOldValue());
            Attribute firstValue = (Attribute)first.getNewValue();
            assertEquals("10003", firstValue.getElement("Alert.1.Code"));

            page("<?xml version=\"1.0\"?><AlertStatus><Alert><ID>1</ID><Code>10004</Code></Alert></AlertStatus>");
            ElementChangeEvent changed = null;
            // Polling can fire several events for the unchanged page before the new one is read,
            // so this loop waits for the event carrying 10004, giving up after 99 events. Each
            // event's old value must be the very object that was the previous event's new value.
            for (int i = 1; changed == null; i++) {
                assertTrue("the changed page never arrived", i < 100);
                ElementChangeEvent evt = awaitEvent(i);
                assertSame(((ElementChangeEvent)m_events.get(i - 1)).getNewValue(), evt.getOldValue());
                if ("10004".equals(((Attribute)evt.getNewValue()).getElement("Alert.1.Code")))
                    changed = evt;
            }
            // each event carries a copy: later updates leave earlier values alone
            assertEquals("10003", firstValue.getElement("Alert.1.Code"));
        }
        finally {
            // Set in finally so polling is stopped even when an assertion above fails.
            alerts.setElement(":::PollingState", ":::StopPolling");
        }
        // The first pause lets any poll already under way finish. After that, the event count must
        // not grow during a further 300 ms, which shows polling has stopped.
        Thread.sleep(150);
        int count = m_events.size();
        Thread.sleep(300);
        assertEquals(count, m_events.size());
    }

    @Test
    public void mapAttributeMapsElementsAndEventsOfTheDynamicPage() throws Exception
    {
        Device device = device(false);
        // Panel is the MapAttribute over the Alerts element (the definition's Attribute entry),
        // with devices/alertmap.xml as its map.
        MapAttribute panel = (MapAttribute)device.getElement("Panel");
        // the update reads HomePath/devices/alerts.xml as the map, then the page from the device
        assertTrue(panel.update("Complete", "/hp/device/alerts.xml"));
        // FirstCode reads Alert.1.Code (10003) and State reads Status ("Ready") through
        // devices/alerts.xml.
        assertEquals("10003", panel.getElement("FirstCode"));
        assertEquals("Ready", panel.getElement("State"));
        assertNull(panel.getElement("Alert.1.Text"));

        panel.addElementChangeListener(m_listener, Collections.singleton("AlertList"));
        // removing another listener of the panel leaves this one receiving its events
        ElementChangeListener other = evt -> { };
        panel.addElementChangeListener(other, Collections.singleton("AlertList"));
        panel.removeElementChangeListener(other);
        try {
            // The panel polls the Alerts attribute. Events fired as allAlerts arrive under the
            // name AlertList, as mapped in alertmap.xml.
            startPolling(panel, (Attribute)device.getElement("Alerts"));
            ElementChangeEvent evt = awaitEvent(0);
            assertEquals("AlertList", evt.getElemName());
            assertNotNull("new value of the renamed event", evt.getNewValue());
            assertEquals("10003", ((Attribute)evt.getNewValue()).getElement("Alert.1.Code"));
            assertNull("old value of the first renamed event", evt.getOldValue());
        }
        finally {
            panel.setElement(":::PollingState", ":::StopPolling");
        }
    }

    @Test
    public void aDuplicateOfThePolledMapLeavesTheOriginalPolling() throws Exception
    {
        Device device = device(false);
        MapAttribute panel = (MapAttribute)device.getElement("Panel");
        panel.addElementChangeListener(m_listener, Collections.singleton("AlertList"));
        try {
            // polling starts only once all its settings are there
            panel.setElement(":::PollRequest", "AlertStatus");
            panel.setElement(":::PollingState", ":::StartPolling");
            // startPolling now supplies the rate and the map, and sets the start state again after
            // them. The first event below shows polling has begun.
            startPolling(panel, (Attribute)device.getElement("Alerts"));
            awaitEvent(0);

            // the copy maps the names too; its last listener going stops none of the original's polling
            MapAttribute copy = (MapAttribute)panel.duplicate();
            ElementChangeListener other = evt -> { };
            copy.addElementChangeListener(other, Collections.singleton("AlertList"));
            copy.removeElementChangeListener(other);
            // Waiting for index size()+1 means two more events must arrive after the copy lost its
            // listener, which shows the original panel is still polling.
            awaitEvent(m_events.size() + 1);
        }
        finally {
            panel.setElement(":::PollingState", ":::StopPolling");
        }
    }

    private static void startPolling(Attribute attribute, Attribute polled)
    {
        // The settings are applied in a fixed order: request, rate of 50, the attribute to poll,
        // and the start state last, once the others are set.
        attribute.setElement(":::PollRequest", "AlertStatus");
        attribute.setElement(":::PollRate", Integer.valueOf(50));
        attribute.setElement(":::PollMap", polled);
        attribute.setElement(":::PollingState", ":::StartPolling");
    }

    private ElementChangeEvent awaitEvent(int index) throws InterruptedException
    {
        // Waits up to 5 seconds, checking every 10 ms. On timeout the failure message names the
        // missing index.
        long deadline = System.currentTimeMillis() + 5000;
        while (m_events.size() <= index) {
            assertTrue("no event " + index, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        return (ElementChangeEvent)m_events.get(index);
    }

    private void page(String xml) throws Exception
    {
        // The new page is written to a file next to the served one and then moved over it
        // atomically, so the server never serves a half-written page. Keeping it in the same
        // folder keeps both files on one file system, which the atomic move needs.
        File page = new File(m_ews, "hp/device/alerts.xml.new");
        Files.writeString(page.toPath(), xml);
        Files.move(page.toPath(), new File(m_ews, "hp/device/alerts.xml").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private void write(String name, String text) throws Exception
    {
        File file = new File(m_home, name);
        // Creates parent folders such as devices/testXML as needed.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** a Device built by the program from its definition in the temp home */
    private Device device(boolean prototypeUI) throws Exception
    {
        // The definition is rewritten on every call, so only the prototypeUI flag differs between
        // tests. It declares Alerts as a DynXMLAttribute loaded at once from the URL map, and
        // Panel as a MapAttribute over Alerts.
        write("devices/Test_Printer.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceDefinition><Init>"
              + "<baseProductURI>devices</baseProductURI><prototypeUI dataType=\"boolean\">" + prototypeUI
              + "</prototypeUI></Init><Load>"
              + "<HTTPStreams class=\"EIOConnectionStream\"><Port dataType=\"integer\">$$Port$$</Port>"
              + "<TimeOut dataType=\"integer\">3000</TimeOut></HTTPStreams>"
              + "<Alerts class=\"DynXMLAttribute\"><File>devices/urlmap.xml</File><URL>AlertStatus</URL>"
              + "<LoadNow dataType=\"boolean\">true</LoadNow></Alerts>"
              + "<Panel class=\"MapAttribute\"><File>devices/alertmap.xml</File><Attribute>Alerts</Attribute></Panel>"
              + "</Load></DeviceDefinition>");
        // The trailing separator lets the program join HomePath with relative names such as
        // devices/alerts.xml.
        Preferences.setValue("HomePath", m_home.getPath() + File.separator);
        // The server's actual port is passed as a string together with the loopback address.
        return new Device("Test Printer", "127.0.0.1", String.valueOf(m_server.getAddress().getPort()), "devices",
                          "NETWORK", new HashMap(), null);
    }
}
