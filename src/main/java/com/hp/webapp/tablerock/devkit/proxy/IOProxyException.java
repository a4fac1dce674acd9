package com.hp.webapp.tablerock.devkit.proxy;

import java.io.IOException;

/**
 * An I/O failure talking to a device, with the proxy's error code when it has one.
 */
public class IOProxyException extends IOException
{
    private ErrorCodesFromProxy m_errorCode = null;

    public IOProxyException(ErrorCodesFromProxy errorCode)
    {
        super(String.valueOf(errorCode));
        m_errorCode = errorCode;
    }

    public IOProxyException(String msg)
    {
        super(msg);
    }

    /**
     * @return the error code, or null when the exception carries none
     */
    public ErrorCodesFromProxy getProxyErrorCode()
    {
        return m_errorCode;
    }
}
