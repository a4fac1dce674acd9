package com.hp.webapp.tablerock.devkit.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.DeviceEnumerator;
import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.PersistenceManager;
import com.hp.webapp.tablerock.devkit.Preferences;
import com.hp.webapp.tablerock.devkit.StandIns;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rules of the tags, and of the application set-up the first enumerator does, on a page of
 * this test's own (no JSP container: TagsTest runs the example page in one), over a copy of the
 * example application whose printer definition names this test's device web server.
 */
public class TagRulesTest
{
    private static File s_home;
    /**
     * Started on port 0 so the system picks a free port; `copyExampleApplication` writes that port
     * into the copied printer definition.
     */
    private static HttpServer s_deviceWebServer;
    /**
     * Checked for null before it is destroyed on shutdown.
     */
    private static Process s_snmpd;
    private ServerSocket m_agent;
    /**
     * Replaced before each test, which also gives each test a new, empty application scope.
     */
    private Page m_page;

    @BeforeClass
    public static void copyExampleApplication() throws Exception
    {
        // Must start before the definition is rewritten, because the port is only known once the
        // server is bound.
        s_deviceWebServer = StandIns.startWebServer(new File("stubs/ews"), 0, null);
        // the printer's Status is an SNMPAttribute: without an agent its load waits for timeouts
        s_snmpd = StandIns.startSnmpd();
        s_home = Files.createTempDirectory("tagrules").toFile();
        Path from = new File(StandIns.HOME).toPath();
        // `Files.walk` visits a directory before its entries, so `createDirectories` runs before
        // any file inside it is copied; try-with-resources closes the walk's directory handles.
        try (Stream<Path> files = Files.walk(from)) {
            // The cast of `iterator` to `Iterable` lets a plain for-each loop call `Files.copy`,
            // whose `IOException` then propagates out of the method, which a stream lambda would
            // not allow.
            for (Path file : (Iterable<Path>)files::iterator) {
                // Maps each source path to the same relative place in the copy, e.g.
                // `HOME/devices/HP_LaserJet_4050.xml` to `s_home/devices/HP_LaserJet_4050.xml`.
                Path to = s_home.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(to);
                else if (!file.toString().endsWith("_ext.xml"))
                    Files.copy(file, to);
            }
        }
        // Only the copy is rewritten; the example application under `StandIns.HOME` keeps its
        // original text.
        File definition = new File(s_home, "devices/HP_LaserJet_4050.xml");
        String text = new String(Files.readAllBytes(definition.toPath()), "UTF-8");
        // Replaces only an element text of exactly 8081, e.g. `>8081<` becomes `>54321<` when the
        // server got port 54321.
        Files.write(definition.toPath(), text.replace(">8081<",
                ">" + s_deviceWebServer.getAddress().getPort() + "<").getBytes("UTF-8"));
    }

