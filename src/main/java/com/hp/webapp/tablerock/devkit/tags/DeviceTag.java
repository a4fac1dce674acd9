package com.hp.webapp.tablerock.devkit.tags;

import com.hp.webapp.tablerock.devkit.Device;

import java.util.Hashtable;

import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------------------------
/**
 * This class implements the DeviceTag which is derived from 
 * class ContainerTag that is derived from TagSupport. The
 * DeviceTag class defines the device tag object
 * which is used within the tag library descriptor to locate
 * the Device object being profiled.
 *
 * The DeviceTag object has two interesting attributes.
 * <UL>
 * <LI>id
 * <LI> m_deviceName
  * </UL>
 *
 * The id attribute is used to identify the appropriate 
 * Device object previously found and added to the pageContext 
 * at any point within the users session with the id as the
 * pageContext id attribute.
 * <BR><BR> 
 * The m_deviceName is used to search for a device object
 * registered with the servlet context. The hostname container 
 * for device objects has to be preset during the initialization 
 * of the application. This methodology is suspect - so additional testing
 * is needed to determine how well it actually works in real world.
 *
 * Before a DeviceTag object can be used/evaluated, two step resolution 
 * must be performed.
 * <OL>
 * <LI> Step 1: Search through ServletContext for hostDevices map
 * via keyname "devContainer." If found look-up Device object via 
 * m_deviceName attribute.
 * <LI> Step 2: If step 1 is not valid, then look through pageContext
 * for id using m_deviceName as the key. This should have been 
 *set when the actual Device object was constructed.
 *</OL>
 *
 * @see Device
 * @see WebAppTag
 * @see AttributeTag
 * @see ContainerTag
 */
public class DeviceTag extends ContainerTag {
	//-----------------------------------------------------------------------------
	// Instance Members
	//-----------------------------------------------------------------------------
	/**
	 * Store name of device being processed
	 * The webapp environment must be managing multiple devices.
	 * The m_deviceName should be set as the id attribute or using the 
	 * setDeviceName method.
	 *
	 * @see WebAppTag
	 */
	protected String m_deviceName = null;
	//-----------------------------------------------------------------------------
	// Instances methods
	//-----------------------------------------------------------------------------
	/**
	 * This method is invoked to allow the tag handler
	 * to release all the allocated resources.
	 */
	public void release() {
		// Cleared so a reused handler does not search for the previous device name.
		m_deviceName = null;
		super.release();
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to find the 
	 * container held by the context of the page being executed
	 * by the user's session. The DeviceTag object resolves the 
	 * Device object using the user specified m_deviceName.
	 */
	public boolean findContainer() {
		// Returns false without searching when m_deviceName is unset. Otherwise it looks first in
		// the servlet context "devContainer" table, then for an attribute of that name in any
		// scope.
		Hashtable devContainer;
		boolean   bReturn = false;


		// try location based on deviceName member variable
		if (m_deviceName != null) {
			try {
				// get device container
				devContainer = (Hashtable)pageContext.getServletContext().getAttribute("devContainer");
				// if device container, then search for our named object
				if (devContainer != null) {
					// get the device of interest
					m_container = (Device)devContainer.get(m_deviceName);
					// if found set return flag
					if (m_container != null) bReturn = true;
				}

				// if failed to locate, try form pageContext 
				// looking for m_deviceName as the id
				if (!bReturn) {	
					// Any page, request, session or application attribute named m_deviceName must
					// hold a Device. A different type throws ClassCastException, which is logged
					// and makes the method return false.
					m_container = (Device)pageContext.findAttribute(m_deviceName);
					if (m_container != null) bReturn = true;
				}
			} catch (Exception ex) {System.out.println("DeviceTag::findContainer: " + ex.toString()); }
		}

		return bReturn;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked to set the name of the device to which
	 * the tag library should search for within the servlet context.
	 * The name is passed in the devName parameter.
	 *
	 * @param devName The name of the device being searched for.
	 */
	public void setDeviceName(String devName) {
		m_deviceName = devName;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked to return the Device object
	 * which this device tag represents.
	 *
	 * @return The Device object.
	 */
	public Device getDevice() {
		// Returns whatever findContainer last stored in m_container, so call it only after a
		// successful lookup.
		return (Device)m_container;
	}
}
//----------------------------- End of DeviceTag.java ------------------------------
