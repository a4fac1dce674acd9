package com.hp.webapp.tablerock.devkit.proxy;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The status line and headers of a device's HTTP reply. Header names are kept upper-cased with
 * the default locale, which is how Proxy asks for them.
 */
public class HttpResponse
{
    private String m_responseCode = "";
    private HashMap m_headers = new HashMap();

    /**
     * @param lines the status line, then one header line each
     */
    public HttpResponse(String[] lines)
    {
        if (lines.length > 0) {
            StringTokenizer status = new StringTokenizer(lines[0], " ");
            if (status.countTokens() > 1) {
                status.nextToken();
                m_responseCode = status.nextToken();
            }
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
                m_headers.put(lines[i].substring(0, colon).trim().toUpperCase(),
                              lines[i].substring(colon + 1).trim());
        }
    }

    /**
     * @return the status code, for example "200"
     */
    public String getResponseCode()
    {
        return m_responseCode;
    }

    /**
     * @param name the header name, upper-cased
     * @return the header's value, or null when the reply has no such header
     */
    public String getHeaderValue(String name)
    {
        return (String)m_headers.get(name);
    }
}