    @AfterClass
    public static void stopDeviceWebServer() throws IOException
    {
        // `stop(0)` closes the server without waiting for exchanges in progress.
        s_deviceWebServer.stop(0);
        if (s_snmpd != null)
            s_snmpd.destroy();
        try (Stream<Path> files = Files.walk(s_home.toPath())) {
            // Reverse order puts `a/b` before `a`, so each directory is already emptied when it is
            // deleted; the boolean result of `delete` is ignored.
            files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /** a new page of a new application, and the client's agent with two network printers */
    @Before
    public void setUp() throws Exception
    {
        // A new `Page` also means a new `ServletContext` and new application attributes, so no
        // `devContainer` from an earlier test is seen.
        m_page = new Page();
        String reply = "Response:Enumerate\n" + printer("Office LaserJet", "127.0.0.1", "TRUE")
                + "Response:Enumerate\n" + printer("Hall LaserJet", "127.0.0.3", "FALSE");
        // Must run after `m_page` is set, since the tests enumerate as soon as they start.
        m_agent = StandIns.startAgent(reply);
    }

    @After
    public void stopAgent() throws Exception
    {
        m_agent.close();
    }

    /**
     * Builds one record of newline-separated key=value lines; only the name, address and default
     * flag vary.
     */
    private static String printer(String name, String address, String isDefault)
    {
        return "PrinterName=" + name + "\nDriverName=HP LaserJet 4050 Series\nPortName=" + address
                + "\nPortNumber=9100\nPortType=NETWORK\nisDefault=" + isDefault + "\nisShared=FALSE\n";
    }

    @Test
    public void firstEnumeratorSetsUpTheApplication() throws Exception
    {
        ServletContext context = m_page.getServletContext();
        // Standard output is swapped for a buffer so the debug lines can be checked, and it is
        // restored in `finally` even if the constructor throws.
        PrintStream out = System.out;
        ByteArrayOutputStream debug = new ByteArrayOutputStream();
        DeviceEnumerator first;
        try {
            // Autoflush makes each `println` reach the buffer before the assertions read it.
            System.setOut(new PrintStream(debug, true));
            // Being the first enumerator of this context, it performs the application setup: debug
            // settings and the home path.
            first = new DeviceEnumerator("127.0.0.1", "devices", context);
            // manifest.txt: Debug=true, DebugStdOut=true, DebugLevel=1
            DebugOutput.println("level one", 1);
            // Level 2 is above the manifest's `DebugLevel` of 1, so it must not be printed.
            DebugOutput.println("level two", 2);
        }
        finally {
            System.setOut(out);
        }
        // Each assertion passes the captured output as its message, so a failure shows what was
        // printed.
        assertTrue(debug.toString(), debug.toString().contains("level one"));
        assertTrue(debug.toString(), !debug.toString().contains("level two"));

        // the real path gets its separator
        assertEquals(s_home.getPath() + File.separator, Preferences.getValue("HomePath"));
        // `PersistenceManager` must see the same home path, including its trailing separator.
        assertEquals(s_home.getPath() + File.separator, PersistenceManager.GetAppPath());
        Map devices = (Map)context.getAttribute("devContainer");
        // The setup stores the shared device map in application scope as a `Hashtable`.
        assertTrue(devices instanceof Hashtable);
        // `Enumerate(null)` asks the agent and fills the shared map keyed by address, so both
        // printers of the reply appear as keys.
        first.Enumerate(null);
        assertEquals(new HashSet(Arrays.asList("127.0.0.1", "127.0.0.3")), devices.keySet());

        // a later enumerator of the application shares its devices and does not set it up again
        Preferences.setValue("HomePath", StandIns.HOME);
        DeviceEnumerator second = new DeviceEnumerator("127.0.0.1", "devices", context);
        assertEquals(StandIns.HOME, Preferences.getValue("HomePath"));
        // The second enumerator must reuse the same map object, not replace it.
        assertSame(devices, context.getAttribute("devContainer"));
        second.Enumerate(null);
        Device device = second.getDevice("127.0.0.1");
        assertSame(devices.get("127.0.0.1"), device);
        // After two `Enumerate` calls on the same device, one per enumerator, `retClientRef` reads
        // 2.
        assertEquals(2, device.retClientRef());
    }

    @Test
    public void deviceEnumShowsItsBodyOnlyWithEnoughDevices() throws Exception
    {
        // The minimum of 2 equals the agent's two printers, so the body is included and the
        // enumerator is stored under the tag's id in page scope.
        assertEquals(Tag.EVAL_BODY_INCLUDE, deviceEnum("printers", "127.0.0.1", "2").doStartTag());
        DeviceEnumerator enumerator = (DeviceEnumerator)m_page.getAttribute("printers");
        assertEquals(2, enumerator.getDevCount());
        // the loop tags of the session find it under the client's name
        assertSame(enumerator, m_page.getAttribute("127.0.0.1", PageContext.SESSION_SCOPE));

        // A minimum of 3 over two devices skips the body, and nothing is stored under the id
        // `more`.
        assertEquals(Tag.SKIP_BODY, deviceEnum("more", "127.0.0.1", "3").doStartTag());
        assertNull(m_page.getAttribute("more"));
        // no agent answers on 127.0.0.2: no devices, no exception
        assertEquals(Tag.SKIP_BODY, deviceEnum("none", "127.0.0.2", "1").doStartTag());
        // A minimum that is not a number does not hold the body back, even with no devices at all.
        assertEquals(Tag.EVAL_BODY_INCLUDE, deviceEnum("any", "127.0.0.2", "no number").doStartTag());
    }

    @Test
    public void reusedDeviceEnumKeepsItsAttributes() throws Exception
    {
        // a pooled handler used again for a tag of the same attributes is not given them again
        DeviceEnumTag tag = deviceEnum("printers", "127.0.0.1", "2");
        // Ends the tag as a container would before it reuses a pooled handler.
        tag.doStartTag();
        tag.doEndTag();
        // No setters are called again, so the second start must work from the attributes kept from
        // the first.
        assertEquals(Tag.EVAL_BODY_INCLUDE, tag.doStartTag());
        assertSame(m_page.getAttribute("printers"), m_page.getAttribute("127.0.0.1", PageContext.SESSION_SCOPE));
    }

    @Test
    public void deviceEnumLoopVisitsEachDeviceOfTheSessionsEnumerator() throws Exception
    {
        // Puts the enumerator into session scope under the client's name, where the loop tag looks
        // for it.
        deviceEnum("printers", "127.0.0.1", "1").doStartTag();
        DeviceEnumLoopTag loop = new DeviceEnumLoopTag();
        // The loop's id `printer` is what the element tag names as its container in the body
        // below.
        init(loop, "printer", null);
        loop.setClient("127.0.0.1");
        // the body of each pass writes the device's address
        for (int next = loop.doStartTag(); next != Tag.SKIP_BODY; next = loop.doAfterBody()) {
            element(null, "printer", "Address", null).doStartTag();
            // `Writer.write(String)` reaches `Out.write(char[],int,int)`, so the separator lands
            // in the page text.
            m_page.getOut().write(";");
        }
        assertEquals(new HashSet(Arrays.asList("127.0.0.1", "127.0.0.3")),
                new HashSet(Arrays.asList(m_page.text().split(";"))));
        assertSame(m_page.getAttribute("printers"), loop.m_devEnumerator);
        loop.doEndTag();
        // `doEndTag` clears the loop's enumerator, so a reused loop tag holds no reference to it.
        assertNull(loop.m_devEnumerator);

        // a client without an agent gives no pass
        loop.setClient("127.0.0.2");
        assertEquals(Tag.SKIP_BODY, loop.doStartTag());
    }

    @Test
    public void deviceTagFindsItsDeviceByName() throws Exception
    {
        // Fills the application's `devContainer`, which the device tag searches by name.
        deviceEnum("printers", "127.0.0.1", "1").doStartTag();
        Map devices = (Map)m_page.getServletContext().getAttribute("devContainer");

        DeviceTag dev = device("dev", "127.0.0.1");
        assertEquals(Tag.EVAL_BODY_INCLUDE, dev.doStartTag());
        // The device tag is stored under its own id, which other tags can name.
        assertSame(dev, m_page.getAttribute("dev"));
        assertSame(devices.get("127.0.0.1"), dev.getDevice());
        // an element tag inside it writes the device's element, and keeps it under its id
        element(dev, null, "Title", "title").doStartTag();
        // The element's value is both written to the output and stored under the element tag's id.
        assertEquals("HP_LaserJet_4050 at 127.0.0.1", m_page.text());
        assertEquals("HP_LaserJet_4050 at 127.0.0.1", m_page.getAttribute("title"));
        // an element the device lacks writes nothing
        element(dev, null, "NoSuchElement", null).doStartTag();
        assertEquals("HP_LaserJet_4050 at 127.0.0.1", m_page.text());

        // not in the application's devices: a page attribute of that name holding a Device
        m_page.setAttribute("hall", devices.get("127.0.0.3"), PageContext.REQUEST_SCOPE);
        DeviceTag hall = device(null, "hall");
        assertEquals(Tag.EVAL_BODY_INCLUDE, hall.doStartTag());
        assertSame(devices.get("127.0.0.3"), hall.getDevice());

        // A name found nowhere skips the body and stores nothing under the tag's id.
        assertEquals(Tag.SKIP_BODY, device("unknown", "10.0.0.1").doStartTag());
        assertNull(m_page.getAttribute("unknown"));
        // A null name also skips the body, without throwing.
        assertEquals(Tag.SKIP_BODY, device(null, null).doStartTag());
    }

    @Test
    public void attributeTagFindsItsAttributeThroughADevice() throws Exception
    {
        deviceEnum("printers", "127.0.0.1", "1").doStartTag();
        DeviceTag dev = device("dev", "127.0.0.1");
        dev.doStartTag();

        // inside the device tag: Alerts is loaded from the printer's web server
        AttributeTag alerts = attribute(dev, "alerts", "Alerts");
        assertEquals(Tag.EVAL_BODY_INCLUDE, alerts.doStartTag());
        assertSame(alerts, m_page.getAttribute("alerts"));
        // With the attribute tag as its parent, the element is read from the loaded `Alerts`
        // attribute.
        element(alerts, null, "Alert.1.Code", null).doStartTag();
        assertEquals("10003", m_page.text());
        // an element tag elsewhere names the attribute tag
        element(null, "alerts", "Status", null).doStartTag();
        // Output accumulates across tags, so the second value follows the first directly.
        assertEquals("10003Ready", m_page.text());
        // An attribute the device lacks skips the body.
        assertEquals(Tag.SKIP_BODY, attribute(dev, null, "NoSuchAttribute").doStartTag());

        // outside: by the device tag's id, or by the device's name in the application
        AttributeTag byTag = attribute(null, null, "Alerts");
        // With no parent, `setDevice` names the device tag's page attribute `dev`.
        byTag.setDevice("dev");
        assertEquals(Tag.EVAL_BODY_INCLUDE, byTag.doStartTag());
        AttributeTag byName = attribute(null, null, "Status");
        // `setDeviceName` finds the device in the application's `devContainer` instead.
        byName.setDeviceName("127.0.0.1");
        assertEquals(Tag.EVAL_BODY_INCLUDE, byName.doStartTag());
        // `m_container` is the device's own `Status` element object, not a copy.
        assertSame(dev.getDevice().getElement("Status"), byName.m_container);
        // With no parent, no device tag and no device name, the body is skipped.
        assertEquals(Tag.SKIP_BODY, attribute(null, null, "Alerts").doStartTag());
    }

    @Test
    public void elementOfANamedContainerIsWrittenOnce() throws Exception
    {
        deviceEnum("printers", "127.0.0.1", "1").doStartTag();
        // Stored under the id `hall`, for the element tag below to name.
        device("hall", "127.0.0.3").doStartTag();
        DeviceTag dev = device("dev", "127.0.0.1");
        dev.doStartTag();

        // inside the device tag of 127.0.0.1, the element names the other device's tag
        element(dev, "hall", "Address", null).doStartTag();
        assertEquals("127.0.0.3", m_page.text());
    }

    @Test
    public void everyAttributeOfTheTagLibraryHasASetter() throws Exception
    {
        // Reads the tag library descriptor from the classpath, the same file a container would
        // load.
        Document tld = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/META-INF/webapp.tld"));
        NodeList tags = tld.getElementsByTagName("tag");
        // Exactly five tag elements are expected; adding or removing a tag must change this count.
        assertEquals(5, tags.getLength());
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element)tags.item(i);
            Class tagClass = Class.forName(text(tag, "tag-class"));
            // The failure message is the class name, so a wrong `tag-class` is easy to spot.
            assertTrue(tagClass.getName(), Tag.class.isAssignableFrom(tagClass));
            NodeList attributes = tag.getElementsByTagName("attribute");
            for (int j = 0; j < attributes.getLength(); j++) {
                String name = text((Element)attributes.item(j), "name");
                // `getMethod` throws `NoSuchMethodException` unless a public setter takes a
                // `String`, e.g. `minDevices` needs `setMinDevices(String)`.
                tagClass.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
            }
        }
    }

