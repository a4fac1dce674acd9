/*
 * Thrown by DependencyHandler when a dependency version is not a number.
 */
package com.hp.webapp.tablerock.devkit.parser;

public class UnexpectedXMLValueException extends Exception
{
    public UnexpectedXMLValueException(String msg)
    {
        super(msg);
    }
}
