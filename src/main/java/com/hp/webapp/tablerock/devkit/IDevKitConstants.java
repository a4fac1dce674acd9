/*
 * Shared string keys, separators and numeric type codes used across the package; HttpRequest takes
 * them in by implementing this interface. Other code stores and looks up the values themselves, so
 * changing a value's text changes what gets matched.
 */
package com.hp.webapp.tablerock.devkit;

public interface IDevKitConstants
{
  public static final String TheManager = "theManager";
  public static final String DeviceAddress = "Address";
  public static final String DeviceModel = "Model";
  public static final String DevicePort = "Port";
  public static final String DeviceBaseURL = "BaseURL";
  public static final String DeviceConnection = "Connection";
  public static final String DeviceHttpStreams = "HttpStreams";
  public static final String DeviceThis = "ThisDevice";
  public static final String ClientThis = "ThisClient";
  public static final String MapEmbeddedAttribute = "MapEmbeddedAttribute";

  public static final String SynthPageName = "synthPageName";
  public static final String ClientName = "ClientName";
  public static final String PrototypeUI = "prototypeUI";
  public static final String DeviceThreaded = "DeviceThreaded";
  /**
   * Each internal attribute key below starts with this ":::" prefix, so a key can be recognized as
   * internal by testing for it.
   */
  public static final String Attribute_InternalPrefix = ":::";
  public static final String Attribute_PollingState = ":::PollingState";
  public static final String Attribute_StartPolling = ":::StartPolling";
  public static final String Attribute_StopPolling = ":::StopPolling";
  public static final String Attribute_PollRate = ":::PollRate";
  public static final String Attribute_PollRequest = ":::PollRequest";
  public static final String Attribute_PollMap = ":::PollMap";
  public static final String Attribute_PollChangeElement = ":::PollChangeElement";
  public static final String Attribute_Context = ":::Context";
  public static final String Attribute_ContextVersion = ":::ContextVersion";
  public static final String Attribute_SNMPVersionUsage = ":::SNMPVersionUsage";
  public static final String Attribute_ClientHandle = ":::ClientHandle";
  /**
   * Separator strings for assembling requests, query strings, lists and dotted names.
   */
  public static final String CRLF = "\r\n";
  public static final String AMPERSAND = "&";
  public static final String EQUALS = "=";
  public static final String QUESTION = "?";
  public static final String FORSLASH = "/";
  public static final String COMMA = ",";
  public static final String SPACE = " ";
  public static final String COLON = ":";
  public static final String PERIOD = ".";
  public static final String AllAlerts = "allAlerts";

  public static final String Notifications = "Notifications";
  public static final String defaultSymbolSet = "ROMAN8";
  /**
   * OIDTESTSNMP and SNMP_DEVICEID_OID hold the same dotted string.
   */
  public static final String OIDTESTSNMP = "1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2.0";
  public static final String SNMP_DEVICEID_OID = "1.3.6.1.4.1.11.2.3.9.4.2.1.1.3.2.0";
  public static final String SNMPOIDALERTCODE = "1.3.6.1.2.1.43.18.1.1.7";
  public static final String SNMPConfigFile = "configXML";
  /**
   * Value kinds mapped to numeric codes. Several names share one code: INTEGER, COUNTER, GAUGE and
   * TIMETICKS are all 2, and DISPLAYSTRING, PHYSADDRESS and IPADDRESS are all 4, so a code alone
   * cannot tell them apart.
   */
  public static final int OBJECT_IDENTIFIER = 0;
  public static final int ENUMERATION = 1;
  public static final int INTEGER = 2;
  public static final int COUNTER = 2;
  public static final int GAUGE = 2;
  public static final int TIMETICKS = 2;
  public static final int OCTET_REAL = 3;
  public static final int DISPLAYSTRING = 4;
  public static final int PHYSADDRESS = 4;
  public static final int IPADDRESS = 4;
  public static final int OCTET = 5;
  public static final int OCTET_COLLECTION = 8;
  public static final int OCTET_BYTEARRAY = 9;
  public static final int OCTET_STRING = 10;
  public static final String Attribute_Alerts = ":::Alerts";
  /**
   * Unlike the full dotted strings above, these two are partial fragments, and only the first has
   * a leading dot.
   */
  public static final String PML_DEVICEID_OID = ".1.1.3.2";
  public static final String PMLOIDALERTCODE = "2.18.1.1.7";
  /**
   * These *_TYPE codes use the same numbers as the codes above; for example, STRING_TYPE and
   * DISPLAYSTRING are both 4, and BINARY_STRING_TYPE and OCTET_STRING are both 10.
   */
  public static final int OBJECT_IDENTIFIER_TYPE = 0;
  public static final int ENUMERATION_TYPE = 1;
  public static final int SIGNED_INTEGER_TYPE = 2;
  public static final int REAL_TYPE = 3;
  public static final int STRING_TYPE = 4;
  public static final int BINARY_TYPE = 5;
  public static final int COLLECTION_TYPE = 8;
  public static final int BINARY_BYTEARRAY_TYPE = 9;
  public static final int BINARY_STRING_TYPE = 10;
  public static final String EnumerationPMKey = "enumDataPersistenceMgrKey";
  public static final String DeviceManager = "DeviceManager";
  public static final String DocumentPath = "DocumentPath";
  public static final String DefinitionFile = "DefinitionFile";
  public static final String Substitutions = "Substitutions";
  public static final String Manifest = "manifest";
  public static final String ContentSupport = "contentSupport";
  public static final String ConnectionRequest = "connectionRequest";
  public static final String RequestMethod = "requestMethod";
  public static final String TrySimulator = "trySimulator";
  public static final String kProxyAttribute = "ProxyAttribute";
  public static final String kDynXMLAttribute = "DynXMLAttribute";
  public static final String kPMLAttribute = "PMLAttribute";
  public static final String kSNMPAttribute = "SNMPAttribute";
  public static final String RefreshName = "refresh";
  /**
   * HomePage begins with a slash, while RelativeProxyPath has no leading slash and ends with one.
   */
  public static final String HomePage = "/hp/device/this.LCDispatcher";
  public static final String RelativeProxyPath = "servlet/proxy/proxy/";
  public static final String DeviceSelectionPage = "DeviceSelect.jsp";
  /**
   * Connection kinds appear twice, as the strings "Direct" and "Network" and as the ints DIRECT 0
   * and NETWORK 1, so comparisons must use whichever form was given.
   */
  public static final String DirectConnected = "Direct";
  public static final String Networked = "Network";
  public static final String IgnoreConnection = "ignore";
  public static final int DIRECT = 0;
  public static final int NETWORK = 1;
  /**
   * Page-producing modes, numbered 0 to 2.
   */
  public static final int PROXY_SERVES_WEB_PAGES = 0;
  public static final int XML_SYNTHESIS = 1;
  public static final int PML_SYNTHESIS = 2;
  public static final String HTML_CONTENT_TYPE = "text/html";
  public static final String MimetypesFile = "mimetypes.txt";
  public static final String DefaultsDir = "defaults";
  public static final String PropertiesFile = "GlobalStrings";
  public static final String Synthesizer = "synthesizer";
  public static final String PMLJNI = "PMLJNI";
}
