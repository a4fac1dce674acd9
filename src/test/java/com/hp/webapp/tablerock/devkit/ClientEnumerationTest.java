package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A client's definition and the devices its print agent reports, over the example application.
 */
public class ClientEnumerationTest
{
    private static final File EXTENDED = new File(StandIns.HOME, "devices/HP_LaserJet_4050_ext.xml");
    /**
     * Whether the extended definition file existed before the test, so teardown deletes only a
     * file the test run left there and keeps one that was already present.
     */
    private boolean m_hadExtended;
    private ServerSocket m_agent;

    @Before
    public void useExampleHome() throws Exception
    {
        m_hadExtended = EXTENDED.exists();
        StandIns.useExampleHome();
    }

    @After
    public void stopAgent() throws Exception
    {
        if (m_agent != null)
            m_agent.close();
        if (!m_hadExtended)
            EXTENDED.delete();
    }

    /**
     * Prefixes each packet with "Response:Enumerate\n" and joins them into one reply; two printers
     * give two such headers, each followed by its key=value lines.
     */
    private void agent(String... packets) throws Exception
    {
        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < packets.length; i++)
            reply.append("Response:Enumerate\n").append(packets[i]);
        m_agent = StandIns.startAgent(reply.toString());
    }

    private static String printer(String name, String driver, String port, String type, String isDefault)
    {
        return "PrinterName=" + name + "\nDriverName=" + driver + "\nPortName=" + port
                + "\nPortNumber=9100\nPortType=" + type + "\nisDefault=" + isDefault + "\nisShared=FALSE\n";
    }

    /**
     * Drains the iterator and sorts the keys so assertions do not depend on iteration order; the
     * elements must be Comparable, such as the String keys here.
     */
    private static List sorted(Iterator iter)
    {
        List list = new ArrayList();
        while (iter.hasNext())
            list.add(iter.next());
        Collections.sort(list);
        return list;
    }

    @Test
    public void clientReadsItsDefinition() throws Exception
    {
        Client client = new Client("10.1.2.3", StandIns.HOME, "definition.xml", null, null);
        assertEquals("Printers of 10.1.2.3", client.getElement("Title"));
        // The test expects typed values from the definition, 30 as an Integer, and ThisClient as
        // the very client object.
        assertEquals(Integer.valueOf(30), client.getElement("RefreshSeconds"));
        assertEquals("10.1.2.3", client.getElement("ClientName"));
        assertSame(client, client.getElement("ThisClient"));
    }

    @Test
    public void clientDefinitionLookupAndDependency() throws Exception
    {
        File folder = Files.createTempDirectory("devkit").toFile();
        Files.write(new File(folder, "definition.xml").toPath(), ("<ClientDefinition><DependencyList>"
                + "<Dependency component=\"devkit\">1.5</Dependency></DependencyList>"
                + "<Title>Printers of $$ClientName$$</Title></ClientDefinition>").getBytes());
        Client client = new Client("10.1.2.3", folder.getPath(), "definition.xml", null, null);
        // This definition asks for devkit 1.5; the test expects its Title to be missing while
        // ClientName is still answered.
        assertNull(client.getElement("Title"));
        assertEquals("10.1.2.3", client.getElement("ClientName"));

        // without a document path the definition is taken from the application home
        assertEquals("Printers of 10.1.2.3", new Client("10.1.2.3", null, null, null, null).getElement("Title"));
    }

    @Test
    public void knownModelsAreEnumerated() throws Exception
    {
        agent(printer("Office LaserJet", "HP LaserJet 4050 Series", "127.0.0.1", "NETWORK", "TRUE"),
              printer("Hall LaserJet", "HP LaserJet 4050", "127.0.0.3", "NETWORK", "FALSE"));
        DeviceEnumerator enumerator = new DeviceEnumerator("127.0.0.1", "devices", null);

        // Both drivers, with and without "Series", are expected to give the HP_LaserJet_4050
        // model, keyed by their port names.
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.3"), sorted(enumerator.Enumerate(null)));
        assertEquals(2, enumerator.getDevCount());
        Device device = enumerator.getDevice("127.0.0.1");
        assertEquals("HP_LaserJet_4050 at 127.0.0.1", device.getElement("Title"));
        try {
            enumerator.getDevice("10.0.0.1");
            fail("no such device");
        }
        catch (EnumerationException ex) {
        }

        // a later enumeration reuses the device
        assertEquals(2, sorted(enumerator.Enumerate("4050")).size());
        assertSame(device, enumerator.getDevice("127.0.0.1"));
    }

    @Test
    public void directPrinterOfAnUnknownDriverIsAskedForItsModel() throws Exception
    {
        agent(printer("Local Printer", "Generic Printer Driver", "LPT1:", "DIRECT", "FALSE"));
        DeviceEnumerator enumerator = new DeviceEnumerator("127.0.0.1", "devices", null);
        // the PML stand-in answers with its device ID, "HP LaserJet 4050"
        assertEquals(Arrays.asList("LPT1"), sorted(enumerator.Enumerate(null)));
        // The port "LPT1:" is expected as the key "LPT1", without its colon.
        assertEquals("HP_LaserJet_4050 at LPT1", enumerator.getDevice("LPT1").getElement("Title"));
    }

    @Test
    public void directPrintersOfARemoteClientAreSkipped() throws Exception
    {
        agent(printer("Remote LaserJet", "HP LaserJet 4050 Series", "LPT1:", "DIRECT", "FALSE"),
              printer("Office LaserJet", "HP LaserJet 4050 Series", "127.0.0.1", "NETWORK", "TRUE"));
        // only the literal loopback address counts as the local client
        DeviceEnumerator enumerator = new DeviceEnumerator("localhost", "devices", null);
        // Of the two printers only the network one is expected to remain.
        assertEquals(Arrays.asList("127.0.0.1"), sorted(enumerator.Enumerate(null)));
    }

    @Test
    public void printersSharingAPortGiveOneDevice() throws Exception
    {
        agent(printer("Office LaserJet", "HP LaserJet 4050 Series", "127.0.0.1", "NETWORK", "FALSE"),
              printer("Office LaserJet (default)", "HP LaserJet 4050 Series", "127.0.0.1", "NETWORK", "TRUE"),
              printer("Office LaserJet (draft)", "HP LaserJet 4050", "127.0.0.1", "NETWORK", "FALSE"));
        DeviceEnumerator enumerator = new DeviceEnumerator("127.0.0.1", "devices", null);
        assertEquals(Arrays.asList("127.0.0.1"), sorted(enumerator.Enumerate(null)));

        // the default printer replaces the first entry
        ClientDevice entry = (ClientDevice)enumerator.m_clientDevices.get("127.0.0.1");
        assertEquals("Office LaserJet (default)", entry.m_friendlyNames.get(0));
    }

    @Test
    public void requestsToTheAgentLeaveNoConnectionOpen() throws Exception
    {
        agent(printer("Office LaserJet", "HP LaserJet 4050 Series", "127.0.0.1", "NETWORK", "TRUE"));
        // Counts the open file descriptors of this process before the requests.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            assertTrue(new ClientConnection("127.0.0.1").SendRequest("Request:Enumerate\r\n").startsWith("Response:"));
        // Allows fewer than 20 new entries in /proc/self/fd after 50 requests, so one descriptor
        // left open per request (50) fails while a few unrelated ones pass; the count needs a
        // Linux proc file system.
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void enumerationWithoutAnAgentFails() throws Exception
    {
        // nothing listens on 127.0.0.2 (the test agents bind 127.0.0.1 only)
        DeviceEnumerator enumerator = new DeviceEnumerator("127.0.0.2", "devices", null);
        try {
            enumerator.Enumerate(null);
            fail("no agent");
        }
        catch (EnumerationException ex) {
        }
        // A failed enumeration is expected to leave the device count at zero.
        assertEquals(0, enumerator.getDevCount());
    }
}
