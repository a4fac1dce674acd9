package com.hp.webapp.tablerock.devkit;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the stand-ins the tests run against: the example web application as the devkit's home,
 * the client's print agent, the device's web server and the SNMP agent.
 */
public class StandIns
{
    /** the example web application, which is the application home of the tests */
    public static final String HOME = new File("src/main/webapp").getAbsolutePath() + File.separator;

    /**
     * Makes the example web application the devkit's home, with a fresh persistence folder.
     */
    public static void useExampleHome() throws IOException
    {
        Preferences.setValue("HomePath", HOME);
        File settings = Files.createTempDirectory("devkit").toFile();
        new File(settings, "defaults").mkdir();
        PersistenceManager.SetPath(settings.getPath() + File.separator);
    }

    /**
     * The client's print agent on 127.0.0.1:5226: it answers each connection with the reply and
     * closes it. The port may be held by another run for a while, which it waits for (a minute at
     * most). Close the returned socket to stop it.
     */
    public static ServerSocket startAgent(final String reply) throws Exception
    {
        final ServerSocket agent = new ServerSocket();
        agent.setReuseAddress(true);
        for (long end = System.currentTimeMillis() + 60000; !agent.isBound(); ) {
            try {
                agent.bind(new InetSocketAddress("127.0.0.1", 5226));
            }
            catch (IOException ex) {
                if (System.currentTimeMillis() > end)
                    throw ex;
                Thread.sleep(200);
            }
        }
        Thread thread = new Thread() {
            public void run() {
                while (!agent.isClosed()) {
                    try (Socket client = agent.accept()) {
                        InputStream in = client.getInputStream();
                        byte[] request = new byte[64];
                        in.read(request);
                        OutputStream out = client.getOutputStream();
                        out.write(reply.getBytes("UTF-8"));
                    }
                    catch (IOException ex) {
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return agent;
    }

    /**
     * The device's web server on a port of 127.0.0.1 (0 for a free one), serving the folder's
     * files (the example's are in stubs/ews). Each request posted to it is added to the list,
     * when there is one, as its path, a space and its body. Stop it with stop(0).
     */
    public static HttpServer startWebServer(final File folder, int port, final List posted) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (posted != null && exchange.getRequestMethod().equals("POST"))
                posted.add(exchange.getRequestURI().getPath() + " "
                           + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            else
                exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Starts Debian's snmpd with stubs/snmpd.conf on udp 127.0.0.1:161, unless an agent already
     * holds the port.
     * @return the started agent, to be destroyed after the tests, or null when one was running
     */
    public static Process startSnmpd() throws Exception
    {
        if (snmpPortTaken())
            return null;
        Process snmpd = new ProcessBuilder("snmpd", "-f", "-C", "-c",
                new File("stubs/snmpd.conf").getAbsolutePath(), "-Lf", "/dev/null")
                .redirectErrorStream(true).redirectOutput(new File("target/snmpd.log")).start();
        for (int i = 0; i < 50 && !snmpPortTaken(); i++)
            Thread.sleep(100);
        return snmpd;
    }

    private static boolean snmpPortTaken()
    {
        try (DatagramSocket socket = new DatagramSocket(161, InetAddress.getByName("127.0.0.1"))) {
            return false;
        }
        catch (IOException ex) {
            return true;
        }
    }
}
