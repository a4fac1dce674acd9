package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.IDevKitConstants;
import com.hp.webapp.tablerock.devkit.LogFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Forwards one browser request to a device and returns the device's reply. Per-request state
 * (header flags, content length, request text) lives in fields, so one instance handles one
 * request at a time.
 */
public class Proxy implements IDevKitConstants {


  protected Device m_devObject;
  protected ConnectionStream m_connectionStream = null;
  protected BufferedInputStream m_inputStream = null;
  protected OutputStream m_outputStream = null;
  protected String m_requestFromBrowser = null;
  protected boolean m_bHTTP1_0 = false;
  protected ProxyReturnValue m_returnVal = null;
  protected String m_requestMethod = null;
  protected HttpResponse m_responseFromDevice = null;
  protected String m_charEncoding = null;
  protected String m_devAddress = null;
  protected boolean m_secureConnection;
  
  /**
  * Default constructor
  */
  public Proxy()
  {
    // Created once per Proxy and reused by every startProcessing call.
    m_returnVal = new ProxyReturnValue();
    
    m_charEncoding = "UTF-8";
    m_secureConnection = false;
  }
  
  /**
  * startProcessing This method is the main processing for the proxy. It controls the initiating and closing of 
  * the connection to the device.
  * @param dev_object The device object containing everything about this device.
  * @param requestFromBrowser The HTTP request received from the browser.
  * @return a ProxyReturnValue object with the return values of the call.
  */
  public ProxyReturnValue startProcessing(Device dev_object, String requestFromBrowser)
  {
    byte [] devContent = null;
    
    try
    {
      initProxy(dev_object, requestFromBrowser); 

      sendHttpRequestToDevice(requestFromBrowser);

      try
      {
        devContent = receiveHttpResponseFromDevice();
      }
      catch (HTTP301Exception http301)
      {
        // redo the communications and try to get another request from device that may be good
        try 
        {
          // m_requestFromBrowser now holds the request rewritten to the Location path, and the
          // connection has already been reopened. Only one retry is made.
          sendHttpRequestToDevice(m_requestFromBrowser);
          devContent = receiveHttpResponseFromDevice();

        }
        catch (IOException ioe)
        {
          // the retry failed; its error is reported below, after the cleanup
          throw ioe;
        }
      } 

      m_returnVal.setDeviceContent(devContent);
      m_returnVal.setErrorCode(ErrorCodesFromProxy.errOK);

      // The device is always sent HTTP/1.1, so it may answer chunked even to an HTTP/1.0 browser.
      // The content is false when a Content-Length was given or when chunked content goes to an
      // HTTP/1.0 browser, and true otherwise, including close-delimited bodies.
      if (isActionContentLength() || (isActionChunked() && isHTTP1_0()) )
        m_returnVal.setChunked( false );
      else 
        m_returnVal.setChunked( true );
        
    }
    catch (IOProxyException pioe)
    {

      // The error code carried by the exception is used. errConnection is the fallback when it
      // carries none.
      ErrorCodesFromProxy ecfp = pioe.getProxyErrorCode();
      if(ecfp != null)  // We sent something, and did not get any data back
	{
          m_returnVal.setErrorCode( ecfp);
          DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "IO Proxy Exception: " + pioe.getProxyErrorCode() ,1);
          LogFile.msg("-----> Proxy: (" + m_devAddress + ") " + "IO Proxy Exception: " + pioe.getProxyErrorCode());


	}
	  else
	{
	    m_returnVal.setErrorCode( ErrorCodesFromProxy.errConnection);
            DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "IO Proxy Exception: " + pioe.getProxyErrorCode(),1);
            LogFile.msg("-----> Proxy: (" + m_devAddress + ") " + "IO Proxy Exception: " + pioe.getProxyErrorCode());
	}
    }
    catch (HTTPException he )
    {
      m_returnVal.setErrorCode( he.getProxyErrorCode());
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "HTTP Exception: " + he.getProxyErrorCode(),1);
      LogFile.msg("-----> Proxy: (" + m_devAddress + ") " + "HTTP Exception: " + he.getProxyErrorCode());
    }

    catch (Exception ex )
    {
      // This also catches runtime failures such as a malformed Content-Length or chunk size, or a
      // request line without a space.
      m_returnVal.setErrorCode( new ErrorCodesFromProxy( "res_err_no_connection" ) );
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "general Exception: " + ex.getMessage(),1);
      LogFile.msg("-----> Proxy: (" + m_devAddress + ") " + "general Exception: " + ex.getMessage());
    }
    finally
    {
      try
      {
        // Runs on success too. A failed close overwrites the error code, even errOK.
        endProcessing();
      }
      catch( IOProxyException pioe)
      {
        m_returnVal.setErrorCode( pioe.getProxyErrorCode());
      }
    }
    
    m_returnVal.setProxyHttpResponse(m_responseFromDevice);
    
    // Always the one object created in the constructor, so every call on this Proxy returns the
    // same instance. The response is null when no headers were read.
    return m_returnVal;    
      
  }
  
  /**
  * initProxy This method is used to do the initialization of the Proxy.  It needs to be called before any of the
  * communication methods are called, it initializes the variables.
  * @param dev_object The device object that contains everything known about this device currently.
  * @param request The first HTTP request read from the first client socket.
  */ 
  private void initProxy(Device dev_object, String request) throws IOProxyException
  {
    m_devObject = dev_object;
    // setHeaderFlags only ORs bits in, so the flags must be cleared here for each request.
    m_iHeaderFlags = 0;
    m_iContentLength = -1;
    // nothing of an earlier call on this Proxy is returned again
    m_responseFromDevice = null;
    m_returnVal.setDeviceContent(null);
    m_returnVal.setChunked(false);
    m_devAddress = (String)m_devObject.getElement("address");

    // open the connection
    try {
      openConnection((ConnectionStream)m_devObject.getElement("HTTPStreams"));
    } catch (IOProxyException iop) {
      // If opening fails and the device is an EXBOX, it is probed on port 80. When the probe
      // reports NETWORK, the device's connection is replaced by a network stream and opened.
      // Otherwise the original exception is rethrown.
      if (DeviceUtilities.isExBox(dev_object)) {
        DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "Check to see if this really is an EXBOX.", 3);
        UtilityProxy util= new UtilityProxy();
        String address = (String)dev_object.getElement("Address");
        String pageRequest = (String)dev_object.getElement("connectionRequest");
        Boolean trySim = (Boolean)dev_object.getElement("trySimulator");
        String reqMethod = (String)dev_object.getElement("requestMethod");
        String connectionType = util.getConnectionType(address, 80, pageRequest, reqMethod, trySim); 
        DebugOutput.println("-----> Proxy: (" + m_devAddress + " )" + "New connectionType is: " + connectionType, 3);
        if (connectionType.equals("NETWORK")) {
          DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "It really is a NETWORK device, setting it's new connection.", 3);
          EIOConnectionStream newConnection = new EIOConnectionStream(address,new Integer(80) ,new Integer(30000));
          dev_object.setConnection("NETWORK",newConnection);
          openConnection(newConnection);
          DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "Everything is set, the device is now a NETWORK device.", 3);
        } else {
          throw iop;
        }
      }
      else {
        throw iop;
      }
    }

    // Sending uses this encoding. It falls back to UTF-8 when the device gives none.
    m_charEncoding = (String)dev_object.getElement("deviceCharacterEncoding");
    if ( m_charEncoding == null )
    {
      m_charEncoding = "UTF-8";
    }
                
    setRequest(request);
    // The version string is searched for anywhere in the request, case-insensitively. If neither
    // version appears, the flag keeps its earlier value.
    if(m_requestFromBrowser.toUpperCase().indexOf("HTTP/1.0") != -1) 
    {
      setHTTP1_0( true );
    }
    else if(m_requestFromBrowser.toUpperCase().indexOf("HTTP/1.1") != -1)
    {
      setHTTP1_0( false );      
    }
  }
  
  /**
  * openConnection This method does the establishing of a new connection to a device.
  * @param cs - the ConnectionStream that needs to be opened.
  */ 
  protected void openConnection(ConnectionStream cs) throws IOProxyException
  {
    // Assume http connection first
    m_connectionStream = cs;
    
    // m_connectionStream is assigned before opening, so endProcessing has a stream to close even
    // when the open fails.
    try 
    {
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "Opening a connection...",3);
      m_connectionStream.openConnection(false);
    } 
    catch (IOException ioe) 
    {
      throw new IOProxyException(ErrorCodesFromProxy.errConnection);
    }
    
    // set the streams
    m_inputStream = new BufferedInputStream(m_connectionStream.getInputStream());
    m_outputStream = m_connectionStream.getOutputStream();
    
  }
  
    /**
     * endProcessing This method does the closing of a connection to a device.
     */
    public void endProcessing() throws IOProxyException {
        try
        {
            DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "Closing connection...",3);
            m_connectionStream.closeConnection();
        }
        catch ( IOException ioe )
        {
            throw new IOProxyException(ErrorCodesFromProxy.errConnection);
        }
    }
  
  /**
  * setRequest This method sets the HTTP request from the browser
  * @param request The request from the browser
  */ 
  protected void setRequest(String request)
  {
    m_requestFromBrowser = request;
  }
  
  /**
  * setHTTP1_0 This method identifies if the browser was using HTTP 1.0 for the request to the proxy from the browser
  * @param setVal boolean indicating if it is (true) or is not (false) HTTP 1.0 request from the browser
  */ 
  protected void setHTTP1_0(boolean setVal)
  {
    m_bHTTP1_0 = setVal;
  }
  
  /**
  * isHTTP1_0 This method identifies if the browser was using HTTP 1.0 for the request to the proxy from the browser
  * @return boolean indicating if it is (true) or is not (false) HTTP 1.0 request from the browser
  */ 
  protected boolean isHTTP1_0()
  {
    return m_bHTTP1_0;
  }
  
  /**
  * setMethod This method sets the request method of the HTTP request
  * @param method The request method we want to set the proxy to.
  */ 
  protected void setMethod(String method)
  {
    m_requestMethod = method;
  }
  
  /**
  * getMethod This method retrieves the HTTP request method of the HTTP request
  * @return the request method we are using.
  */ 
  protected String getMethod()
  {
    return m_requestMethod;
  }
  
  /**
  * sendHttpRequestToDevice This method sends the HTTP request to the device 
  * @param requestURI The URI of the HTTP request
  */ 
  protected void sendHttpRequestToDevice(String requestURI) throws IOProxyException
  {
    String requestToDevice = constructRequestToDevice(requestURI);
    
    try 
    {
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "sendHttpRequestToDevice, Sending request to device...",3);
      // The request is encoded with the device's character encoding, not the platform default.
      byte [] request = requestToDevice.getBytes(m_charEncoding);
      m_outputStream.write(request, 0,request.length );
    } 
    catch (IOException ioe) 
    {
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "sendHttpRequestToDevice error: " + ioe.getMessage(),1);
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "sendHttpRequestToDevice error: Write just failed",5);
      // The connection is checked before the error is reported, so the caller sees the connection
      // state after a failed write.
      m_connectionStream.checkConnection();
      throw new IOProxyException(ErrorCodesFromProxy.errDeviceWriting);
    }
  }
  
    

    
    
  /**
  * constructRequestToDevice This method creates the HTTP request that will be sent to the device.
  * @param request The HTTP request from the client
  * @return the new HTTP request content from the proxy to the device.
  */ 
  private String constructRequestToDevice(String request)
  {
    // set the yes this is a new proxy request.
    StringBuffer requestToDevice = null;
    m_requestFromBrowser = request;

    // get the method from the requestFromBrowser.
    int index = m_requestFromBrowser.indexOf(" ", 0);
    // The method is the text before the first space. A request with no space makes substring
    // throw.
    setMethod( m_requestFromBrowser.substring( 0, index ) );
    
    // all messages sent to the device are HTTP/1.1.
    index = m_requestFromBrowser.toUpperCase().indexOf( "HTTP/1.0" );
    if( index != -1 )
    {
      // "HTTP/1.0" is 8 characters, so index + 8 resumes just past it. Only the first occurrence
      // is replaced.
      requestToDevice = new StringBuffer().append( request.substring(0, index) ).
      append( "HTTP/1.1" ).
      append( request.substring(index + 8) );
      
      return requestToDevice.toString();
    }
    
    return m_requestFromBrowser;
  }
  
  
    /**
     * Bit set of the ACTION_* flags for the current response.
     */
    protected int m_iHeaderFlags = 0;

    /**
     * -1 means no Content-Length header has been seen for this response.
     */
    protected int m_iContentLength = -1;

    /**
     * Distinct powers of two, so the flags can be combined in m_iHeaderFlags and tested independently.
     */
    private static final int ACTION_CHUNKED = 1;
    private static final int ACTION_CONTENT_LENGTH = 2;
    private static final int ACTION_CLOSE_CONNECTION = 4;
    private static final int ACTION_NO_DATA = 8; 
       
    
    /**
    * receiveHttpResponseFromDevice This method starts the processing of the response from the device.  
    * It is the main gateway of the proxy from processing the response from the device.  The analysis of the 
    * data will be done in this method and the calling methods.
    * @return the device response content
    */ 
  protected byte[] receiveHttpResponseFromDevice() throws HTTPException, IOProxyException
  {
    // The headers must be analysed before the body is read, because the flags they set decide how
    // the body is read.
    String[] headers = null;

    
    // read the headers in from the device
    try
    {
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "receiveHttpResponseFromDevice, Receiving response headers...",3);
      m_responseFromDevice = new HttpResponse( readHttpResponseHeaders() );
    }
    catch (IOException ioe)
    {
      DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "receiveHttpResponseFromDevice response header error: " + ioe.getMessage(),1);
      // A HTTP Read here, probably was just kicked off while we were waiting for headers.
      // Cleanup and exit.      
      m_connectionStream.checkConnection();
      throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);

    }

    // look at the headers; the flags and length of an earlier response (a 301) do not carry over
    m_iHeaderFlags = 0;
    m_iContentLength = -1;
    analyzeHttpResponseHeaders();
    
    // read the devices' response content
    byte[] devContent = null;

    // A HEAD response has no body even when it carries Content-Length, so reading one here would
    // block.
    if( !(getMethod().equals("HEAD")) )
    {

      try
      {
        DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "receiveHttpResponseFromDevice, Receiving response body...",3);
        devContent = readHttpResponseBody();
      }
      catch (IOException ioe)
      {
        DebugOutput.println("-----> Proxy: (" + m_devAddress + ") " + "receiveHttpResponseFromDevice response body error (" + ioe.getMessage(),1);
        // A HTTP Read here, probably was just kicked off while we were waiting for the body.
        // Cleanup and exit.     
        m_connectionStream.checkConnection();
        throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);

      }
    }
    else 
    {
      // Placeholder bytes in the platform default charset. The caller gets non-null content for
      // HEAD.
      devContent = new String("HEAD request, no content").getBytes();
    }
     
    return devContent;
  }

    /**
    * readHttpResponseHeaders This method reads the headers in from the devices response
    * @return the device response headers
    */ 
  private String [] readHttpResponseHeaders() throws IOProxyException
  {
    try
    {
      Vector headers = new Vector();
      Vector vBuffer = new Vector(100);
      
      int intRead = 0;
      int iCount = 0;
      boolean done = false;
      Character CR = new Character('\r');
      Character LF= new Character ('\n');

      int oldc = 0;

      while (!done)
      {
        try
        {
          intRead = m_inputStream.read();
        }
        catch ( IOException ioe )
        {
          throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
        }
        
        if (intRead == -1)
          throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
        
        // Each byte value 0-255 becomes the char of the same value, so header text is not decoded
        // with m_charEncoding.
        vBuffer.addElement (new Character((char)intRead));
        iCount++;
        if (iCount >= 4)
        {
          // The header block ends at CRLF CRLF. A block ending in CR LF LF is also accepted.
          done = ( ( (Character) vBuffer.elementAt(iCount - 4)).equals(CR)
          && ( (Character) vBuffer.elementAt(iCount - 3)).equals(LF)
          && ( (Character) vBuffer.elementAt(iCount - 2)).equals(CR)
          && ( (Character) vBuffer.elementAt(iCount - 1)).equals(LF));
          if ( !done )
          {
            done = ( ( (Character) vBuffer.elementAt(iCount - 3)).equals(CR)
            && ( (Character) vBuffer.elementAt(iCount - 2)).equals(LF)
            && ( (Character) vBuffer.elementAt(iCount - 1)).equals(LF));
          }
          
        }
      }
      char[] aBuffer = new char[iCount];
      for (int n = iCount - 1; n >= 0; n--)
      {
        aBuffer[n] = ( (Character) vBuffer.elementAt(n)).charValue();
      }

      // Tokenize the bytes into String cells
      StringTokenizer st = new StringTokenizer(new String(aBuffer),"\r\n");
      // Both \r and \n are delimiters and empty tokens are dropped, so the blank line that ends
      // the block produces no entry. sLines[0] is the status line and each later entry is one header
      // line.
      int iLineCount = st.countTokens(); 
      String sLines[] = new String[iLineCount];

      for (int n = iLineCount; n > 0; n--)
        sLines[iLineCount - n] = st.nextToken();
      
      return sLines;
    }
    catch (Exception e)
    {
      // Any failure while reading or splitting the headers, including end of stream, is reported
      // as errDeviceReading.
      throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);

    }
    
  }


  /**
  * analyzeHttpResponseHeaders This method tests the HTTP headers for content-length, transfer-encoding
  * and then it tests the headers for other exceptions
  */ 
  private void analyzeHttpResponseHeaders() throws HTTPException
  {
    // look for Content-Length header and Chunked-Transfer
	testResponseHeaderForContentLength();
	// Both flags can be set. readHttpResponseBody tests chunked first, so Transfer-Encoding:
	// chunked wins over Content-Length.
	testResponseHeaderForTransferEncoding();
    
    //look for Connection: Close
    testResponseHeaderForConnectionClose();
    
    // The length and encoding flags are set before the status is tested, so they are already set
    // when an HTTPException is thrown.
    try 
    {
      // look for HTTP Errors
      testResponseHeaderForError();
    }
    catch( HTTPException e)
    {
           
      HTTPException http = e;
      if(http instanceof HTTP301Exception )
      {
        DebugOutput.println("-----> Proxy: (" + m_devAddress + " )" + "analyzeHttpResponseHeaders, HTTP301Exception thrown, generating request to new location...",3);
        // This must run before reOpenConnection. generate301MovedRequest sets m_secureConnection
        // from the Location scheme, and the reopen uses that value.
        m_requestFromBrowser = generate301MovedRequest();
        http = new HTTP301Exception(e.getProxyErrorCode());
      }
      try
      {
        DebugOutput.println("-----> Proxy: (" + m_devAddress + " )" + "analyzeHttpResponseHeaders, HTTPException thrown, reopening connection...",3);
        // After any error status listed in testResponseHeaderForError the body has not been read.
        // Reopening discards it, so the retry in startProcessing starts on a fresh stream. If the
        // reopen fails, it is only logged and the HTTPException is still thrown.
        m_connectionStream.reOpenConnection(m_secureConnection);
        m_inputStream = new BufferedInputStream(m_connectionStream.getInputStream());
        m_outputStream = m_connectionStream.getOutputStream();
      }
      catch( java.io.IOException ioe )
      {
        DebugOutput.println("-----> Proxy: (" + m_devAddress + " )" + "analyzeHttpResponseHeaders, Cannot reopen, there is a real problem connecting to this device: " + ioe.getMessage(),1);
      }
      
      //Pass up the exception to the caller that can handle it.
      throw http;
    }
  }
  
  
  /**
  * testResponseHeaderForContentLength This method tests the HTTP headers for content-length header.
  * 
  */ 
  private boolean testResponseHeaderForContentLength()
  {
    
    // see if there is a CONTENT-LENGTH header
    String contentLengthStrV = m_responseFromDevice.getHeaderValue("CONTENT-LENGTH");
	if(contentLengthStrV != null)
    {
      // A non-numeric value throws NumberFormatException. That is not an HTTPException, so it
      // reaches the general catch in startProcessing as res_err_no_connection.
      Integer contentLengthV = new Integer( contentLengthStrV );
	  m_iContentLength = contentLengthV;
      setHeaderFlags( ACTION_CONTENT_LENGTH );
      return true;
    }
	else
	{
		return false; 
    }
  }
  
  /**
  * testResponseHeaderForTransferEncoding This method tests the HTTP headers for transfer-encoding header.
  * 
  */ 
  private boolean testResponseHeaderForTransferEncoding()
  {      
    String rowTransferEncoding = "TRANSFER-ENCODING";
    // upper-cased with a dotted capital I under the Turkish locale
    String turkishTransferEncoding = "TRANSFER-ENCOD\u0130NG";
    String transferEncoding;
    // The lookup key must match header names that were upper-cased under the default locale. Under
    // tr_TR, "i" upper-cases to U+0130.
    if ((Locale.getDefault().getLanguage().equals("tr"))
            && (Locale.getDefault().getCountry().equals("TR")))
        transferEncoding = turkishTransferEncoding;
    else
        transferEncoding = rowTransferEncoding;

    // check for a chunked HTML output.  If chunked, set the Put Chunked bol
    String transferEncodingStrV = "";
    
    transferEncodingStrV = m_responseFromDevice.getHeaderValue( transferEncoding );
    if( transferEncodingStrV != null && transferEncodingStrV.toUpperCase().equals("CHUNKED") )
    {
      setHeaderFlags( ACTION_CHUNKED );
      return true;
    }
    // handle a transfer encoding header whose first letter is mangled
    transferEncodingStrV = m_responseFromDevice.getHeaderValue( "-RANSFER-ENCODING" );
    if( transferEncodingStrV != null && transferEncodingStrV.toUpperCase().equals("CHUNKED") )
    {
      setHeaderFlags( ACTION_CHUNKED );
      return true;
    }
    return false;
  }
  
  /**
  * testResponseHeaderForConnectionClose This method tests the HTTP headers for CONNECTION: CLOSE header.
  * 
  */ 
  private boolean testResponseHeaderForConnectionClose()
  {      
    // Check to See if we have CONNECTION: CLOSE
    String connection = m_responseFromDevice.getHeaderValue( "CONNECTION" );
    if( connection != null && connection.toUpperCase().equals("CLOSE") )
    {
      // Turn on the CLOSE connection header.
      setHeaderFlags( ACTION_CLOSE_CONNECTION );
      return true;
    }
    return false;
  }

  
  /**
  * generate301MovedRequest This method generates a new HTTP request for retrieving information if
  * a 301 moved permanently code was returned by the device.
  * @return a string which contains a new HTTP request.
  */ 
  protected String generate301MovedRequest()
  {
    
    String locationURI = m_responseFromDevice.getHeaderValue( "LOCATION" );
    
    // Examine what type of URI it is.  If http or https then we need to change the connection info.
    m_secureConnection = isLocationHeaderSecure( locationURI );
    
    String resourceURI = getResourceURI( locationURI );
    
    return replaceRequestURI(resourceURI);
  }
  
  /**
  * isLocationHeaderSecure This method determines if it is a secure connection
  * @param locationURI the location URI to examine
  * @return a boolean true for secure, false for unsecure.
  */ 
  private boolean isLocationHeaderSecure(String locationURI)
  {
    return ( locationURI.startsWith("https") );
  }
  
  
  /**
  * getResourceURI This method translates the location URI to a valid URI string.
  * @param locationURI the location URI
  * @return a string containing the location URL, translated to a valid URI.
  */ 
  private String getResourceURI(String locationURI)
  {
    String resource = locationURI;
    if (locationURI.startsWith("http"))
    {
      StringTokenizer pathTokens = new StringTokenizer(locationURI, "/");
      pathTokens.nextToken(); // ignore http(s):
      pathTokens.nextToken(); // ignore host name:port
      StringBuffer restOfPath = new StringBuffer("");
      while ( pathTokens.hasMoreTokens() )
      {
        restOfPath.append("/").append( pathTokens.nextToken() );
      }
      resource = restOfPath.toString();
    }
    return resource;
  }
  
  /**
  * replaceRequestURI This method takes the HTTP request URI and replaces the last part of the URI
  * with a new URI.
  * @param requestURI The request URI that we have and need to change.
  * @return a string for the new HTTP request.
  */ 
  private String replaceRequestURI(String requestURI)
  {
    // The request must contain a CRLF. Without one, lineIndex is -1 and substring throws.
    int lineIndex = m_requestFromBrowser.indexOf("\r\n");
    String firstLine = m_requestFromBrowser.substring(0, lineIndex);
    String allButFirstLine = m_requestFromBrowser.substring(lineIndex);
    
    StringTokenizer stRequest = new StringTokenizer(firstLine, " ");
    
    String method = stRequest.nextToken();
    stRequest.nextToken();
    String version = stRequest.nextToken();
    
    if( !(requestURI.startsWith("/")) )
    {
      requestURI = "/".concat( requestURI );   
    }
    // "GET /old HTTP/1.0\r\n..." with "/new" becomes "GET /new HTTP/1.0\r\n..." with all headers
    // kept. The version is rewritten to HTTP/1.1 again when the request is sent.
    String fullRequest = new StringBuffer().append(method).append(" ").append(requestURI).append(" ").append(version).append(allButFirstLine).toString();
    return fullRequest;
  }
  
  /**
  * testResponseHeaderForError This method tests the response code of the device's response
  * and throws a HTTPException containing the error to report.
  */ 
  private void testResponseHeaderForError() throws HTTPException
  {
    String header = m_responseFromDevice.getResponseCode();
    
    // Only the codes listed below throw. Any other non-200 status falls through, and its body is
    // read like a 200 response.
    if ( !header.equals( "200") )
    {
      // This will throw the appropriate error depending on what type of error the header directed
      if ( header.equals("301") )
      {
        throw new HTTP301Exception( ErrorCodesFromProxy.errHttp301 );
      }
      else if ( header.equals("400") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp400 );
      }
      else if ( header.equals("401") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp401 );
      }
      else if ( header.equals("403") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp403 );
      }
      else if ( header.equals("404") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp404 );
      }
      else if ( header.equals("406") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp406 );
      }
      else if ( header.equals("407") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp407 );
      }
      else if ( header.equals("408") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp408 );
      }
      else if ( header.equals("410") )
      {
        throw new HTTPException( ErrorCodesFromProxy.errHttp410 );
      }
    }
  }
  
  /**
  * readHttpResponseBody This method determines which action to take to read the rest of the
  * devices response message.  It should be called after the headers have been initialized.
  * @return a Array of bytes which contain the contents of the device.
  */ 
  private byte[] readHttpResponseBody() throws IOProxyException
  {
    
    // if the Transfer-Encoding header is in the response, chunked data is on the way...
    // This header will be present for any request until the last chunk which is zero bytes.
    if( isActionChunked() )
    {
      // Both branches strip the chunk framing (bConversion true). Whether the browser gets chunked
      // output is decided in startProcessing.
      if( isHTTP1_0() )
      {
        
        try
        {
          return readChunkedResponseBody(true); 
        }
        catch (IOException ioe)
        {
          throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
        }
      }
      else // If we made a HTTP 1.1 request and received a InputStream.
      {
        try {
          return readChunkedResponseBody(true);
        } catch (IOException ioe) {
          throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
        }
      }
         
    } 
    // If no chunking is Specifiec, then we should have the number of bytes that we need to get.
    // The Content-Length will be provided to us.
    else if( isActionContentLength()) 
    {
      try
      {
        return( readResponseBytes(m_iContentLength) );
      }
      catch (IOException ioe)
      {
        throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
      }
    }
    // else we must have Connection: close Header set, and we will be able to read until -1 is seen.
    else 
    {
      byte[] buffer = null;
      ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
      
      int bytesRead = 0; 
      // With neither chunked nor Content-Length set, the body runs until the device closes the
      // stream (read returns -1).
      while (bytesRead != -1) {
        try
        {
          byte[] readBytes = new byte[1000];
          bytesRead = m_inputStream.read(readBytes);
          if (bytesRead >= 0) {
            dataBuffer.write(readBytes, 0, bytesRead);
          }
        }
        catch (IOException ioe) {
          throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
        }
      }
      try {
        buffer = dataBuffer.toByteArray();
      } catch (Exception e ) {
        throw new IOProxyException(e.getMessage());
      }
      return buffer;
    }
  }
  
  /**
  * readChunkedResponseBody This method reads a chunked HTTP response, which will
  * contain chunk size dilimiters passed between each chunk, and a total of zero bytes
  * to indicate the last chunk.
  * @param bConversion true to strip the chunk framing, false to keep it in the output
  * @return an array of bytes which contains the contents of the device.
  */ 
  private byte[] readChunkedResponseBody(boolean bConversion) throws IOProxyException
  {
    
    try
    {
      byte[] readBytes = null;
      StringBuffer dataBuffer = new StringBuffer();
      int iSize = -1;
      int count = 0;
      int byteCount = 0;
      
      String sNewLine = new String("\r\n");
      ByteBuffer responseBuffer = new ByteBuffer();
      
      // readResponseBytes reads exactly iSize bytes and leaves the chunk's trailing CRLF in the
      // stream, so the next readChunkSize call skips it.
      while((iSize = readChunkSize()) != 0)
      {
        try
        {
          count++;
          if( !bConversion )
          {
            // if count > 1, that means that we're on a subsequent loop
            if( count > 1 )
            {
              responseBuffer.appendBytes( sNewLine.getBytes().length, sNewLine.getBytes() );
            }
            responseBuffer.appendBytes( Integer.toHexString(iSize).getBytes().length, Integer.toHexString(iSize).getBytes() );
            responseBuffer.appendBytes( sNewLine.getBytes().length, sNewLine.getBytes() );
          }
          
          readBytes = readResponseBytes(iSize);
          byteCount = readBytes.length;
          
          responseBuffer.appendBytes( readBytes.length , readBytes );
        }
        catch(Exception e)
        {
          throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
        }
      }
      // With bConversion false the framing is rebuilt. Chunks of 26 and 5 bytes come out as
      // "1a\r\n<26 bytes>\r\n5\r\n<5 bytes>\r\n0\r\n\r\n". Integer.toHexString gives lowercase
      // digits.
      if( !bConversion )
      {
        // There will be a extra sNewLine, a 0 for the ending, sNewLine, sNewLine
        responseBuffer.appendBytes( sNewLine.getBytes().length, sNewLine.getBytes() );
        responseBuffer.appendBytes( Integer.toHexString(0).getBytes().length, Integer.toHexString(0).getBytes());
        responseBuffer.appendBytes( sNewLine.getBytes().length, sNewLine.getBytes() );
        responseBuffer.appendBytes( sNewLine.getBytes().length, sNewLine.getBytes() );
      }
      
      return(responseBuffer.getByteArray());
    }
    catch (IOException ioe)
    {
      throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
    }
  }
  
  /**
  * readResponseBytes Reads exactly the given number of bytes from the device, growing the
  * buffer only as data arrives.
  * @param length the number of bytes announced by the device
  * @return the bytes read
  */
  private byte[] readResponseBytes(int length) throws IOException
  {
    if (length < 0)
    {
      throw new IOException("Invalid length: " + length);
    }
    // The initial capacity is capped at 8192 so a large announced length does not preallocate a
    // buffer before any data arrives. A length of 0 returns an empty array.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
    byte[] chunk = new byte[8192];
    int remaining = length;
    while (remaining > 0)
    {
      // read may return fewer bytes than asked for, so the loop runs until exactly length bytes
      // are in. End of stream before that is an IOException.
      int n = m_inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n == -1)
      {
        throw new IOException("Unexpected end of stream");
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
  
  /**
  * readChunkSize This method gets the size of the next chunk, it reads the bytes until
  * CR then LF, then converts the byte data to an int (which is encoded in hex).
  * @return the size of the next chunk, 0 for the last chunk.
  */ 
  private int readChunkSize() throws IOProxyException
  {
    Vector vBuffer = new Vector(100);
    int intRead = 0;
    int iCount = 0;
    boolean done = false;
    Character CR = new Character('\r');
    Character LF = new Character('\n');
    int oldc = 0;
    
    while (!done)
    {
      try
      {
        intRead = m_inputStream.read();
      }
      catch (IOException ioe)
      {
        throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
      }
      
      if (intRead == -1)
        throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
      
      vBuffer.addElement (new Character((char)intRead));
      iCount++;
      
      // Every chunk's data is followed by a CRLF, which shows up here in front of the hex size.
      // Skipping more than that one CRLF would lose part of the size, and the wrong number
      // of bytes would be read.
      if (iCount >= 2)
      {
        // On the first chunk no CRLF comes before the size, so "1a\r\n" ends the loop after four
        // bytes. On later chunks the stream holds "\r\n1a\r\n". The first two bytes are dropped
        // and the same four remain.
        done = ( ( (Character) vBuffer.elementAt(iCount - 2)).equals(CR)
        && ( (Character) vBuffer.elementAt(iCount - 1)).equals(LF) );
        // This is very important, it's the skipping of the \r\n that ends the previous chunk
        if( done && iCount == 2 )
        {
          done = false;
          iCount = 0;
          vBuffer = new Vector(10);  
        }
      }
    }
    char[] aBuffer = new char[iCount];
    for (int n = iCount - 1; n >= 0; n--)
    {
      aBuffer[n] = ( (Character) vBuffer.elementAt(n)).charValue();
    }
    
    int iSize;
    StringBuffer sBytes = new StringBuffer(10);
    sBytes.append( aBuffer ); 

    // Delete the \r\n off the end of the hexadecimal int.
    sBytes.delete(sBytes.toString().indexOf("\r\n"),sBytes.length());

    // The size line is hex. For example "1a" gives 26, and "0" ends the loop in
    // readChunkedResponseBody. A size line with anything besides hex digits and surrounding spaces
    // makes parseInt throw NumberFormatException.
    iSize = Integer.parseInt( sBytes.toString().trim(), 16 );
    
    // see if this is the last chunk
    if( iSize == 0)
    {
      try
      {
        int c = 0;
        // A zero size marks the last chunk. These two reads consume the CRLF that ends the chunked
        // body, so the stream is left at the end of the response.
        c = m_inputStream.read();
        c = m_inputStream.read();
      }
      catch (IOException ioe)
      {
        throw new IOProxyException(ErrorCodesFromProxy.errDeviceReading);
      }
    } 
    
    return iSize;
  }
  
  
  /**
  * setHeaderFlags This method sets the new bits into the int for the next bits to analyze
  * 
  */ 
  private void setHeaderFlags(int flag)
  {
    // Bits are never cleared here. initProxy and receiveHttpResponseFromDevice reset m_iHeaderFlags.
    m_iHeaderFlags |= flag;
  }

  /**
   * isActionChunked This method is used for tesing when ACTION_CHUNKED was set
   * by setHeaderFlags
   * 
   * 
   */
  protected boolean isActionChunked() {
    return (m_iHeaderFlags & ACTION_CHUNKED) == ACTION_CHUNKED;
  }

  /**
   * isActionContentLength This method is used for tesing when
   * ACTION_CONTENT_LENGTH was set by setHeaderFlags
   * 
   * 
   */
  protected boolean isActionContentLength() {
    return (m_iHeaderFlags & ACTION_CONTENT_LENGTH) == ACTION_CONTENT_LENGTH;
  }  
}