    private static String text(Element parent, String child)
    {
        // `getElementsByTagName` searches all descendants, and the first match in document order
        // is used.
        return parent.getElementsByTagName(child).item(0).getTextContent().trim();
    }

    private DeviceEnumTag deviceEnum(String id, String client, String minDevices)
    {
        // The helpers below prepare a tag in the order a container does: page, parent and id
        // first, then the tag's own attributes.
        DeviceEnumTag tag = new DeviceEnumTag();
        init(tag, id, null);
        tag.setClient(client);
        tag.setMinDevices(minDevices);
        return tag;
    }

    private DeviceTag device(String id, String deviceName)
    {
        DeviceTag tag = new DeviceTag();
        init(tag, id, null);
        tag.setDeviceName(deviceName);
        return tag;
    }

    private AttributeTag attribute(Tag parent, String id, String name)
    {
        AttributeTag tag = new AttributeTag();
        init(tag, id, parent);
        tag.setName(name);
        return tag;
    }

    private ElementTag element(Tag parent, String container, String elemName, String id)
    {
        ElementTag tag = new ElementTag();
        init(tag, id, parent);
        tag.setContainer(container);
        tag.setElemName(elemName);
        return tag;
    }

    /**
     * A null parent makes a top-level tag that has to find its device or container by name.
     */
    private void init(javax.servlet.jsp.tagext.TagSupport tag, String id, Tag parent)
    {
        tag.setPageContext(m_page);
        tag.setParent(parent);
        tag.setId(id);
    }

