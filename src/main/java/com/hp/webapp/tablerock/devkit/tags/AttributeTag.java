package com.hp.webapp.tablerock.devkit.tags;

import com.hp.webapp.tablerock.devkit.Attribute;
import com.hp.webapp.tablerock.devkit.Device;

import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------------------------
/**
 * This class implements the AttributeTag which is derived from 
 * class ContainerTag which is a type of TagSupport. The
 * AttributeTag class defines the attribute tag object
 * which represents a specific Device Description Language (EDDL)
 * attribute. It is used within the tag library descriptor
 * (webapp.tld).
 *
 * The AttributeTag object has three attributes.
 * <UL>
 * <LI>m_device
 * <LI>m_attrName
 * <LI>m_deviceName
 * </UL>
 * The <I>m_device</I> attribute is used to locate a specific 
 * Device tag to use. The value is a String object which identifies
 * a pageContext attribute. This attribute may be used to explicitly 
 * identify a specific DeviceTag entry.
 * <BR><BR>
 * The <I>m_attrName</I> attribute is used to specify the attribute 
 * name to be accessed. The value is a String object which container the 
 * attributes's name.
 * <BR><BR>
 * The <I>m_deviceName</I> attribute is used to locate a specific
 * Device object based on its name. The name of the device is passed.
 * As long as the device has been registered with the servlet context
 * using the name as the key of a hashtable associated with the attribute
 * "devContainer", then this tag can identify the device by name.
 *
 * @see Device
 * @see WebAppTag
 * @see DeviceTag
 * @see ContainerTag
 */
public class AttributeTag extends ContainerTag {
	//-----------------------------------------------------------------------------
	// Instance Members
	//-----------------------------------------------------------------------------
	/**
	 * Store current/previously selected Device information.
	 * TheAttributeTag object must be contained within an
	 * enclosing DeviceTag object unless the value of this 
	 * m_device member is not null.
	 *
	 * @see DeviceTag
	 */
	protected String m_device = null;

	/**
	 * Store the each device added to webapp environment
	 * by its name. The device must be contained within a 
	 * hashtable object with the name of that device as the 
	 * key. The hashtable itself should be registered with
	 * the app server context
	 *
	 * NOTE: This is an EXPERIMENTAL member variable and its suitability 
	 * and the system performance implications have to be 
	 * determined.
	 */
	protected String m_deviceName = null;

	/**
	 * Store name of a previously selected attribute.
	 * The AttributeTag must explictly identify the attribute
	 * to be reference via either the m_deviceName member or
	 * the m_device member.
	 *
	 * @see DeviceTag
	 */
	protected String m_attrName = null;
	//-----------------------------------------------------------------------------
	// Instances methods
	//-----------------------------------------------------------------------------
	/**
	 * This method is invoked to allow the tag handler
	 * to release all the allocated resources.
	 */
	public void release() {
		// Tag handlers can be reused by the container, so each attribute value is cleared here to
		// keep one use's settings from carrying into the next.
		m_device = null;
		m_deviceName = null;
		m_attrName = null;

		super.release();
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the device
	 * identifier of this web application. This information is
	 * often used by the other tags during the retrieval of
	 * an attribute value.
	 *
	 * @param device The application unique device identifier
	 */
	public void setDevice( String device ) {
		m_device = device;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the name
	 * of a device to be found within the app server's context.
	 *
	 * NOTE: This is an EXPERIMENTAL method and its suitability 
	 * and the system performance implications have to be 
	 * determined.
	 *
	 * @param name The name of the device.
	 */
	public void setDeviceName( String name ) {
		m_deviceName = name;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the name
	 * of the attribute to be found within the device context.
	 *
	 * @param attrName The name of the attribute.
	 */
	public void setName( String attrName ) {
		m_attrName = attrName;
	}
	//-----------------------------------------------------------------------------

	public boolean findContainer() {
		// Tries four sources in a fixed order and stops at the first that yields an Attribute.
		// They are a DeviceTag stored under m_device, the "devContainer" table in the servlet
		// context keyed by m_deviceName, the nearest enclosing DeviceTag, and finally an Attribute
		// stored directly under m_attrName. Returns false if all four fail.
		boolean bReturn = false;
		DeviceTag    devTag;
		Device       theDevice;

		// if device attribute is set, use it to find device holding element
		if (m_device != null) {
			// find container
			try {
				// The attribute named by m_device must hold a DeviceTag, not a Device. Any other
				// type throws ClassCastException, which is logged and leaves bReturn false, so the
				// later lookups still run.
				devTag = (DeviceTag)pageContext.findAttribute(m_device);
				if (devTag != null) bReturn = CheckDevice(devTag.getDevice());
			} catch (Exception ex) {
				System.out.println("AttributeTag::findContainer: " + ex.toString());	
				bReturn = false;
			}
		}

		// if m_deviceName is set, then this specifies the device
		// Device objects registered within context as a hashtable
		// identified by "devContainer" have the devName as a key
		if (!bReturn && (m_deviceName != null)) {
			// Reached only when m_device was unset or its lookup failed. A missing "devContainer"
			// table or an unknown name leaves bReturn false.
			Hashtable devContainer;

			// get device container
			devContainer = (Hashtable)pageContext.getServletContext().getAttribute("devContainer");
			// if device container, then search for our named object
			if (devContainer != null) {
				theDevice = (Device)devContainer.get(m_deviceName);
				// if found, confirm attribute
				bReturn = CheckDevice(theDevice);
			}
		}
		
		// if no specific Device, grab first DeviceTag parent to retrieve device
		if (!bReturn ) {
	    	try { 
	    		// With no enclosing DeviceTag, devTag is null and the exception from getDevice is
	    		// only logged.
	    		devTag = (DeviceTag)TagSupport.findAncestorWithClass(this,Class.forName("com.hp.webapp.tablerock.devkit.tags.DeviceTag"));
				bReturn = CheckDevice(devTag.getDevice());
	        } catch (ClassNotFoundException ex) {
				System.out.println("AttributeTag: Could not find DeviceTag class");
	        } catch (Exception ex) { System.out.println("AttributeTag:findContainer: " + ex.toString()); }
		}

		// finally try to a attribute 
		if (!bReturn ) {
			try {
				// Last resort: m_attrName itself names a page, request, session or application
				// attribute holding the Attribute.
				bReturn = CheckAttribute((Attribute)pageContext.findAttribute(m_attrName));
			} catch (Exception ex) { System.out.println("AttributeTag:findContainer: " + ex.toString()); }
		}
		
		return bReturn;
	}
	//-----------------------------------------------------------------------------

	protected boolean CheckDevice(Device theDevice) {
		// A null device, or an element that is not an Attribute, gives false. Exceptions are
		// logged, never thrown.
		boolean bReturn = false;

		if (theDevice != null) {
			try {
				// get an attribute from the device container
				bReturn = CheckAttribute((Attribute)theDevice.getElement(m_attrName));
			} catch (Exception ex) {
				System.out.println("AttributeTag::CheckDevice: " + ex.toString());
			}
		}

		return bReturn;

	}
	//-----------------------------------------------------------------------------

	protected boolean CheckAttribute(Attribute theAttribute) {
		boolean bReturn = false;

		// set new container
		if (theAttribute != null ) {
			// m_container is replaced only on success, so a failed lookup leaves it as it was. On
			// success it is also published under id in page scope for later tags.
			m_container = theAttribute;

			// if id is set, then set entry in pageContext
			if (id != null ) pageContext.setAttribute(id,m_container);

			bReturn = true;
		}
		
		return bReturn;
	}

}
//----------------------------- End of AttributeTag.java ------------------------
