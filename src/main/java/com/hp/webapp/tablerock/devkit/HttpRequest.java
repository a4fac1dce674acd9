/*
 * Builds raw HTTP request text from a servlet request, a URL, a device or explicit settings, and
 * hands it to a Proxy for the device. Constructors gather the method, protocol, upper-cased
 * headers and an optional form-encoded body. createRequest joins the request line, headers and
 * body, and doGet or doPost set the method, build the text and pass it to SendRequest. SendRequest
 * keeps the ProxyReturnValue in m_response, which getResponse and getResponseStream read, so those
 * must follow a send; on a proxy error the error code's text becomes the last error.
 */
package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.proxy.ErrorCodesFromProxy;
import com.hp.webapp.tablerock.devkit.proxy.Proxy;
import com.hp.webapp.tablerock.devkit.proxy.ProxyReturnValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpRequest
  implements IDevKitConstants
{
  protected Device m_device;
  protected String m_url;
  protected HashMap m_Headers;
  protected String m_lastError;
  protected ProxyReturnValue m_response;
  protected HttpServletRequest m_request;
  protected String m_method;
  protected String m_protocol;
  protected StringBuffer m_body;
  /**
   * Used only in debug output; holds "No device mentioned" when no Device is given.
   */
  protected String m_devAddress;

  public HttpRequest(HttpServletRequest request)
  {
    this.m_request = request;
    this.m_devAddress = "No device mentioned";

    setMethod(request.getMethod());

    setProtocol(this.m_request.getProtocol());
    this.m_Headers = new HashMap();
    this.m_body = new StringBuffer();
    addHeaders();
    // Runs after addHeaders so that a CONTENT-LENGTH copied from the incoming request is replaced
    // by the length of the rebuilt body.
    processPOSTBody();
  }

  public HttpRequest(HttpServletRequest request, String postSettings) {
    this.m_request = request;
    this.m_devAddress = "No device mentioned";

    setMethod(request.getMethod());

    setProtocol(this.m_request.getProtocol());
    this.m_Headers = new HashMap();
    this.m_body = new StringBuffer();
    addHeaders();
    addPOSTBody(postSettings);
  }

  public HttpRequest(String url, Map postSettings)
  {
    this.m_url = url;
    this.m_devAddress = "No device mentioned";
    this.m_Headers = new HashMap();
    this.m_body = new StringBuffer();
    setMethod("POST");
    setProtocol("HTTP/1.1");
    // Null selects the default HOST, USER-AGENT and CONTENT-LENGTH 0 headers. That CONTENT-LENGTH
    // entry is what lets addPOSTBody overwrite it with the real length.
    addHeaders(null);
    addPOSTBody(postSettings);
  }

  public HttpRequest(Device device, Map postSettings)
  {
    this.m_device = device;
    this.m_devAddress = ((String)this.m_device.getElement("address"));
    this.m_Headers = new HashMap();
    this.m_body = new StringBuffer();
    setMethod("POST");
    setProtocol("HTTP/1.1");
    addHeaders(null);
    addPOSTBody(postSettings);
  }

  public HttpRequest(HttpServletRequest request, Device device)
  {
    this.m_request = request;
    this.m_device = device;
    this.m_devAddress = ((String)this.m_device.getElement("address"));
    setMethod(request.getMethod());

    setProtocol(this.m_request.getProtocol());
    this.m_Headers = new HashMap();
    this.m_body = new StringBuffer();
    addHeaders();
    processPOSTBody();
  }

  /**
   * m_body stays null here until doPost, so createRequest writes no body.
   */
  public HttpRequest(String url, Device device)
  {
    this.m_url = url;
    this.m_device = device;
    this.m_devAddress = ((String)this.m_device.getElement("address"));
    this.m_lastError = null;
    this.m_response = null;
    this.m_Headers = new HashMap();
    setMethod("GET");
    setProtocol("HTTP/1.1");
    addHeaders(null);
  }

  public HttpRequest(Device device) {
    this.m_device = device;
    this.m_devAddress = ((String)this.m_device.getElement("address"));
    this.m_lastError = null;
    this.m_response = null;
    this.m_Headers = new HashMap();
    setMethod("GET");
    setProtocol("HTTP/1.1");
    addHeaders(null);
  }

  public HttpRequest() {
    this.m_device = null;
    this.m_lastError = null;
    this.m_response = null;
    this.m_devAddress = "No device mentioned";
    this.m_Headers = new HashMap();
    setMethod("GET");
    setProtocol("HTTP/1.1");
    addHeaders(null);
  }

  public HttpRequest(String url, Device device, HashMap headers) {
    this.m_url = url;
    this.m_device = device;
    this.m_devAddress = ((String)this.m_device.getElement("address"));
    this.m_lastError = null;
    this.m_response = null;
    setMethod("GET");
    setProtocol("HTTP/1.1");
    // Headers come only from the given map, as a shallow clone, with no defaults added and names
    // kept in their given case; m_body stays null.
    this.m_Headers = ((HashMap)headers.clone());
  }

  public void setAddress(String address) {
    this.m_devAddress = address;
  }

  public String getLastError() {
    return this.m_lastError;
  }

  protected void setLastError(String lastError) {
    this.m_lastError = lastError;
  }

  /**
   * Null installs the three default headers. Otherwise each entry is copied with its name
   * upper-cased, replacing any header with the same upper-cased name.
   */
  public void addHeaders(Map headers) {
    if (headers == null) {
      addHeader("HOST", "localhost:5225");
      addHeader("USER-AGENT", "hp Proxy/2.5");
      addHeader("CONTENT-LENGTH", "0");
    } else {
      Iterator headerNames = headers.keySet().iterator();
      while (headerNames.hasNext()) {
        String name = (String)headerNames.next();
        String value = (String)headers.get(name);
        this.m_Headers.put(name.toUpperCase(), value);
      }
    }
  }

  /**
   * Stores the name exactly as given, so a caller must upper-case it to replace the CONTENT-LENGTH
   * entry that the body methods look for.
   */
  public void addHeader(String headerName, String headerValue) {
    this.m_Headers.put(headerName, headerValue);
  }

  /**
   * Copies every header of the incoming servlet request and joins repeated values with ", ". For
   * example, Accept values text/html and text/plain become "text/html, text/plain". The user-agent
   * header is replaced by the proxy's own string.
   */
  protected void addHeaders()
  {
    Enumeration names = this.m_request.getHeaderNames();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      Enumeration values = this.m_request.getHeaders(name);
      StringBuffer stringValues = new StringBuffer();
      if (values != null) {
        int i = 0;
        while (values.hasMoreElements()) {
          if (i != 0)
            stringValues.append(", ");
          String value = (String)values.nextElement();
          stringValues.append(value);
          ++i;
        }
        if (name.compareToIgnoreCase("user-agent") == 0) {
          addHeader(name.toUpperCase(), "hp Proxy/2.5");
        }
        else addHeader(name.toUpperCase(), stringValues.toString());
      }
    }
  }

  protected void addPOSTBody(String postSettings) {
    this.m_body.append(postSettings);

    // The length is counted in UTF-8 bytes of the body before the trailing CRLF is appended, so
    // that CRLF is not part of CONTENT-LENGTH. If no CONTENT-LENGTH header exists, none is added.
    if (this.m_Headers.containsKey("CONTENT-LENGTH")) {
      this.m_Headers.remove("CONTENT-LENGTH");
      try {
        this.m_Headers.put("CONTENT-LENGTH", new Integer(this.m_body.toString().getBytes("UTF-8").length).toString());
      }
      catch (UnsupportedEncodingException uee) {
        DebugOutput.println("-----> HttpRequest: (" + this.m_devAddress + ") " + "addPOSTBody exception: " + uee.getMessage(), 1);
      }
    }
    this.m_body.append("\r\n");
  }

  protected void addPOSTBody(Map postSettings)
  {
    // Pairs are joined as key=value separated by &, in the map's iteration order, with values
    // escaped but keys not. For example, {a: "x y"} gives "a=x%20y".
    Iterator settingsIter = postSettings.keySet().iterator();
    while (settingsIter.hasNext()) {
      String key = (String)settingsIter.next();
      String value = (String)postSettings.get(key);
      value = testAndConvertSpecialCharacter(value);
      this.m_body.append(key).append("=").append(value);
      if (settingsIter.hasNext()) {
        this.m_body.append("&");
      }
    }
    if (this.m_Headers.containsKey("CONTENT-LENGTH")) {
      this.m_Headers.remove("CONTENT-LENGTH");
      try {
        this.m_Headers.put("CONTENT-LENGTH", new Integer(this.m_body.toString().getBytes("UTF-8").length).toString());
      }
      catch (UnsupportedEncodingException uee) {
        DebugOutput.println("-----> HttpRequest: (" + this.m_devAddress + ") " + "addPostBody exception: " + uee.getMessage(), 1);
      }
    }
    this.m_body.append("\r\n");
  }

  protected void processPOSTBody()
  {
    // Only POST requests get a body; for any other method m_body stays empty and no CRLF is
    // appended.
    if ("POST".equals(this.m_method)) {
      Enumeration params = this.m_request.getParameterNames();

      boolean bFirst = true;
      while (params.hasMoreElements()) {
        String param = (String)params.nextElement();
        String value = this.m_request.getParameter(param);
        value = testAndConvertSpecialCharacter(value);
        String paramValue = param + "=" + value;
        // parameters already carried in the query string are not repeated in the body
        String queryString = this.m_request.getQueryString();
        // Wrapping both strings in & makes the match cover a whole pair, so a=1 is not confused
        // with xa=1 or a=10. The value is compared after escaping.
        if (queryString == null || ("&" + queryString + "&").indexOf("&" + paramValue + "&") == -1) {
          if (!bFirst) {
            paramValue = "&" + paramValue;
          }
          this.m_body.append(paramValue);
          bFirst = false;
        }
      }
      if (this.m_Headers.containsKey("CONTENT-LENGTH")) {
        this.m_Headers.remove("CONTENT-LENGTH");
        try {
          this.m_Headers.put("CONTENT-LENGTH", new Integer(this.m_body.toString().getBytes("UTF-8").length).toString());
        }
        catch (UnsupportedEncodingException uee) {
          DebugOutput.println("-----> HttpRequest: (" + this.m_devAddress + ") " + "processPostBody exception: " + uee.getMessage(), 1);
        }
      }
      this.m_body.append("\r\n");
    }
  }

  /**
   * Escapes % first so that the % signs added by later replacements are not escaped again. For
   * example, "50% a" becomes "50%25 a" and then "50%25%20a".
   */
  private String testAndConvertSpecialCharacter(String value) {
    if (value.indexOf("%") != -1)
      value = convertSpecialCharacter(value, '%', "%25");
    if (value.indexOf(" ") != -1)
      value = convertSpecialCharacter(value, ' ', "%20");
    if (value.indexOf("<") != -1)
      value = convertSpecialCharacter(value, '<', "%3C");
    if (value.indexOf("&") != -1)
      value = convertSpecialCharacter(value, '&', "%26");
    if (value.indexOf("+") != -1)
      value = convertSpecialCharacter(value, '+', "%2B");
    if (value.indexOf("\"") != -1) {
      value = convertSpecialCharacter(value, '"', "%22");
    }
    return value;
  }

  /**
   * Returns a copy of value with each occurrence of character replaced by code.
   */
  private String convertSpecialCharacter(String value, char character, String code)
  {
    StringBuffer tmpVal = new StringBuffer();
    int strLen = value.length();
    char[] bVal = new char[strLen];
    value.getChars(0, strLen, bVal, 0);
    for (int iIndex = 0; iIndex != strLen; ++iIndex) {
      if (bVal[iIndex] == character)
        tmpVal.append(code);
      else
        tmpVal.append(bVal[iIndex]);
    }
    return tmpVal.toString();
  }

  public String createRequest(String requestURI) {
    StringBuffer requestHeaders = new StringBuffer();
    // A null URI keeps any earlier m_url, falling back to "/" when none was set. A non-null URI
    // replaces m_url for later calls too.
    if (requestURI == null) {
      if (this.m_url == null)
        this.m_url = "/";
    }
    else this.m_url = requestURI;

    requestHeaders.append(getMethod()).append(" ").append(this.m_url).append(" ").append(getProtocol()).append("\r\n");

    Iterator names = this.m_Headers.keySet().iterator();
    String value;
    while (names.hasNext()) {
      String name = (String)names.next();
      // Headers are written as NAME:value with no space after the colon, in HashMap order; the
      // blank line that follows ends the header block before the body.
      requestHeaders.append(name).append(":");
      value = (String)this.m_Headers.get(name);
      requestHeaders.append(value);
      requestHeaders.append("\r\n");
    }
    requestHeaders.append("\r\n");
    if (this.m_body != null)
      requestHeaders.append(this.m_body);
    DebugOutput.println("-----> HttpRequest: (" + this.m_devAddress + ") " + "Request headers begin" + "\r\n" + "=============================================" + "\r\n" + requestHeaders.toString() + "Request headers end" + "\r\n" + "=============================================" + "\r\n", 5);

    return requestHeaders.toString();
  }

  /**
   * Accepts only GET, POST and HEAD. Anything else leaves the method unchanged and returns false,
   * and the constructors ignore that result.
   */
  public boolean setMethod(String method)
  {
    if ((method.equals("GET")) || (method.equals("POST")) || (method.equals("HEAD"))) {
      this.m_method = method;
      return true;
    }
    return false;
  }

  /**
   * Accepts only HTTP/1.0 and HTTP/1.1; any other value keeps the previous protocol and returns
   * false.
   */
  public boolean setProtocol(String protocol) {
    if ((protocol.equals("HTTP/1.0")) || (protocol.equals("HTTP/1.1"))) {
      this.m_protocol = protocol;
      return true;
    }
    return false;
  }

  public String getMethod()
  {
    return this.m_method;
  }

  public String getProtocol() {
    return this.m_protocol;
  }

  /**
   * Sets m_method directly, bypassing setMethod's check, and sends whatever m_body already holds.
   */
  public boolean doGet() {
    boolean bReturn = false;

    this.m_method = "GET";
    String request = createRequest(this.m_url);
    DebugOutput.println("-----> HttpRequest: (" + this.m_devAddress + ") " + "doGet(): '" + request + "'", 5);
    bReturn = SendRequest(request);
    return bReturn;
  }

  /**
   * Appends body plus CRLF to whatever m_body already holds, and sets CONTENT-LENGTH, when
   * present, to the body's new length, as addPOSTBody does.
   */
  public boolean doPost(String body) {
    boolean bReturn = false;

    this.m_method = "POST";
    if (this.m_body == null)
      this.m_body = new StringBuffer();
    addPOSTBody(body);
    String request = createRequest(this.m_url);
    DebugOutput.println("-----> HttpRequest: (" + this.m_devAddress + ") " + "doPost(): '" + request + "'", 5);
    bReturn = SendRequest(request);
    return bReturn;
  }

  public InputStream getResponseStream() {
    return new ByteArrayInputStream(this.m_response.getDeviceContent());
  }

  public byte[] getResponse() {
    return this.m_response.getDeviceContent();
  }

  /**
   * Creates a new Proxy for each call, and success means the proxy reported errOK. m_response is
   * replaced even on failure, so the response getters reflect the latest attempt.
   */
  public boolean SendRequest(String request) {
    boolean bReturn = false;

    Proxy theProxy = new Proxy();
    this.m_response = theProxy.startProcessing(this.m_device, request);
    ErrorCodesFromProxy errValue = this.m_response.getErrorCode();
    if (errValue == ErrorCodesFromProxy.errOK)
      bReturn = true;
    else {
      DebugOutput.println("-----> HttpRequest: (" + this.m_devAddress + ") " + "SendRequest(): Error in proxy: " + errValue.toString(), 3);

      setLastError(errValue.toString());
    }
    return bReturn;
  }
}
