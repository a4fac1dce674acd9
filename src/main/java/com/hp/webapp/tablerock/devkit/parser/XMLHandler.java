package com.hp.webapp.tablerock.devkit.parser;

/**
 * Receives the events of an XML parse. This plain handler accepts every tag and hands values and
 * attributes on to m_currentHandler, the child handler of the section being read, when there is
 * one. Handlers for particular documents extend it.
 */
public class XMLHandler
{
    /** the child handler for the section being read, or null */
    protected XMLHandler m_currentHandler = null;

    public void onDocumentStart(String documentName)
    {
    }

    public void onDocumentEnd()
    {
    }

    /**
     * @return true to go on parsing, false to stop the parse
     */
    public boolean onBeginTag(String tagName)
    {
        return true;
    }

    /**
     * @return true to go on parsing, false to stop the parse
     */
    public boolean onEndTag(String tagName)
    {
        return true;
    }

    public boolean onAttribute(String attrName, String value)
    {
        if (m_currentHandler != null)
            return m_currentHandler.onAttribute(attrName, value);
        return true;
    }

    public void onValue(String value) throws UnexpectedXMLValueException
    {
        if (m_currentHandler != null)
            m_currentHandler.onValue(value);
    }

    public Object getValue()
    {
        return null;
    }

    /**
     * Hands a begin tag to the child handler.
     * @return the child's answer, false when there is no child
     */
    protected boolean childBeginTag(String tagName)
    {
        if (m_currentHandler == null)
            return false;
        return m_currentHandler.onBeginTag(tagName);
    }

    /**
     * Hands an end tag to the child handler.
     * @return the child's answer, false when there is no child
     */
    protected boolean childEndTag(String tagName)
    {
        if (m_currentHandler == null)
            return false;
        return m_currentHandler.onEndTag(tagName);
    }
}