    /**
     * A page of an application at the copy of the example, with its four scopes, whose servlet
     * names "devices" as devDocumentPath, and whose output is kept as text.
     */
    static class Page extends PageContext
    {
        /**
         * Slot 0 stays empty so the `PageContext` scope constants, `PAGE_SCOPE` (1) through
         * `APPLICATION_SCOPE` (4), index the array directly.
         */
        private final Map[] m_scopes = { null, new HashMap(), new HashMap(), new HashMap(), new HashMap() };
        private final StringBuilder m_text = new StringBuilder();
        /**
         * Every write to the page ends up in `m_text`, which `text()` returns.
         */
        private final JspWriter m_out = new Out(m_text);
        /**
         * `getAttribute` and `setAttribute` use the page's application-scope map, so the context
         * and `getAttribute(name, APPLICATION_SCOPE)` see the same entries. `getRealPath` returns
         * the copy's path for any argument, without a trailing separator. Every other method
         * returns null.
         */
        private final ServletContext m_context = (ServletContext)Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { ServletContext.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute": return m_scopes[APPLICATION_SCOPE].get(args[0]);
                        case "setAttribute": m_scopes[APPLICATION_SCOPE].put(args[0], args[1]); return null;
                        case "getRealPath": return s_home.getPath();
                        default: return null;
                    }
                });
        /**
         * Answers only the init parameter `devDocumentPath`, with `devices`; every other call
         * returns null.
         */
        private final ServletConfig m_config = (ServletConfig)Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { ServletConfig.class },
                (proxy, method, args) -> "getInitParameter".equals(method.getName())
                        && "devDocumentPath".equals(args[0]) ? "devices" : null);

        String text() { return m_text.toString(); }

        public ServletContext getServletContext() { return m_context; }
        public ServletConfig getServletConfig() { return m_config; }
        public JspWriter getOut() { return m_out; }
        public void setAttribute(String name, Object value) { setAttribute(name, value, PAGE_SCOPE); }
        public void setAttribute(String name, Object value, int scope) { m_scopes[scope].put(name, value); }
        public Object getAttribute(String name) { return getAttribute(name, PAGE_SCOPE); }
        public Object getAttribute(String name, int scope) { return m_scopes[scope].get(name); }
        public void removeAttribute(String name, int scope) { m_scopes[scope].remove(name); }
        public void removeAttribute(String name) {
            // Removing without a scope clears the name from all four scopes.
            for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
                removeAttribute(name, scope);
        }
        /**
         * Returns the first scope holding the name, searching from page to application; e.g. a
         * name held in both request and application scope gives 2 (request). It returns 0 when no
         * scope holds the name.
         */
        public int getAttributesScope(String name) {
            for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
                if (m_scopes[scope].containsKey(name))
                    return scope;
            return 0;
        }
        public Object findAttribute(String name) {
            int scope = getAttributesScope(name);
            // 0 means no scope holds the name, so null is returned without indexing the empty
            // slot.
            return scope == 0 ? null : m_scopes[scope].get(name);
        }
        public Enumeration<String> getAttributeNamesInScope(int scope) {
            return Collections.enumeration(m_scopes[scope].keySet());
        }

        public void initialize(Servlet s, ServletRequest q, ServletResponse r, String e, boolean n, int b, boolean f) {}
        public void release() {}
        /**
         * There is no session object; session-scope attributes live in `m_scopes[SESSION_SCOPE]`
         * instead.
         */
        public HttpSession getSession() { return null; }
        public Object getPage() { return null; }
        public ServletRequest getRequest() { return null; }
        public ServletResponse getResponse() { return null; }
        public Exception getException() { return null; }
        public void forward(String path) {}
        public void include(String path) {}
        public void include(String path, boolean flush) {}
        public void handlePageException(Exception ex) {}
        public void handlePageException(Throwable ex) {}
        public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() { return null; }
        public javax.servlet.jsp.el.VariableResolver getVariableResolver() { return null; }
        public javax.el.ELContext getELContext() { return null; }
    }

    /** page output into a StringBuilder */
    static class Out extends JspWriter
    {
        private final StringBuilder m_text;

        /**
         * Buffer size 0 and autoflush true, so nothing is held back and `getRemaining` can report
         * 0.
         */
        Out(StringBuilder text) { super(0, true); m_text = text; }

        /**
         * Only this write is implemented; `Writer`'s `write(String)` and `write(char[])` forward
         * to it.
         */
        public void write(char[] chars, int offset, int length) { m_text.append(chars, offset, length); }
        public void print(String s) { m_text.append(s); }
        public void print(Object o) { print(String.valueOf(o)); }
        public void print(boolean b) { print(String.valueOf(b)); }
        public void print(char c) { print(String.valueOf(c)); }
        public void print(int i) { print(String.valueOf(i)); }
        public void print(long l) { print(String.valueOf(l)); }
        public void print(float f) { print(String.valueOf(f)); }
        public void print(double d) { print(String.valueOf(d)); }
        public void print(char[] s) { print(new String(s)); }
        public void newLine() { print("\n"); }
        public void println() { newLine(); }
        public void println(String s) { print(s); newLine(); }
        public void println(Object o) { print(o); newLine(); }
        public void println(boolean b) { print(b); newLine(); }
        public void println(char c) { print(c); newLine(); }
        public void println(int i) { print(i); newLine(); }
        public void println(long l) { print(l); newLine(); }
        public void println(float f) { print(f); newLine(); }
        public void println(double d) { print(d); newLine(); }
        public void println(char[] s) { print(s); newLine(); }
        /**
         * There is no buffer, so clearing, flushing and closing have nothing to do.
         */
        public void clear() {}
        public void clearBuffer() {}
        public void flush() {}
        public void close() {}
        public int getRemaining() { return 0; }
    }
}
