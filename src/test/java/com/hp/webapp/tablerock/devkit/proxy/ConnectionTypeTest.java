/*
 * Checks how a device's connection is classified, first by UtilityProxy.getConnectionType probing
 * a local web server and then by DeviceUtilities reading a Device built from a definition file.
 * The web server comes from server(), which answers 200 for most paths, a 301 for /moved and a 404
 * for /missing. Ports where nothing listens come from freePort(). device() writes a temporary home
 * directory and points the global HomePath preference at it before constructing the Device. Each
 * later call replaces that preference.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import static org.junit.Assert.*;

import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.Preferences;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * How a device's connection is classified: UtilityProxy's probe of the device's web server, and
 * DeviceUtilities' reading of a Device built from its definition.
 */
public class ConnectionTypeTest
{
    @Test
    public void probeClassifiesTheDevicesWebServer() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back from the bound address on
        // the next line.
        HttpServer server = server(0);
        try {
            int port = server.getAddress().getPort();
            UtilityProxy probe = new UtilityProxy();
            // A HEAD for static.xml gets a 200 with no body from server(), and that answer counts
            // as a network web server.
            assertEquals("NETWORK", probe.getConnectionType("127.0.0.1", port, "/hp/device/static.xml", "HEAD", Boolean.FALSE));
            // a moved page is followed; another HTTP error means no usable web server
            assertEquals("NETWORK", new UtilityProxy().getConnectionType("127.0.0.1", port, "/moved", null, null));
            // A 404 from a server that is listening still gives NETWORKEXBOX, the same result as a
            // port with nothing behind it.
            assertEquals("NETWORKEXBOX", new UtilityProxy().getConnectionType("127.0.0.1", port, "/missing", null, null));
        }
        finally {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop(0);
        }
        // freePort() closes its socket before returning, so this port refuses connections. The
        // probe below meets no server at all.
        int closed = freePort();
        assertEquals("NETWORKEXBOX", new UtilityProxy().getConnectionType("127.0.0.1", closed, "/", null, null));
        // With no listener, a null flag and FALSE give the same NETWORKEXBOX.
        assertEquals("NETWORKEXBOX", new UtilityProxy().getConnectionType("127.0.0.1", closed, "/", null, Boolean.FALSE));
    }

    @Test
    public void simulatorOnPort8088IsTriedWhenAsked() throws Exception
    {
        HttpServer simulator = null;
        // port 8088 is shared with other test runs: wait for it rather than give up
        long deadline = System.currentTimeMillis() + 60000;
        // Binding is retried every 200 ms. The assertion fails the test once 60 seconds have
        // passed without a successful bind.
        while (simulator == null) {
            try {
                simulator = server(8088);
            }
            catch (IOException busy) {
                assertTrue("port 8088 stays busy", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
        try {
            int closed = freePort();
            // The device's own port is closed, but with TRUE the probe also tries 8088 and finds
            // the server there. The same call with FALSE below ignores 8088.
            assertEquals("NETWORKSIM", new UtilityProxy().getConnectionType("127.0.0.1", closed, "/", null, Boolean.TRUE));
            assertEquals("NETWORKEXBOX", new UtilityProxy().getConnectionType("127.0.0.1", closed, "/", null, Boolean.FALSE));
        }
        finally {
            simulator.stop(0);
        }
    }

    @Test
    public void deviceUtilitiesReadTheLoadedDevice() throws Exception
    {
        // The Load entry names devices/urlmap.xml, which device() writes, together with its
        // AlertStatus key.
        Device dynamic = device("<MapEmbeddedAttribute class=\"DynXMLAttribute\"><File>devices/urlmap.xml</File>"
                                + "<URL>AlertStatus</URL><LoadNow dataType=\"boolean\">false</LoadNow></MapEmbeddedAttribute>",
                                "NetworkEX");
        // A dynamic, NetworkEX device gives delivery type 1, an access map asking for a HEAD of
        // static.xml, and the ExBox flag.
        assertEquals(1, DeviceUtilities.contentDeliveryType(dynamic));
        Map access = DeviceUtilities.canAccess(dynamic);
        assertEquals("HEAD", access.get("method"));
        assertEquals("/hp/device/static.xml", access.get("request"));
        assertTrue(DeviceUtilities.isExBox(dynamic));

        // With an empty Load and NETWORK, each reading falls back: -1, no access map, and not an
        // ExBox.
        Device plain = device("", "NETWORK");
        assertEquals(-1, DeviceUtilities.contentDeliveryType(plain));
        assertNull(DeviceUtilities.canAccess(plain));
        assertFalse(DeviceUtilities.isExBox(plain));

        // a web server answers on the stream's port; nothing listens on a closed one
        HttpServer server = server(0);
        try {
            // hasEWS is given its own stream, with a 5000 ms timeout, to the live server, so the
            // answer comes from that port rather than from the Device's port 80.
            assertTrue(DeviceUtilities.hasEWS(plain, new EIOConnectionStream("127.0.0.1", server.getAddress().getPort(), 5000)));
        }
        finally {
            server.stop(0);
        }
        assertFalse(DeviceUtilities.hasEWS(plain, new EIOConnectionStream("127.0.0.1", freePort(), 5000)));
    }

    /** a web server answering any page, except /moved (301 to /) and /missing (404) */
    private static HttpServer server(int port) throws IOException
    {
        // A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The single context "/" receives every path, so the handler picks the reply from the path
        // itself.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing"))
                exchange.sendResponseHeaders(404, -1);
            else if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "/");
                exchange.sendResponseHeaders(301, -1);
            }
            else if (exchange.getRequestMethod().equals("HEAD"))
                exchange.sendResponseHeaders(200, -1);
            else {
                // The declared length 6 is exactly the byte count of "<a/>\r\n" written next.
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<a/>\r\n".getBytes());
            }
            // Closing ends the exchange so the client sees the complete reply.
            exchange.close();
        });
        server.start();
        return server;
    }

    private static int freePort() throws IOException
    {
        // The socket is closed on return, so the port was free when checked and nothing is left
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** a Device built by the program from a definition in a temp home with the given Load entries */
    private static Device device(String load, String connection) throws Exception
    {
        // A new temporary directory per call keeps files from earlier devices out of this one's
        // definition.
        File home = Files.createTempDirectory("conntype").toFile();
        new File(home, "defaults").mkdir();
        Files.writeString(new File(home, "defaults/manifest.txt").toPath(), "DeviceThreaded=false\n");
        new File(home, "devices").mkdir();
        // The map gives AlertStatus a path, which is the key the dynamic device's URL element
        // names.
        Files.writeString(new File(home, "devices/urlmap.xml").toPath(),
                          "<URLMap><AlertStatus>/hp/device/alerts.xml</AlertStatus></URLMap>");
        // The Load section is spliced in unchanged, so an empty string gives an empty Load
        // element.
        Files.writeString(new File(home, "devices/Test_Printer.xml").toPath(),
                          "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceDefinition><Init>"
                          + "<baseProductURI>devices</baseProductURI></Init><Load>" + load
                          + "</Load></DeviceDefinition>");
        // HomePath is global and is set just before the constructor, with a trailing separator so
        // that relative paths such as devices/... can be appended to it.
        Preferences.setValue("HomePath", home.getPath() + File.separator);
        return new Device("Test Printer", "127.0.0.1", "80", "devices", connection, new HashMap(), null);
    }
}
