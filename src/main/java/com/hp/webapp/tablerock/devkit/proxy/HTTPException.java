package com.hp.webapp.tablerock.devkit.proxy;

/**
 * An HTTP error status in a device's reply.
 */
public class HTTPException extends Exception
{
    private ErrorCodesFromProxy m_errorCode;

    public HTTPException(ErrorCodesFromProxy errorCode)
    {
        super(errorCode.toString());
        m_errorCode = errorCode;
    }

    public ErrorCodesFromProxy getProxyErrorCode()
    {
        return m_errorCode;
    }
}
