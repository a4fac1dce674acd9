/*
 * One catch of PrinterObjectAttributeException also takes this PML failure.
 */
package com.hp.webapp.tablerock.devkit.pml;

public class PMLException extends PrinterObjectAttributeException
{
    public PMLException(String msg)
    {
        super(msg);
    }
}
