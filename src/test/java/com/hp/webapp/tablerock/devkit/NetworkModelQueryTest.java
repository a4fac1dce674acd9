package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The model of a network printer whose driver the model list does not know is asked from the
 * printer itself: ClientEnumerator reads the device ID from its SNMP agent (the snmpd stand-in)
 * and maps it through modellist.xml.
 */
public class NetworkModelQueryTest
{
    private static Process s_snmpd;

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

    @Test
    public void unknownDriverGetsTheModelFromTheAgent() throws Exception
    {
        ServerSocket agent = StandIns.startAgent("Response:Enumerate\nPrinterName=Front Desk\n"
                                        + "DriverName=Unknown Driver\nPortName=127.0.0.1\n"
                                        + "PortNumber=9100\nPortType=NETWORK\nisDefault=TRUE\n"
                                        + "isShared=FALSE\n");
        try {
            DeviceEnumerator enumerator = new DeviceEnumerator("127.0.0.1", "devices", null);
            Iterator addresses = enumerator.Enumerate(null);
            assertEquals("127.0.0.1", addresses.next());
            assertFalse(addresses.hasNext());
            Device device = enumerator.getDevice("127.0.0.1");
            assertEquals("HP LaserJet 4050", device.getElement("Model"));
            // the definition of that model was found and read: its Init values are there
            assertEquals("devices", device.getElement("baseProductURI"));
        }
        finally {
            agent.close();
        }
    }

}
