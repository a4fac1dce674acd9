package com.hp.webapp.tablerock.devkit;

import java.util.EventObject;

/**
 * The change of one element: its name, the value before and the value after.
 */
public class ElementChangeEvent extends EventObject
{
    protected String m_elemName;
    protected Object m_oldValue;
    protected Object m_newValue;

    public ElementChangeEvent(Object source, String elemName, Object oldValue, Object newValue)
    {
        super(source);
        m_elemName = elemName;
        m_oldValue = oldValue;
        m_newValue = newValue;
    }

    public String getElemName()
    {
        return m_elemName;
    }

    public Object getOldValue()
    {
        return m_oldValue;
    }

    public Object getNewValue()
    {
        return m_newValue;
    }
}
