package com.hp.webapp.tablerock.devkit.tags;

import com.hp.webapp.tablerock.devkit.IwebAppContainer;
import com.hp.webapp.tablerock.devkit.LogFile;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------------------------
/**
 * This class implements the ElementTag class which is derived from 
 * class TagSupport. The ElementTag class defines an element tag object
 * which represents a specific Device Description Language (EDDL)
 * element. It is used within the tag library descriptor
 * (webapp.tld).
 *
 * The ElementTag object has three attributes.
 * <UL>
 * <LI>container
 * <LI>elemName
 * <LI>className
 * </UL>
 * The <I>container</I> attribute is used to locate a specific 
 * container tag to use which is a parent to this element. 
 * The value is a String object which identifies a Container class.
 * <BR><BR>
 * The <I>elemName</I> attribute is used to specify the element 
 * name to be accessed within the container. The value is a String 
 * object which container the elem's name.
 * <BR><BR>
 * The <I>className</I> attribute names the class used to access
 * the data element.
 *
 * @see WebAppTag
 * @see DeviceTag
 * @see AttributeTag
 * @see SubscriptTag
 * @see ContainerTag
 */
public class ElementTag extends TagSupport {
	//-----------------------------------------------------------------------------
	// Instance Members
	//-----------------------------------------------------------------------------
	/**
	 * Store current/previously selected container object name.
	 * The ElementTag object must be contained within an
	 * enclosing site tag library object unless the value of this 
	 * container member is not null.
	 *
	 * @see ContainerTag
	 */
	protected String  m_container = null;

	/**
	 * Store name of a previously selected Element of the container.
	 * The ElemTag object must explictly identify the attribute
	 * by using the containing object information and the name of 
	 * the element.
	 */
	protected String  m_elemName = null;

	/**
	 * Store the name of the class being used to access the data
	 * element of interest. This class information may be useful
	 * to facilitate introspection to determine properties of interest.
	 *
	 */
	protected String  m_className = null;
	//-----------------------------------------------------------------------------
	// Instances methods
	//-----------------------------------------------------------------------------
	/**
	 * This method is invoked to allow the tag handler
	 * to release all the allocated resources.
	 */
	public void release() {
		// Cleared so a reused handler starts with no container, element or class name.
		m_container = null;
		m_elemName   = null;
		m_className  = null;

		super.release();
	}
	//-----------------------------------------------------------------------------

	public int doStartTag() throws JspException {
		// Writes the element's string value straight to the page output and always returns
		// SKIP_BODY, so the tag body is never evaluated. The container stored under m_container in
		// any scope is searched first, then the nearest enclosing tag of the named class.
		IwebAppContainer theContainer;
		boolean  bFound = false;

		try {
			// search for specified parent container
			if (m_container != null) {
				// An attribute that is not an IwebAppContainer throws ClassCastException. That
				// lands in the catch below, which also skips the ancestor search.
				theContainer = (IwebAppContainer)pageContext.findAttribute(m_container);
				if (theContainer != null) bFound = checkElement(theContainer);
			}
			
			// if did not find container, search for any container 
			if (!bFound) {
				// grab first ContainerTag parent 
				theContainer = (IwebAppContainer)TagSupport.findAncestorWithClass(this,Class.forName("com.hp.webapp.tablerock.devkit.IwebAppContainer"));
				// The result is not used; the tag returns SKIP_BODY either way.
				if (theContainer != null) checkElement(theContainer);
			} 
		} catch (Exception ex) { 
			System.out.println("ElementTag::doStartTag: " + ex.toString());	
			LogFile.msg("ElementTag::doStartTag: " + ex.toString());
		}
			
		return SKIP_BODY;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the name of
	 * the pageContext attribute holding the container of the element.
	 * If it is not set or not found, the enclosing container tag
	 * is used instead.
	 *
	 * @param container The application unique container identifier
	 */
	public void setContainer( String container) {
		m_container = container;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the name
	 * of a elem which being profiled.
	 *
	 * @param elemName The name of the element within the container.
	 */
	public void setElemName( String elemName ) {
		m_elemName = elemName;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the class
	 * name of the underlying data access method being used.
	 *
	 * @param cName A String object which refers to the class 
	 *              name being used.
	 */
	public void setClassName( String cName ) {
		m_className = cName;
	}
	//-----------------------------------------------------------------------------

	protected boolean checkElement(IwebAppContainer theContainer) {
		// Returns true when the element exists, so doStartTag searches the ancestors only for an
		// element it did not find.
		boolean bReturn = false;
		Object  theElement;

		// get an attribute from the device container
		theElement  = theContainer.getElement(m_elemName);
		if ( theElement != null) {

			// write out a string value of the element
			try {
				pageContext.getOut().write(theElement.toString());
			} catch (Exception ex) { 
				System.out.println("ElementTag::checkElement: " + ex.toString());
				LogFile.msg("ElementTag::checkElement: " + ex.toString());
			}
			// The element is published under id even when the write above failed.
			if (id!= null ) {
				// set container in page context
				pageContext.setAttribute( id, theElement);
			}
			bReturn = true;
		}


		return bReturn;
	}
}
//----------------------------- End of ElementTag.java ------------------------
