package com.hp.webapp.tablerock.devkit.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for parsing a list of component dependencies,
 * checked against the versions in the manifest.
 */
public class DependencyListHandler extends XMLHandler implements IParserConstants
{
    protected Map    m_manifest;

    protected String m_currentTag;
    protected float m_currentVersion;
    
    /**
     * Constructor for the class; a null manifest is replaced
     * by an empty one.
     */
    public DependencyListHandler(Map manifest)
    {
        super();
        
        // With an empty manifest, no dependency can be satisfied.
        if (manifest != null)
        {
            m_manifest = manifest;
        }
        else
        {
            m_manifest = new HashMap();
        }
    
        m_currentTag = null;
        // Field initializers run before the constructor body, so this is -1 here.
        m_currentVersion = m_emptyVersion;
    }

    /**
     * when a Dependency begin tag is encountered, a
     * dependency handler is created for it
     *
     * @param tagName String tag name
     * @return continueParsing set to TRUE to continue parsing,
     *         set to FALSE to stop parsing and return
     */
    public boolean onBeginTag( String tagName )
    {
        // A Dependency tag is handled here only when childBeginTag returns false. The begin tag is
        // matched ignoring case; the end tag is matched exactly.
        boolean bReturn = childBeginTag(tagName);
        
        if (!bReturn)
        {
            if ( tagName.equalsIgnoreCase ( "Dependency" ) )
            {
                CreateDependencyHandler();
                bReturn = true;
            }
        }
        
        return bReturn;
    }
    
    /**
     * when a Dependency end tag is encountered, the version
     * in the manifest is compared with the required version
     *
     * @param tagName String tag name
     * @return continueParsing set to TRUE to continue parsing,
     *         set to FALSE to stop parsing and return
     */
    public boolean onEndTag( String tagName )
    {
        boolean bReturn = childEndTag(tagName);
        
        if (!bReturn)
        {
            if ( tagName.equals ( "Dependency" ) )
            {
                try 
                {
                    // Returns true only when the component is listed and its manifest version is
                    // at least the required one, e.g. manifest "2.0" against 1.5. An unlisted
                    // component, a lower version or a non-numeric manifest entry returns false,
                    // which stops parsing.
                    DependencyHandler theHandler = 
                                    (DependencyHandler) m_currentHandler;
                    String strComponent    = theHandler.getComponent();
                    String strVersion      = null;

                    if (strComponent != null && 
                        m_manifest.containsKey(strComponent))
                    {
                        strVersion = m_manifest.get(strComponent).toString();
                        Float theVersion = new Float(strVersion);
                        
                        if (theVersion >= theHandler.getVersion())
                            bReturn = true;
                    }
                }
                catch (ClassCastException cce)
                {
                System.err.println
                ("DepListHandler: Exception: casting theHandler" + cce.toString());
                }
                catch (NumberFormatException nfe)
                {
                System.err.println
                ("DepListHandler: Exception: manifest version not a float: " + nfe.toString());
                }
                // The handler is dropped after every Dependency, whatever the outcome.
                m_currentHandler = null;
            }
        }

        return bReturn;
    }

    protected void CreateDependencyHandler()
    {
        m_currentHandler = new DependencyHandler();
    }

    protected final float m_emptyVersion = -1;
}
