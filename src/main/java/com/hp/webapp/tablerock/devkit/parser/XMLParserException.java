/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.hp.webapp.tablerock.devkit.parser;

public class XMLParserException extends Exception
{
    public XMLParserException(String msg)
    {
        super(msg);
    }
}
