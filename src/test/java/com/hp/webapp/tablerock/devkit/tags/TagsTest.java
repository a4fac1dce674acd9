package com.hp.webapp.tablerock.devkit.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.webapp.tablerock.devkit.StandIns;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tags in a JSP page served by an embedded container: the example web application
 * (src/main/webapp, its index.jsp and web.xml) in Jetty with JSP, against the stand-ins of the
 * client's print agent, the printer's SNMP agent and its web server.
 */
public class TagsTest
{
    private static Server s_jetty;
    private static Process s_snmpd;
    private static HttpServer s_deviceWebServer;
    private static String s_url;

    @BeforeClass
    public static void startUp() throws Exception
    {
        s_snmpd = StandIns.startSnmpd();
        s_deviceWebServer = startDeviceWebServer();

        s_jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        // JSP support comes in through its ServletContainerInitializer, which the annotation
        // configuration runs
        Configuration.ClassList.setServerDefault(s_jetty).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webApp = new WebAppContext() {
            // as under mvn jetty:run, the application's WEB-INF/classes is target/classes
            public Resource getResource(String path) throws MalformedURLException
            {
                if (path.startsWith("/WEB-INF/classes/"))
                    return Resource.newResource(new File("target/classes",
                            path.substring("/WEB-INF/classes/".length())));
                return super.getResource(path);
            }
        };
        webApp.setContextPath("/");
        webApp.setResourceBase(StandIns.HOME);
        webApp.setParentLoaderPriority(true);
        s_jetty.setHandler(webApp);
        s_jetty.start();
        s_url = "http://127.0.0.1:" + ((ServerConnector)s_jetty.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        if (s_jetty != null)
            s_jetty.stop();
        if (s_deviceWebServer != null)
            s_deviceWebServer.stop(0);
        if (s_snmpd != null)
            s_snmpd.destroy();
    }

    @Test
    public void listsThePrinterWithValuesFromSnmpAndItsWebServer() throws Exception
    {
        ServerSocket agent = StandIns.startAgent(new String(Files.readAllBytes(new File("stubs/printers.txt").toPath()), "UTF-8"));
        String page;
        try {
            page = get(s_url);
        }
        finally {
            agent.close();
        }

        assertFalse(page, page.contains("Exception"));
        // a value of the client's definition.xml
        assertTrue(page, page.contains("<h1 id=\"title\">Printers of 127.0.0.1</h1>"));
        // deviceEnum, deviceEnumLoop and element: the network printer of the agent's reply (its
        // PDF writer on FILE: is asked over PML, whose stand-in, loaded in the tests, answers for
        // any port with the model of its seed file, so it may be listed too)
        assertTrue(page, page.contains("<td class=\"model\">HP LaserJet 4050</td><td class=\"address\">127.0.0.1</td>"));
        assertFalse(page, page.contains("id=\"none\""));
        // device, attribute and element: values over SNMP (Panel maps Status)
        assertTrue(page, page.contains("<td id=\"panel-model\">HP LaserJet 4050</td>"));
        assertTrue(page, page.contains("<td id=\"panel-pages\">1234</td>"));
        // and from the printer's web server (Alerts)
        assertTrue(page, page.contains("<td id=\"alert-code\">10003</td><td id=\"alert-text\">Toner low</td>"));
        assertTrue(page, page.contains("<td id=\"alert-status\">Ready</td>"));
    }

    @Test
    public void showsTheFallbackWithNoAgent() throws Exception
    {
        waitForNoAgent();
        String page = get(s_url);

        assertFalse(page, page.contains("Exception"));
        assertTrue(page, page.contains("<h1 id=\"title\">Printers of 127.0.0.1</h1>"));
        assertTrue(page, page.contains("<p id=\"none\">No printer was found"));
        assertFalse(page, page.contains("class=\"printer\""));
    }

    private static String get(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        assertEquals(body, 200, code);
        return body;
    }

    private static void waitForNoAgent() throws Exception
    {
        for (int i = 0; i < 60; i++) {
            try (Socket agent = new Socket("127.0.0.1", 5226)) {
                Thread.sleep(1000);
            }
            catch (IOException ex) {
                return;
            }
        }
        throw new AssertionError("another print agent holds 127.0.0.1:5226");
    }

    /**
     * The printer's web server on 127.0.0.1:8081, the port its definition names, serving
     * stubs/ews; null when one already runs there (stubs/standins.sh, or another test).
     */
    private static HttpServer startDeviceWebServer() throws IOException
    {
        try {
            return StandIns.startWebServer(new File("stubs/ews"), 8081, null);
        }
        catch (BindException ex) {
            return null;
        }
    }
}
