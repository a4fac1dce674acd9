package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.parser.DeviceMapHandler;
import com.hp.webapp.tablerock.devkit.parser.XMLParser;
import com.hp.webapp.tablerock.devkit.parser.XMLParserException;
import com.hp.webapp.tablerock.devkit.pml.PMLAttribute;
import com.hp.webapp.tablerock.devkit.pml.SNMPAttribute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/***********************************************************************/
/**
  *
  * This class is used to interact with the information stored in
  * xml files in order to abstract away mapping different systems into
  * one standard system.
  *  
 */
/*********************************************************************/


public class MapAttribute 
	extends	Attribute
	implements	ElementChangeListener{

	/**
	 * Mapped names go to device element names here. The table is filled once from the map file at
	 * construction, while m_Tree is filled by update().
	 */
	private TreeMap 		m_objects;		/* temporary objects tree structure used in parsing xml to objects */
	private String  		m_MapFilename;
	private Attribute	 	m_attribute;
	



	public MapAttribute( String filename, DynXMLAttribute dynAttribute ) throws MapAttributeException {
		initialize( filename, dynAttribute );
	}

	public MapAttribute( String filename, PMLAttribute pmlAttribute ) throws MapAttributeException {
		initialize( filename, pmlAttribute );
	}

	public MapAttribute(  String filename, SNMPAttribute snmpAttribute ) throws MapAttributeException {
		initialize(  filename, snmpAttribute );
	}

	/**
	 * m_attribute must be set before m_device is read from it, and m_MapFilename must be set
	 * before parseMapFile reads it.
	 */
	public void initialize( String filename, Attribute theAttribute ) throws MapAttributeException {
		m_attribute = theAttribute;
		m_device = m_attribute.getDevice();

		// build filename of the xml file to read from server
		m_MapFilename =  Preferences.getValue("HomePath")+filename;

		m_objects = new TreeMap();	// temporary for storage of elements from xml document
		
		// Construction fails unless the map file parsed, so m_objects is filled in any instance
		// built this way.
		if (!parseMapFile( m_objects )) 
			throw new MapAttributeException("MapAttribute: Constructor: Unable to parse the Map XML file. Constructor failed.");
	}	// end initialize
	
	public Attribute duplicate()
	{
		MapAttribute theAttribute = new MapAttribute(this);
		return theAttribute;
	}
	/**
	 * Inherited state, the map table and file name, and a duplicate of the wrapped attribute carry
	 * over. The map table is filled once and never changed, so the copy shares it.
	 */
	public MapAttribute(MapAttribute that)
	{
		super(that);
		this.m_objects = that.m_objects;
		this.m_MapFilename = that.m_MapFilename;
		this.m_attribute = that.m_attribute.duplicate();	
	}


	/**
	  *
	  * Functionality:
	  * - Parses the current map file into the given map.
	  * - Returns false if the file could not be parsed.
	  *
	 */
	private boolean parseMapFile(Map elemsMap) {
		boolean bReturn = true;						// return from method
	
		DeviceMapHandler theHandler;
		XMLParser    theParser;
		
		theHandler = new DeviceMapHandler(  elemsMap );
		theParser   = new XMLParser();
		
		try
		{
			// Only XMLParserException becomes a false return; any other exception reaches the
			// caller.
			theParser.parseDocument( theHandler, m_MapFilename );
		}	// end try
		catch ( XMLParserException ex )
		{
			DebugOutput.println("--> MapAttribute, parseMapFile(): "+
				"XMLParserException occurred: "+ ex.toString()+
				", "+m_MapFilename+", could not find defaults section.",1);
			bReturn = false;
		}	//end catch

		return bReturn;
	}	// end parseMapFile method


	/**
	  *
	  * Functionality:
	  * - Removes mapped keys whose device element no longer exists
	  *   on the underlying attribute.
	  *
	 */
	private void synchronizeContainers() 
	{
		String key,deviceName;
		// The name iterator walks a clone, so removing entries from m_Tree inside this loop does
		// not disturb iteration.
		Iterator allkeys = getNameIterator(null);
		Iterator it = null;
		
		while(allkeys.hasNext())
		{
			key = (String)allkeys.next();
			deviceName = (String)m_Tree.get(key);
			// Only the part before '#' is looked up, so "a.b#3" checks "a.b". A '#' at index 0 is
			// kept.
			int bitCollectionDelimiter = deviceName.indexOf("#");
			
			if(bitCollectionDelimiter > 0)
				deviceName = deviceName.substring(0,bitCollectionDelimiter);
			
			it = m_attribute.getExactNameIterator(deviceName);
			if(!it.hasNext())
				m_Tree.remove(key);
		}
	}

	/**
	 * Gives the last path segment up to the first ".xml": "/x/y/model.xml?z" gives "model.xml". A
	 * path without ".xml" gives "".
	 */
	private String getXmlFilename(String path) {
		String filename = "";
		int xmlIndex = path.indexOf(".xml");
		if (-1 < xmlIndex) {
			filename = path.substring(0,xmlIndex);
			int slashIndex = filename.lastIndexOf("/");
			if (-1 < slashIndex) {
				filename = filename.substring(slashIndex+1);
			}
			filename += ".xml";
		}
		return filename;
	}

	public String getLastError() {
		return m_attribute.getLastError();
	}

	/**
	  * This method returns an iterator for names of objects that whose names
	  * match the specified filter string.  A null value for filterString returns
	  *  an iterator that will return all object names.
	  */
	public Iterator getNameIterator(String nameFilter)
	{
		TreeMap cloneTree = null;
		
		// The copy is taken under this object's lock, so the iterator sees a snapshot and never
		// sees later changes to m_Tree.
		synchronized(this)
		{
			// clone the tree for safety;container could be updated while iterating
			cloneTree = (TreeMap)m_Tree.clone();
		}

		return new NameIterator(nameFilter,cloneTree.keySet());
		
	}	// end getNameIterator

	public Object[] getNextElement(String elemName) {
		// Get the elemName from the tree
		String elem;
		Object[] obj;

		elem=(String)m_objects.get(elemName);
		if (elem == null) {
			// Did not find the item in the map, therefore pass the name through unchanged.
			if(elemName.indexOf(".") < 0) {	// Only names containing a "." are passed through
				return null;
			}
			else
				elem = elemName;
		}

		obj = m_attribute.getNextElement(elem);
		
		return obj;
	}	// end getNextElement 


	/**
	  * This method returns the element stored in Dynamic XML under
	  * the element name the method is called with.  The subElement name
	  * is used as a key into the elements.
	  *  
	 */
	public Object getDynElement(String elemName, String subElemName)
	{
		Object obj;
		
		// m_Tree is checked before m_objects, so an entry from update() hides the map entry with
		// the same name.
		String elem = (String)m_Tree.get(elemName);

		if(elem == null)
		{
			if (m_objects != null) {	
				elem = (String)m_objects.get(elemName);
			}
			if(elem == null)
				return null;
		}
		
		obj = m_attribute.getDynElement(elem, subElemName);
		
		return obj;
	}	// end getDynElement
	
	/**
	  * This method retrieves the element specified by the element name
	  * from the underlying attribute.
	  * If the element is not found, null is returned.
	  */
	public Object getContainerElement(String elemName)
	{
		String elem;
		Object obj;
		
		// get elemName from the tree look up
		elem = (String)m_Tree.get(elemName);
	
		if(elem == null)
			return null;

		// call getElement and count on underlying collection to interpret correctly
		obj = m_attribute.getElement(elem);

		return obj;

	}	// end getContainerElement						   



	/**
	  * This method sets the element specified by the element name on the
	  * underlying attribute.  Names without a mapping are ignored.
	  */
	public void setContainerElement(String elemName, Object obj) 
	{
			String elem;
			
			// get elem from m_Tree
			elem = (String)m_Tree.get(elemName);
			if(elem != null)
			{
				m_attribute.setElement( elem, obj );
			}

	}	// end setContainerElement



	/**
	 * m_Tree is checked before m_objects, and unmapped keys are dropped without notice. Two keys
	 * mapping to one device name leave only the value that comes later in iteration order.
	 */
	public boolean setMultipleElements(Map elements){
		TreeMap mappedElems = new TreeMap();
		Iterator elems = elements.keySet().iterator();
		String key;
		Object value;
		String deviceName = null;
		while (elems.hasNext()) {
			key = (String)elems.next();
			value = elements.get(key);

			deviceName = (String) m_Tree.get( key );
			if ( deviceName == null ) {
				deviceName = (String) m_objects.get( key );
			}

			if ( deviceName != null ) {
				mappedElems.put(deviceName, value);
			}
		}

		boolean noerror = m_attribute.setMultipleElements(mappedElems);

		return noerror;
	}


	public boolean update ( String updateType, String updateTarget ) {
		boolean         bReturn     = false;				// return from method
		
		String xmlFilename = getXmlFilename( updateTarget );
		// A target without ".xml" returns false and changes nothing.
		if ( !xmlFilename.equalsIgnoreCase( "" ) ) { 
			String path = Preferences.getValue( "HomePath" ) + (String)m_device.getElement( "baseProductURI" ) + "/";
			m_MapFilename = path + xmlFilename;
			// clear out current objects from m_Tree (created by normal parsing)
			if( updateType.equals( "Complete" ) ) {
				m_Tree.clear(); 
			}
			// parse the map document into m_Tree
			bReturn = parseMapFile(m_Tree );
			
			// On a parse failure the wrapped attribute is never updated.
			if ( bReturn ) {
				// if update type is NoUpdate return after local parse.
				if (updateType.equals("NoUpdate")) {
					return bReturn;
				}
				else {
					
					bReturn = m_attribute.update( updateType, updateTarget );
				}
			}
		}	// if ( !xmlFilename.equalsIgnoreCase( "" ) ) 

		return bReturn;
	}	// end of update

	protected Object getInternalElement(String elemName) {
		Object obj;
		
		// get the element.  represent it as an Object
		obj = m_attribute.getInternalElement(elemName);
		
		return obj;
	}		// end getInternalElement



	protected void setInternalElement(String elemName, Object obj) {
			m_attribute.setInternalElement(elemName, obj);
	}	// end setInternalElement



	/**
	  * This method listens to change events from the underlying attributes
	  * and maps the elements to ElementCangeEvents on the mapped element.
	  */
	public void elementChange( ElementChangeEvent evt ) {
		String changedElem = evt.getElemName();
		// Names starting with ":::" pass through unmapped here and when listeners are added or
		// removed.
		if(changedElem.startsWith(":::")){
			 super.fireElementChangeEvent(changedElem, evt.getOldValue(), evt.getNewValue());
		}
		else {
			String key = (String)getKeyFromValue( m_objects, changedElem );
			if (key != null) {
				super.fireElementChangeEvent(key,evt.getOldValue(),evt.getNewValue());
			}
		}
	}


	public Map addElementChangeListener(ElementChangeListener listener, 
			    Set elemNames)
			throws ElementChangeListenerException 
	{
		HashSet elems = new HashSet();
		HashSet mappedElems = new HashSet();
		Iterator elements = elemNames.iterator();
		while(elements.hasNext()) {
			String elemName = (String) elements.next();
			if(elemName.startsWith(":::")) {
				elems.add(elemName);
				mappedElems.add(elemName);
			}
			else {
				String mappedElement =(String) m_objects.get(elemName);
				if ( mappedElement != null ) {
					elems.add(elemName);
					mappedElems.add(mappedElement);
				}
			}
		}	
		super.addElementChangeListener(listener, elems);
		// This object registers itself under the device names, so their events return through
		// elementChange and are renamed there.
		return (HashMap) m_attribute.addElementChangeListener(this, mappedElems);
	}	// end


	public void removeElementChangeListener( ElementChangeListener listener )
	{
		// this object stays registered with the mapped attribute while it has listeners of its own
		if ( m_handler == null || !m_handler.removeElementChangeListener( listener ) )
			m_attribute.removeElementChangeListener( this );
	}
	

	public void removeElementChangeListener( ElementChangeListener listener, Set elemNames )
	{
		super.removeElementChangeListener( listener, elemNames );
		HashSet  mappedElems = new HashSet();
		Iterator elements = elemNames.iterator();

		while( elements.hasNext() ) {
			String elemName = (String)elements.next();

			if(elemName.startsWith(":::")) {
				mappedElems.add(elemName);
			}
			else {
				String mappedElement = (String)m_objects.get(elemName);
				if ( mappedElement != null ) {
					mappedElems.add(mappedElement);
				}
			}
		}	
		m_attribute.removeElementChangeListener( this, mappedElems );
	}	// end removeElementChangeListener


	public String toString()
	{
		StringBuffer strBuf = new StringBuffer("com.hp.webapp.devkit.MapAttribute: ");
		
		strBuf.append("filename = ");
		strBuf.append(m_MapFilename);
		strBuf.append("\r\n");
		
		Iterator iter = m_Tree.keySet().iterator();
		
		while(iter.hasNext())
		{
			String key=(String)iter.next();
			strBuf.append("  - ");
			strBuf.append(key);
			strBuf.append(" = '");
			// Each value is read from the wrapped attribute at call time.
			strBuf.append(m_attribute.getElement((String)m_Tree.get(key)));
			strBuf.append("'\r\n");
		}	// end while(iter.hasNext())
	
		return strBuf.toString();
	}	// end toString

}	// end MapAttribute
