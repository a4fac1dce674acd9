/*
 * Exercises the HTTP path from HttpRequest through Proxy and a Device's HTTPStreams element to a
 * real local server. Before each test, startServer() starts a fresh HttpServer on a free port. It
 * serves /page with a Content-Length, /chunked in chunks, /old as a redirect to /page, /loop as a
 * redirect to itself, and /form by recording what was posted; any other path gets a 404. device()
 * writes a definition whose Load section holds the stream entry, usually from eio(), and builds
 * the Device against this server's port. rawServer() and the inline ServerSocket threads
 * hand-write replies that HttpServer cannot produce, such as close-delimited or binary bodies.
 * Results are checked as response bytes or as ErrorCodesFromProxy names from getLastError.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import static org.junit.Assert.*;

import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.HttpRequest;
import com.hp.webapp.tablerock.devkit.Preferences;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP proxy: HttpRequest sends through Proxy over the Device's HTTPStreams, an
 * EIOConnectionStream or a Dot4ConnectionStream (d4Channel stand-in), to a local web server.
 */
public class ProxyTest
{
    /**
     * Twenty thousand filler characters make the body far longer than its headers. The page is all
     * ASCII, so its UTF-8 byte count equals its length.
     */
    private static final String PAGE = "<?xml version=\"1.0\"?><Page>" + "x".repeat(20000) + "</Page>";

    private HttpServer m_server;
    /**
     * Counts each request that reaches /loop, so a test can tell how many times a redirect was
     * followed.
     */
    private final AtomicInteger m_loops = new AtomicInteger();
    /**
     * The server's handler thread writes this map and the test thread reads it, so both sides lock
     * it.
     */
    private final Map m_posted = new HashMap();

