/*
 * Names each outcome a proxy request can have as a resource code string, held in shared constants
 * that callers compare by identity. toString gives the code, which HTTPException and
 * IOProxyException use as their message.
 */
package com.hp.webapp.tablerock.devkit.proxy;

/**
 * The outcome of a proxy request, as a resource code such as "res_err_no_connection". The codes
 * below are single objects, so callers compare them with ==.
 */
public class ErrorCodesFromProxy
{
    /**
     * Each constant is built once when the class loads, so a code handed around the proxy is one
     * of these objects and == finds it.
     */
    public static final ErrorCodesFromProxy errOK = new ErrorCodesFromProxy("res_ok");
    public static final ErrorCodesFromProxy errConnection = new ErrorCodesFromProxy("res_err_no_connection");
    public static final ErrorCodesFromProxy errConnectionTimeout = new ErrorCodesFromProxy("res_err_connection_timeout");
    public static final ErrorCodesFromProxy errDeviceReading = new ErrorCodesFromProxy("res_err_dev_read");
    public static final ErrorCodesFromProxy errDeviceWriting = new ErrorCodesFromProxy("res_err_dev_write");
    public static final ErrorCodesFromProxy errNoLibrary = new ErrorCodesFromProxy("res_err_no_library");
    public static final ErrorCodesFromProxy errInvalidDevice = new ErrorCodesFromProxy("res_err_invalid_device");
    public static final ErrorCodesFromProxy errHttp301 = new ErrorCodesFromProxy("res_err_http_301");
    public static final ErrorCodesFromProxy errHttp400 = new ErrorCodesFromProxy("res_err_http_400");
    public static final ErrorCodesFromProxy errHttp401 = new ErrorCodesFromProxy("res_err_http_401");
    public static final ErrorCodesFromProxy errHttp403 = new ErrorCodesFromProxy("res_err_http_403");
    public static final ErrorCodesFromProxy errHttp404 = new ErrorCodesFromProxy("res_err_http_404");
    public static final ErrorCodesFromProxy errHttp406 = new ErrorCodesFromProxy("res_err_http_406");
    public static final ErrorCodesFromProxy errHttp407 = new ErrorCodesFromProxy("res_err_http_407");
    public static final ErrorCodesFromProxy errHttp408 = new ErrorCodesFromProxy("res_err_http_408");
    public static final ErrorCodesFromProxy errHttp410 = new ErrorCodesFromProxy("res_err_http_410");

    private String m_code;

    /**
     * The constructor is public, so an instance made with it holds the same string as a constant
     * yet is never == to that constant.
     */
    public ErrorCodesFromProxy(String code)
    {
        m_code = code;
    }

    /**
     * Returns the code unchanged, for example "res_err_http_404" for errHttp404; IOProxyException
     * passes its code through String.valueOf, so a null code gives the message "null".
     */
    public String toString()
    {
        return m_code;
    }
}
