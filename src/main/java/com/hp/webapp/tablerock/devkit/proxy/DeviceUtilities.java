package com.hp.webapp.tablerock.devkit.proxy;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.Device;
import com.hp.webapp.tablerock.devkit.HttpRequest;
import com.hp.webapp.tablerock.devkit.IDevKitConstants;

/**********************************************************************
 * DeviceUtilities is a collection of useful static methods for 
 * working with Devices
 **********************************************************************/
public class DeviceUtilities implements IDevKitConstants {

    /**
     * Builds the request used to check whether the content required
     * by the item passed to it can be reached.
     * @return the request parameters, or null for an unknown content type
     */
    public static java.util.HashMap
    canAccess(java.util.Map container) {
        // Both public overloads reduce to the content type, so a Map and a Device holding the same
        // "MapEmbeddedAttribute" value get the same request.
        return canAccess(contentDeliveryType(container));
    } //----- end canAccess

    public static java.util.HashMap
    canAccess(Device dev) {
        return canAccess(contentDeliveryType(dev));
    } //----- end canAccess

    /**
     * To maintain encapsulation overloads of canAccess are supported
     * for both Devices or Containers.
     */
    private static java.util.HashMap
    canAccess(int contentType) {
        boolean result = false;
        java.util.HashMap requestParams = new java.util.HashMap();

        // The codes are those from contentDeliveryType: 0 is proxy, 1 is dynamic XML, 2 is PML or
        // SNMP. Each known type uses HEAD, so only reachability is probed and no body is fetched.
        switch(contentType) {
            case PROXY_SERVES_WEB_PAGES: {
                requestParams.put("method", "HEAD");
                requestParams.put("request", "/hp/device/this.LCDispatcher");
                break;
            }
            case XML_SYNTHESIS: {
                requestParams.put("method", "HEAD");
                requestParams.put("request", "/hp/device/static.xml");
                break;
            }
            case PML_SYNTHESIS: {
                requestParams.put("method", "HEAD");
                requestParams.put("request", "Not sure what to use here");
                break;
            }
            // The code -1 and any other value give null. Callers must check for null before
            // reading "method" or "request".
            default:
                requestParams = null;
                break;
        }

        return requestParams;
    } //----------- end canAccess

    /**
     * Returns the type of content this Device needs to serve up
     * to this conduit via the HTTP proxy:
     *	   0 for a proxy application, 1 for dynamic XML,
     *	   2 for PML or SNMP, -1 otherwise
     *
     * @return the content type
     */
    public static int
    contentDeliveryType(Device dev) {
        // A missing attribute is not an error: it yields -1. A null dev throws
        // NullPointerException here.
        return contentDeliveryType(dev.getElement("MapEmbeddedAttribute"));
    } //----- end contentDeliveryType

    public static int
    contentDeliveryType(java.util.Map container) {
        return contentDeliveryType(container.get("MapEmbeddedAttribute"));
    } //----- end contentDeliveryType

    /**
     * To maintain encapsulation overloads of contentDeliveryType are 
     * supported for both Devices or Containers.
     */
    private static int
    contentDeliveryType(Object contentClass) {
        int result = -1;

        if (contentClass == null) {
            DebugOutput.println("-----> DeviceUtilities: "+
				"contentDeliveryType(), contentClass is null", 1);
            return result;
        }

        // Matching is by substring of the fully qualified class name, so any class whose name
        // contains e.g. "ProxyAttribute" counts. Order matters: a name matching two patterns gets
        // the first code tested.
        String className = contentClass.getClass().getName();
        DebugOutput.println("-----> DeviceUtilities: DeviceUtilities.contentDeliveryType, " +
				"className is: " + className, 1);
        if (className.indexOf("ProxyAttribute") != -1) {
            result = PROXY_SERVES_WEB_PAGES;
        }
        else if (className.indexOf("DynXMLAttribute") != -1) {
            result = XML_SYNTHESIS;
        }
        else if (className.indexOf("PMLAttribute") != -1 ||
                className.indexOf("SNMPAttribute") != -1) {
            result = PML_SYNTHESIS;
        }

        return result;
    } //--- end contentDeliveryType

    /**
     * Does the device have an Embedded Web Server?
     * A HEAD request is sent over the stream; any HTTP answer, an error status too, counts.
     *
     * @return true if EWS is present
     */
    public static boolean
    hasEWS(Device dev, ConnectionStream stream) {
        boolean result = false;
        Proxy proxy = new Proxy();
        HttpRequest req = new HttpRequest(dev);
        req.setMethod("HEAD");

        try {
            proxy.openConnection(stream);
            proxy.sendHttpRequestToDevice(req.createRequest("/"));
            proxy.receiveHttpResponseFromDevice();
            result = true;
        } catch (HTTPException http) {
            result = true;
        } catch (IOProxyException ioe) {
            DebugOutput.println("-----> DeviceUtilities: ("+
				(String) dev.getElement("address") + " )" +
				"DeviceUtilities.hasEWS, no web server: " + ioe.getMessage(), 1);
        } finally {
            try {
                proxy.endProcessing();
            } catch (IOProxyException ioe) {
            }
        }

        return result;
    }

    /**
     * Retrieve the EXBox notation from a device description:
     * true when the device's Connection element is NetworkEX.
     */
    public static boolean
    isExBox(Device theDevice) {

        boolean bReturn = false;
        // Connection must be present and a String. A missing element throws NullPointerException
        // at equals, and a non-String one throws ClassCastException.
        String connectionType = (String) theDevice.getElement("Connection");

        if ( connectionType.equals("NetworkEX")) {
            DebugOutput.println("-----> DeviceUtilities: ("+
				(String) theDevice.getElement("address") + " )" +
				 "DeviceUtilities.isExBox, connectionType is EXBOX", 1);
            bReturn = true;
        }

        return (bReturn);
    }

}
