/*
 * Makes TLS sockets to a device through a factory taken from a TLS SSLContext built with its own
 * trust manager; every createSocket overload and both cipher suite queries delegate to that inner
 * factory. getDefault builds one, and when the context cannot be made it returns the platform's
 * default SSL factory instead.
 */
package com.hp.webapp.tablerock.devkit.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL sockets to a device's web server. Devices present their own self-signed certificates, so
 * the sockets accept the certificate the device gives.
 */
public class ProxySSLSocketFactory extends SSLSocketFactory
{
    /**
     * The factory from the TLS context set up in the constructor; each overridden method forwards
     * to it unchanged.
     */
    private SSLSocketFactory m_factory;

    private ProxySSLSocketFactory() throws GeneralSecurityException
    {
        TrustManager[] acceptDevice = new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } };
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for the key managers and the random source lets the installed security
        // providers supply their defaults.
        context.init(null, acceptDevice, null);
        m_factory = context.getSocketFactory();
    }

    /**
     * @return a factory whose sockets accept the device's certificate
     */
    public static SocketFactory getDefault()
    {
        try {
            return new ProxySSLSocketFactory();
        }
        catch (GeneralSecurityException ex) {
            // A GeneralSecurityException from getInstance or init lands here, and the caller gets
            // SSLSocketFactory.getDefault(), whose sockets use the platform's usual trust
            // settings.
            return SSLSocketFactory.getDefault();
        }
    }

    public String[] getDefaultCipherSuites()
    {
        return m_factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return m_factory.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the one beneath it.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return m_factory.createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return m_factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return m_factory.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return m_factory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return m_factory.createSocket(address, port, localAddress, localPort);
    }
}
