package com.hp.webapp.tablerock.devkit;

import java.util.Iterator;

/**
 * A container of named elements that the tags can read: devices, clients and attributes.
 */
public interface IwebAppContainer
{
    public Object getElement(String elemName);

    public Iterator getNameIterator(String nameFilter);
}
