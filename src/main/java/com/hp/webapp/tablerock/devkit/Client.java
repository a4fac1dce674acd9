/*
 * Builds a client's container of named objects by parsing an XML definition file. The container is
 * seeded first with "ThisClient" (the client itself) and "ClientName", and the parse handler gets
 * a copied substitution map that also carries ClientName. Lookups and name iteration read only
 * this container and call touch() on each access. Parse failures are logged, not thrown, so they
 * do not stop construction.
 */
package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.parser.ClientDefinitionHandler;
import com.hp.webapp.tablerock.devkit.parser.XMLParser;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

/**
* This class is an extension of DeviceEnumerator.  It reads the 
* definition.xml file into its container of objects.
*/

public class Client extends DeviceEnumerator implements IwebAppContainer, IDevKitConstants
{
    public Client(String client, String docPath, String defFile,
                  ServletContext context, Map substitutions)
    {
        super(client, docPath, context);
        
        
        // The caller's map is copied, so adding ClientName never changes it.
        Map subs = null;
        
        if(substitutions == null)
            subs = new HashMap();
        else
            subs = new HashMap(substitutions);
        
        subs.put("ClientName", client);
        
        m_container = new HashMap();
        m_container.put("ThisClient", this);
        m_container.put("ClientName", client);
        
        StringBuffer strBuf = new StringBuffer();
        File fullName    = null;
        File basepath = null;
        // A null docPath gives no base, so the file is taken from HomePath, and a null defFile
        // falls back to definition.xml.
        if (docPath == null)
            basepath = null;
        else
            basepath = new File(docPath);
        
        // Example: docPath "/web/docs" with a null defFile gives "/web/docs/definition.xml".
        if (defFile == null)
            fullName = new File(basepath, defaultDefFile);
        else
            fullName = new File(basepath, defFile);
        ParseContainer(fullName.toString(),subs, context);
    }
    
    public Object getElement(String elemName)
    {
        Object obj = m_container.get(elemName);
        touch();
        return obj;
    }
    
    public Iterator getNameIterator(String nameFilter)
    {
        touch();
        return new NameIterator(nameFilter, m_container.keySet());
    }
    
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("Client: ").append(super.toString()).append("\n");
        
        Iterator iter = m_container.keySet().iterator();
        
        // "ThisClient" is skipped because it refers to this object, and calling its toString here
        // would recurse without end.
        while(iter.hasNext()){ //loop through the container's items
            String itemName = (String) iter.next();
            if(!itemName.equals("ThisClient"))
                strBuf.append(itemName).append("=")
                    .append(m_container.get(itemName).toString()).append("\n");
        }
        return strBuf.toString();

    }
    
    protected void ParseContainer(String defFile, Map substitutions,
                                  ServletContext context)
    {
        // m_manifest comes from DeviceEnumerator, and the handler writes its entries straight into
        // m_container.
        ClientDefinitionHandler theHandler = new ClientDefinitionHandler(m_container, m_manifest, substitutions, context);
        XMLParser theParser = new XMLParser();

        try{       
            // Both a false return and an exception only log the parser's last error; the
            // exception's own text is not recorded.
            if(!theParser.parseDocument(theHandler, defFile))
                DebugOutput.println("--> Client, ParseContainer() failed: "
                                    + theParser.getLastError(),1);
        }
        catch (java.lang.Exception ex)
        {
            DebugOutput.println("--> Client, ParseContainer() Exception: "
                                + theParser.getLastError(),1);
            LogFile.msg("Client:ParseContainer Exception: "+theParser.getLastError());
        }
    }
    
    /**
     * Returns the inherited map itself, so callers see and share the same instance.
     */
    public Map returnClientDevs()
    {
        return m_clientDevices;
    }
    
    public void putInContainer(String key, Object theObject)
    {
        m_container.put(key,theObject);
    }
    
    public final String defaultDefFile = "definition.xml";
    protected HashMap m_container;
}
