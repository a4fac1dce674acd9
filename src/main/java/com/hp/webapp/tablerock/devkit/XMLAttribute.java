package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.parser.AttributeHandler;
import com.hp.webapp.tablerock.devkit.parser.XMLParser;
import com.hp.webapp.tablerock.devkit.parser.XMLStreamParser;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Attribute whose elements are read from an XML document. Nested tags give dotted names, as
 * AttributeHandler builds them. A document that cannot be parsed is logged, its error is kept in
 * getLastError() and the attribute stays empty.
 */
public class XMLAttribute extends Attribute
{
    /**
     * @param filename the XML file; a relative name is taken from the HomePath folder
     */
    public XMLAttribute(String filename)
    {
        super();
        try {
            new XMLParser().parseDocument(new AttributeHandler(m_Tree), filename);
        }
        catch (Exception ex) {
            parseFailed(filename, ex);
        }
    }

    public XMLAttribute(InputStream stream)
    {
        super();
        try {
            new XMLStreamParser().parseDocument(new AttributeHandler(m_Tree), stream);
        }
        catch (Exception ex) {
            parseFailed("stream", ex);
        }
    }

    public XMLAttribute(XMLAttribute that)
    {
        super(that);
        m_lastError = that.m_lastError;
    }

    private void parseFailed(String source, Exception ex)
    {
        m_Tree.clear();
        setLastError("XMLAttribute: " + source + ": " + ex.toString());
        DebugOutput.println("--> " + getLastError(), 1);
        LogFile.msg(getLastError());
    }

    public Attribute duplicate()
    {
        return new XMLAttribute(this);
    }

    public String toString()
    {
        StringBuffer strBuf = new StringBuffer("com.hp.webapp.tablerock.devkit.XMLAttribute:\r\n");
        Iterator iter = m_Tree.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            strBuf.append("  - ").append(key).append(" = '").append(m_Tree.get(key)).append("'\r\n");
        }
        return strBuf.toString();
    }
}
