package com.hp.webapp.tablerock.devkit.proxy;

/**
 * The device answered "301 Moved Permanently".
 */
public class HTTP301Exception extends HTTPException
{
    public HTTP301Exception(ErrorCodesFromProxy errorCode)
    {
        super(errorCode);
    }
}
