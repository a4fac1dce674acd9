/*
 * One catch of PrinterObjectAttributeException also takes this printer-off case.
 */
package com.hp.webapp.tablerock.devkit.pml;

public class PrinterOffException extends PrinterObjectAttributeException
{
    public PrinterOffException(String msg)
    {
        super(msg);
    }
}
