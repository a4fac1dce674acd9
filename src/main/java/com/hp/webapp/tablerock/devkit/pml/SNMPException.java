package com.hp.webapp.tablerock.devkit.pml;

/**
 * One catch of PrinterObjectAttributeException also takes this SNMP failure.
 */
public class SNMPException extends PrinterObjectAttributeException
{
    public SNMPException(String msg)
    {
        super(msg);
    }
}