    @Before
    public void startServer() throws Exception
    {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/page"))
                reply(exchange, 200, PAGE.getBytes(StandardCharsets.UTF_8).length, PAGE);
            else if (path.equals("/chunked")) {
                // length 0: chunked; two flushes give two chunks
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write("<Page>first part, long enough for a two-digit hex size;".getBytes());
                out.flush();
                out.write("second part</Page>".getBytes());
                out.close();
            }
            else if (path.equals("/old")) {
                // The absolute Location carries this server's port, so following the redirect
                // comes back here for /page.
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + port() + "/page");
                exchange.sendResponseHeaders(301, -1);
            }
            else if (path.equals("/loop")) {
                m_loops.incrementAndGet();
                // Pointing the relative Location back at /loop means that every follow would
                // produce yet another 301.
                exchange.getResponseHeaders().add("Location", "/loop");
                exchange.sendResponseHeaders(301, -1);
            }
            else if (path.equals("/form")) {
                synchronized (m_posted) {
                    m_posted.put("method", exchange.getRequestMethod());
                    m_posted.put("length", exchange.getRequestHeaders().getFirst("Content-Length"));
                    m_posted.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
                // The length 2 is the byte count of "ok".
                reply(exchange, 200, 2, "ok");
            }
            else
                exchange.sendResponseHeaders(404, -1);
            // Each branch that ends here leaves the exchange open, so this single close finishes
            // the reply for all of them.
            exchange.close();
        });
        m_server.start();
    }

    @After
    public void stopServer()
    {
        m_server.stop(0);
    }

    @Test
    public void lengthChunkedAndCloseDelimitedRepliesGiveThePage() throws Exception
    {
        // eio(port()) builds the stream entry that points the device at this test's server.
        Device device = device(eio(port()));
        HttpRequest request = new HttpRequest("/page", device);
        assertTrue(request.doGet());
        assertEquals(PAGE, new String(request.getResponse(), StandardCharsets.UTF_8));

        request = new HttpRequest("/chunked", device);
        assertTrue(request.doGet());
        assertEquals("<Page>first part, long enough for a two-digit hex size;second part</Page>",
                     new String(request.getResponse(), StandardCharsets.UTF_8));

        // a reply with neither length nor chunks ends when the server closes the connection
        try (ServerSocket raw = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(() -> {
                try (Socket client = raw.accept()) {
                    readHeaders(client.getInputStream());
                    // The reply has no Content-Length and no chunking. Its end is marked only by
                    // try-with-resources closing the client socket.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n\r\n<Page>until close</Page>".getBytes());
                }
                catch (Exception ex) {
                }
            });
            thread.start();
            request = new HttpRequest("/any", device(eio(raw.getLocalPort())));
            assertTrue(request.doGet());
            assertEquals("<Page>until close</Page>", new String(request.getResponse(), StandardCharsets.UTF_8));
            // The join is bounded so that a thread stuck in accept cannot hang the test.
            thread.join(3000);
        }
    }

    @Test
    public void binaryReplyUntilCloseKeepsItsBytes() throws Exception
    {
        // an image's first bytes, which are no UTF-8 text
        String image = "\u0089PNG\r\n\u001a\n\u00ff\u00e2\u0082";
        // rawServer writes Latin-1, so each character here becomes exactly one byte from 0x00 to
        // 0xFF. Comparing against the same encoding checks that no byte was changed on the way.
        try (ServerSocket raw = rawServer("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n\r\n" + image)) {
            HttpRequest request = new HttpRequest("/logo.png", device(eio(raw.getLocalPort())));
            assertTrue(request.doGet());
            assertArrayEquals(image.getBytes(StandardCharsets.ISO_8859_1), request.getResponse());
        }
    }

    @Test
    public void movedPageIsFollowedOnce() throws Exception
    {
        Device device = device(eio(port()));
        HttpRequest request = new HttpRequest("/old", device);
        assertTrue(request.doGet());
        // One follow of the 301 from /old lands on /page and returns the whole page.
        assertEquals(PAGE, new String(request.getResponse(), StandardCharsets.UTF_8));

        // a second 301 is not followed again
        request = new HttpRequest("/loop", device);
        // The first request and one followed redirect reach /loop, which is 2 hits. The second 301
        // is then reported as errHttp301 rather than followed.
        assertFalse(request.doGet());
        assertEquals(ErrorCodesFromProxy.errHttp301.toString(), request.getLastError());
        assertEquals(2, m_loops.get());
    }

    @Test
    public void movedPageIsReadByItsOwnHeaders() throws Exception
    {
        // The 301's body is 5 bytes, matching "moved". That body must be consumed by its own
        // length, apart from the reply to the new page.
        String moved = "HTTP/1.1 301 Moved\r\nLocation: /new\r\nContent-Length: 5\r\n\r\nmoved";
        // the new page's reply has no length: it ends when the device closes the connection
        try (ServerSocket raw = rawServer(moved, "HTTP/1.1 200 OK\r\n\r\n<Page>new place</Page>")) {
            HttpRequest request = new HttpRequest("/old", device(eio(raw.getLocalPort())));
            assertTrue(request.doGet());
            assertEquals("<Page>new place</Page>", new String(request.getResponse(), StandardCharsets.UTF_8));
        }
        // the device drops the request for the new page
        try (ServerSocket raw = rawServer(moved, "")) {
            HttpRequest request = new HttpRequest("/old", device(eio(raw.getLocalPort())));
            assertFalse(request.doGet());
            assertEquals(ErrorCodesFromProxy.errDeviceReading.toString(), request.getLastError());
        }
    }

    @Test
    public void chunkedReplyIsFoundUnderTheTurkishLocale() throws Exception
    {
        // HttpResponse upper-cases header names with the default locale: "i" becomes a dotted I
        Locale locale = Locale.getDefault();
        // Under tr_TR, upper-casing "i" gives a dotted capital I. A header such as
        // Transfer-Encoding would then differ from its ASCII capitals, so the chunked reply must
        // still be recognized.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Device device = device(eio(port()));
            HttpRequest request = new HttpRequest("/chunked", device);
            assertTrue(request.doGet());
            assertTrue(new String(request.getResponse(), StandardCharsets.UTF_8).endsWith("second part</Page>"));
        }
        finally {
            // The default locale is JVM-wide, so it is restored in finally for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void errorsGiveTheirCodes() throws Exception
    {
        Device device = device(eio(port()));
        HttpRequest request = new HttpRequest("/missing", device);
        assertFalse(request.doGet());
        assertEquals(ErrorCodesFromProxy.errHttp404.toString(), request.getLastError());
        // Calling Proxy.startProcessing directly returns a result carrying the same errHttp404
        // constant that HttpRequest reports as text.
        assertSame(ErrorCodesFromProxy.errHttp404,
                   new Proxy().startProcessing(device, request.createRequest("/missing")).getErrorCode());

        // the device's connection stream is still usable after the errors
        request = new HttpRequest("/page", device);
        assertTrue(request.doGet());

        // freePort() gives a port with nothing listening, so opening the stream fails as
        // errConnection.
        Device nobody = device(eio(freePort()));
        request = new HttpRequest("/page", nobody);
        assertFalse(request.doGet());
        assertEquals(ErrorCodesFromProxy.errConnection.toString(), request.getLastError());
        assertSame(ErrorCodesFromProxy.errConnection,
                   new Proxy().startProcessing(nobody, request.createRequest("/page")).getErrorCode());
    }

    /**
     * The 20-second limit fails the test if the request blocks instead of ending on the stream's
     * 3000 ms TimeOut.
     */
    @Test(timeout = 20000)
    public void deviceThatDoesNotAnswerFailsWithinTheTimeOut() throws Exception
    {
        // the device's backlog is full: its host lets no further connection through
        try (ServerSocket full = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             Socket one = new Socket("127.0.0.1", full.getLocalPort());
             Socket two = new Socket("127.0.0.1", full.getLocalPort())) {
            HttpRequest request = new HttpRequest("/page", device(eio(full.getLocalPort())));
            assertFalse(request.doGet());
            assertEquals(ErrorCodesFromProxy.errConnection.toString(), request.getLastError());
        }
    }

    @Test
    public void failedHandshakeFailsTheSecureOpen() throws Exception
    {
        // secure connections go to port 443, where this device closes the connection unanswered
        try (ServerSocket plain = new ServerSocket(443, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    // The one accepted connection is closed at once without any TLS bytes, so the
                    // handshake cannot complete.
                    plain.accept().close();
                }
                catch (java.io.IOException ex) {
                }
            }).start();
            EIOConnectionStream stream = new EIOConnectionStream("127.0.0.1", 443, 3000);
            // openConnection(true) opens a secure connection. The IOProxyException it throws
            // carries errConnection, and the stream reports itself closed afterwards.
            assertSame(ErrorCodesFromProxy.errConnection,
                       assertThrows(IOProxyException.class, () -> stream.openConnection(true)).getProxyErrorCode());
            assertTrue(stream.isConnectionClosed());
        }
    }

    @Test
    public void postBodyFromMapArrivesWithItsLength() throws Exception
    {
        // LinkedHashMap keeps insertion order, so the fields are encoded as name, city and n, as
        // in the expected body below.
        Map settings = new LinkedHashMap();
        settings.put("name", "a b%");
        settings.put("city", "Z\u00fcrich");
        settings.put("n", "1");
        HttpRequest request = new HttpRequest(device(eio(port())), settings);
        assertTrue(request.SendRequest(request.createRequest("/form")));

        // A space becomes %20 and % becomes %25, while ü is left as is. The body is 29 characters
        // but 30 UTF-8 bytes, because ü takes two bytes, so the expected Content-Length is "30".
        String body = "name=a%20b%25&city=Z\u00fcrich&n=1";
        synchronized (m_posted) {
            assertEquals("POST", m_posted.get("method"));
            assertEquals(body, m_posted.get("body"));
            assertEquals(String.valueOf(body.getBytes(StandardCharsets.UTF_8).length), m_posted.get("length"));
        }
    }

    @Test
    public void doPostSendsItsBodyWithItsLengthAndOtherMethodsBuildNoBody() throws Exception
    {
        HttpRequest request = new HttpRequest("/form", device(eio(port())));
        assertTrue(request.doPost("a=1&b=2"));
        synchronized (m_posted) {
            assertEquals("POST", m_posted.get("method"));
            assertEquals("a=1&b=2", m_posted.get("body"));
            // "a=1&b=2" is 7 bytes, which is the Content-Length the server saw.
            assertEquals("7", m_posted.get("length"));
        }

        // a servlet request of a method that HttpRequest does not take
        HttpServletRequest put = (HttpServletRequest)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getMethod") ? "PUT"
                        : method.getName().equals("getProtocol") ? "HTTP/1.1" : Collections.emptyEnumeration());
        // For PUT the built request is just the request line, ending in path and protocol,
        // followed by the blank line, with no headers or body.
        assertTrue(new HttpRequest(put).createRequest("/form").endsWith(" /form HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void dot4ChannelCarriesTheRequest() throws Exception
    {
        // Only the server on port() serves PAGE, so the successful GET below shows that $$Port$$
        // resolves to the port given to the Device constructor.
        Device device = device("<HTTPStreams class=\"Dot4ConnectionStream\"><Port dataType=\"integer\">$$Port$$</Port>"
                               + "<ServiceName>HP-WEB-SERVICES</ServiceName><TimeOut dataType=\"integer\">3000</TimeOut></HTTPStreams>");
        // The class attribute decides which stream type getElement returns for HTTPStreams.
        assertTrue(device.getElement("HTTPStreams") instanceof Dot4ConnectionStream);
        // the second request reopens the channel the first one closed
        for (int i = 0; i < 2; i++) {
            HttpRequest request = new HttpRequest("/page", device);
            // On failure, the device's last error is shown as the assertion message.
            assertTrue(request.getLastError(), request.doGet());
            assertEquals(PAGE, new String(request.getResponse(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void dot4ChannelThatNeverOpensFailsTheOpen() throws Exception
    {
        // twenty attempts, 600 ms apart, on a port where nothing listens
        Dot4ConnectionStream stream = new Dot4ConnectionStream("127.0.0.1", freePort(), "HP-WEB-SERVICES", 3000);
        // The open fails with an IOException after its attempts, and the stream is left closed.
        assertThrows(java.io.IOException.class, () -> stream.openConnection(false));
        assertTrue(stream.isConnectionClosed());
    }

    @Test
    public void writesOnAClosedDot4ChannelFail() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The channel is built on a listener that never accepts, and it is closed before the
            // output stream wraps it. Both single-byte and array writes must then throw.
            StreamsInterface channel = new StreamsInterface("127.0.0.1", listener.getLocalPort(), "HP-WEB-SERVICES");
            channel.close();
            Dot4OutputStream out = new Dot4OutputStream(channel, "127.0.0.1");
            assertThrows(java.io.IOException.class, () -> out.write('G'));
            assertThrows(java.io.IOException.class, () -> out.write("GET".getBytes(), 0, 3));
        }
    }

    private int port()
    {
        return m_server.getAddress().getPort();
    }

    /**
     * Sends the headers and then the body, which is encoded as UTF-8. The caller's length must
     * match those bytes. The handler's close on every path ends the exchange.
     */
    private static void reply(HttpExchange exchange, int status, long length, String body) throws java.io.IOException
    {
        exchange.sendResponseHeaders(status, length);
        exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
    }

    private static void readHeaders(InputStream in) throws java.io.IOException
    {
        // matched counts how much of "\r\n\r\n" has been seen. On a mismatch it restarts at 1 if
        // the byte is '\r', which can begin a new terminator, and otherwise at 0. For
        // "\r\n\r\r\n\r\n", it reaches 3, drops to 1 on the second '\r', then reaches 4.
        int matched = 0;
        while (matched < 4) {
            int c = in.read();
            // If the stream ends before the terminator, the method simply returns, and the caller
            // still replies.
            if (c == -1)
                return;
            matched = (c == "\r\n\r\n".charAt(matched)) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
    }

    /** a device's web server answering its n-th connection with the n-th reply (Latin-1 bytes) and closing it */
    private static ServerSocket rawServer(String... replies) throws java.io.IOException
    {
        ServerSocket raw = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Each accepted connection gets the next reply in order, and closing the socket ends
            // that reply. After the last reply the thread ends. If the caller closes the socket
            // first, accept throws and the thread returns.
            for (String reply : replies) {
                try (Socket client = raw.accept()) {
                    readHeaders(client.getInputStream());
                    client.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                }
                catch (Exception ex) {
                    return;
                }
            }
        }).start();
        return raw;
    }

    private static int freePort() throws java.io.IOException
    {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String eio(int port)
    {
        // The entry gives a 3000 ms TimeOut, which bounds the waits in the tests that use it.
        return "<HTTPStreams class=\"EIOConnectionStream\"><Port dataType=\"integer\">" + port
               + "</Port><TimeOut dataType=\"integer\">3000</TimeOut></HTTPStreams>";
    }

    /**
     * A Device built by the program from a definition in a temp home whose Load section holds the
     * given stream entry; the constructor's port is the test server's.
     */
    private Device device(String stream) throws Exception
    {
        // Each Device gets its own temporary home, so a definition from one test never reaches
        // another.
        File home = Files.createTempDirectory("proxytest").toFile();
        new File(home, "defaults").mkdir();
        Files.writeString(new File(home, "defaults/manifest.txt").toPath(), "DeviceThreaded=false\n");
        new File(home, "devices").mkdir();
        Files.writeString(new File(home, "devices/Test_Printer.xml").toPath(),
                          "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceDefinition><Init>"
                          + "<baseProductURI>devices</baseProductURI></Init><Load>" + stream
                          + "</Load></DeviceDefinition>");
        // HomePath is global state that is set just before constructing the Device. The next call
        // to device() replaces it.
        Preferences.setValue("HomePath", home.getPath() + File.separator);
        // The constructor's port is this test's server, and the connection type is always NETWORK
        // here.
        return new Device("Test Printer", "127.0.0.1", String.valueOf(port()), "devices", "NETWORK",
                          new HashMap(), null);
    }
}
