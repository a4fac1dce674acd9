package com.hp.webapp.tablerock.devkit.parser;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Reads a client's definition.xml: the root &lt;ClientDefinition&gt; holds value elements, which go
 * into the container under their tag names, and an optional &lt;DependencyList&gt;, checked as in a
 * device definition.
 */
public class ClientDefinitionHandler extends DeviceInitHandler
{
    public ClientDefinitionHandler(Map container, Map manifest, Map substitutions,
                                   ServletContext context)
    {
        super(manifest, container, (String)container.get("ClientName"), substitutions);
        m_sectionTag = ClientDefinitionTag;
    }
}
