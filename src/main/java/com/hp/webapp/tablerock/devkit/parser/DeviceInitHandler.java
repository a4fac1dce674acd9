package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.DebugOutput;

import java.util.Map;

/**
 * Reads the &lt;Init&gt; section of a device definition. Each value element,
 * &lt;Name dataType=".."&gt;text&lt;/Name&gt;, goes into the map under its tag name. A
 * &lt;DependencyList&gt; is checked against the manifest's components, and an unmet dependency
 * stops the parse. Every other tag of the file is accepted and left alone.
 */
public class DeviceInitHandler extends XMLHandler implements IParserConstants
{
    protected Map m_manifest;
    protected Map m_map;
    protected String m_model;
    protected Map m_substitutions;
    /** the tag whose children are read */
    protected String m_sectionTag = InitTag;
    protected boolean m_inSection = false;
    /** the value element being read */
    protected String m_valueName = null;

    public DeviceInitHandler(Map manifest, Map map, String model, Map substitutions)
    {
        m_manifest = manifest;
        m_map = map;
        m_model = model;
        m_substitutions = substitutions;
    }

    public boolean onBeginTag(String tagName)
    {
        if (m_currentHandler != null)
            return childBeginTag(tagName);

        if (!m_inSection)
            m_inSection = tagName.equals(m_sectionTag);
        else if (tagName.equals(DependencyListTag))
            m_currentHandler = new DependencyListHandler(m_manifest);
        else {
            m_currentHandler = new ValueHandler(StringType, m_substitutions);
            m_valueName = tagName;
        }
        return true;
    }

    public boolean onEndTag(String tagName)
    {
        if (m_currentHandler instanceof DependencyListHandler) {
            if (!tagName.equals(DependencyListTag)) {
                if (childEndTag(tagName))
                    return true;
                DebugOutput.println("> DeviceInitHandler: (" + m_model + ") a dependency is not met", 1);
                return false;
            }
            m_currentHandler = null;
        }
        else if (m_currentHandler != null) {
            if (!tagName.equals(m_valueName))
                return childEndTag(tagName);
            Object value = m_currentHandler.getValue();
            if (value != null)
                m_map.put(m_valueName, value);
            m_currentHandler = null;
        }
        else if (tagName.equals(m_sectionTag))
            m_inSection = false;
        return true;
    }
}
