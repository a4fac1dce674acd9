/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.hp.webapp.tablerock.devkit;

public class MapAttributeException extends Exception
{
    public MapAttributeException(String msg)
    {
        super(msg);
    }
}
