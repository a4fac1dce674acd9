/*
 * Common base of the PML, SNMP and printer-off exceptions, for one catch.
 */
package com.hp.webapp.tablerock.devkit.pml;

public class PrinterObjectAttributeException extends Exception
{
    public PrinterObjectAttributeException(String msg)
    {
        super(msg);
    }
}
