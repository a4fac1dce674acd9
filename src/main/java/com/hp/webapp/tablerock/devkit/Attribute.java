/*
 * Stores named values for a device in a sorted map, and routes every name that begins with ":::"
 * to internal hooks that by default return null or ignore the value. Reads and writes go through
 * getElement and setElement, which drop null or empty names before choosing a route.
 * setMultipleElements feeds each map entry through that same path. Change listeners live in a
 * separate handler object, and storing a value fires no change event, so callers that need one
 * must call fireElementChangeEvent.
 */
package com.hp.webapp.tablerock.devkit;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class Attribute implements IwebAppContainer, IDevKitConstants
{

    public    Attribute()
    {
        m_Tree       = new TreeMap();
        m_device     = null;
        m_lastError  = null;
            
        m_handler = new ElementChangeHandler();
    }
    
    /**
     * The copy clones the map, which for a TreeMap copies the entries but not the stored values.
     * It shares the same device and starts with a fresh handler, so listeners registered on the
     * source are not carried over.
     */
    public Attribute(Attribute that)
    {
        m_Tree    = (TreeMap) that.m_Tree.clone();
        m_device  = that.m_device;
        m_handler = new ElementChangeHandler();
        m_lastError = null;
    }

    public Object getDynElement(String baseElem, String oid_suffix)
    {
    	return null;
    }
    
    public Object getElement(String elemName)
    {
        if(elemName == null || elemName.equalsIgnoreCase(""))
            return null;
            
        // A name such as ":::Context" goes to getInternalElement; any other non-empty name is a
        // plain key lookup in m_Tree.
        if (elemName.startsWith(":::"))
            return getInternalElement(elemName);
        else
            return getContainerElement(elemName);
    }
    
    public Object[] getNextElement(String elemName)
   {
   	return null;
   }
   
    public Iterator getNameIterator(String nameFilter)
    {
        return new NameIterator(nameFilter, m_Tree.keySet());
    }
    
    public Iterator getExactNameIterator(String nameFilter)
    {
        return new ExactNameIterator(nameFilter, m_Tree.keySet());
    }
   

    public abstract String toString();
    
    protected Object getInternalElement(String elemName)
    {
        return null;
    }

    protected Object getContainerElement(String elemName)
    {
        return m_Tree.get(elemName);
    }
    
    public void setElement(String elemName, Object obj)
    {
        if(elemName == null || elemName.equalsIgnoreCase(""))
            return;

        if (elemName.startsWith(":::"))
            setInternalElement(elemName, obj);
        else
            setContainerElement(elemName, obj);
    }
    
    protected void setInternalElement(String elemName, Object obj)
    {
    }

    protected void setContainerElement(String elemName, Object obj)
    {
        m_Tree.put(elemName, obj);
    }

    /**
     * Keys must be Strings or the cast throws. Null or empty keys are skipped silently by
     * setElement, and the method still returns true.
     */
    public boolean setMultipleElements(Map elements)
    {
        Iterator keys = elements.keySet().iterator();
        while(keys.hasNext()){
            String key = (String) keys.next();
            Object value = elements.get(key);
            
            setElement(key,value);
        }
        return true;
    }

    protected Device getDevice()
    {
        return m_device;
    }

    public abstract Attribute duplicate();
    
    public static final String updateComplete = "Complete";
    public static final String updatePartial  = "Partial";
    public static final String updateNot      = "NoUpdate";
    
    public boolean update(String updateType, String updateTarget)
    {
        return true;
    }

    public String getLastError()
    {
        return m_lastError;
    }

    protected void setLastError(String lastError)
    {
        m_lastError = lastError;
    }
    
    public Map addElementChangeListener(ElementChangeListener listener, Set elemNames)
        throws ElementChangeListenerException
    {
        // Both constructors set m_handler, so this lazy creation matters only if a subclass has
        // cleared it.
        if(m_handler == null)
            m_handler = new ElementChangeHandler();
        return m_handler.addElementChangeListener(listener, elemNames);
    }
    
    public void removeElementChangeListener(ElementChangeListener listener)
    {
        if(m_handler != null)
            m_handler.removeElementChangeListener(listener);
    }
    
    public void removeElementChangeListener(ElementChangeListener listener, Set elemNames)
    {
        if(m_handler != null)
            m_handler.removeElementChangeListener(listener, elemNames);
    }
    
    protected void fireElementChangeEvent(String elemName, 
        Object oldValue, Object newValue)
    {
        if(m_handler != null)
            m_handler.fireElementChangeEvent(elemName, oldValue, newValue);
    }
   
    /**
     * Returns the first key, in the map's sorted key order, whose value equals the given one, or
     * null when none matches. The map must be a TreeMap or the cast throws. Example: for {a=1,
     * b=2, c=2} and value 2 the result is b.
     */
    protected Object getKeyFromValue(Map map, Object value)
    {
        TreeMap searchMap = (TreeMap) map;
        
        if(searchMap == null || value == null)
            return null;
        
        searchMap = (TreeMap) searchMap.clone();

        for(Iterator i = searchMap.keySet().iterator(); i.hasNext(); ){
            Object key = i.next();
            Object obj = searchMap.get(key);
            if(obj.equals(value)){
                return key;
            }
        }

        return null;        

    }

    protected TreeMap       m_Tree;
    protected Device        m_device;
    protected String        m_lastError;
    protected ElementChangeHandler m_handler;
	public    String	m_fullRequest;    
	public    String	m_updateTarget;    
};
