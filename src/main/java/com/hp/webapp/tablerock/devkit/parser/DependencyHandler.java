/*
 * Keeps one parsed component and version for its getters; a missing component attribute leaves
 * null.
 */
package com.hp.webapp.tablerock.devkit.parser;

/**
 * Reads one &lt;Dependency component="NAME"&gt;VERSION&lt;/Dependency&gt;. Its end tag is left to the
 * DependencyListHandler, which checks the dependency against the manifest.
 */
public class DependencyHandler extends XMLHandler implements IParserConstants
{
    protected String m_component = null;
    /**
     * Stays 0 until the element's text has been parsed.
     */
    protected float m_version = 0;

    public boolean onAttribute(String attrName, String value)
    {
        if (attrName.equals(ComponentAttr))
            m_component = value;
        return true;
    }

    public void onValue(String value) throws UnexpectedXMLValueException
    {
        try {
            // Versions are read as floats, so "1.10" becomes 1.1, the same as "1.1".
            m_version = Float.parseFloat(value);
        }
        catch (NumberFormatException ex) {
            throw new UnexpectedXMLValueException("Invalid dependency version: " + value);
        }
    }

    public boolean onEndTag(String tagName)
    {
        // Answers false only at its own end tag, so a caller going through childEndTag sees false
        // there and true for any other tag.
        return !tagName.equals(DependencyTag);
    }

    public String getComponent()
    {
        return m_component;
    }

    public float getVersion()
    {
        return m_version;
    }
}
