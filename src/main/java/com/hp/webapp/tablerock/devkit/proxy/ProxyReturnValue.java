package com.hp.webapp.tablerock.devkit.proxy;

/**
 * What Proxy.startProcessing hands back: the device's content, the outcome code, whether the
 * content is to be sent on chunked, and the device's response headers.
 */
public class ProxyReturnValue
{
    private byte[] m_deviceContent = null;
    private ErrorCodesFromProxy m_errorCode = null;
    private boolean m_chunked = false;
    private HttpResponse m_proxyHttpResponse = null;

    public void setDeviceContent(byte[] content)
    {
        m_deviceContent = content;
    }

    public byte[] getDeviceContent()
    {
        return m_deviceContent;
    }

    public void setErrorCode(ErrorCodesFromProxy errorCode)
    {
        m_errorCode = errorCode;
    }

    public ErrorCodesFromProxy getErrorCode()
    {
        return m_errorCode;
    }

    public void setChunked(boolean chunked)
    {
        m_chunked = chunked;
    }

    public void setProxyHttpResponse(HttpResponse response)
    {
        m_proxyHttpResponse = response;
    }
}
