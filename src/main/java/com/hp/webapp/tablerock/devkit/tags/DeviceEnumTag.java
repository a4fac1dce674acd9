package com.hp.webapp.tablerock.devkit.tags;

import com.hp.webapp.tablerock.devkit.DeviceEnumerator;
import com.hp.webapp.tablerock.devkit.EnumerationException;
import com.hp.webapp.tablerock.devkit.LogFile;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------------------------
/**
 * This class implements the DeviceEnumTag which is derived from 
 * class TagSupport. The DeviceEnumTag class defines the enumerator tag object
 * which is used within the tag library descriptor
 * (webapp.tld) to iterate through all the devices
 * managed by a specific client. The client enumerator should
 * be placed within the page context.
 *
 * The DeviceEnumTag object has three attributes.
 * <UL>
 * <LI>m_client
 * <LI>m_filter
 * <LI>m_minDevices
 * </UL>
 * The <I>m_client</I> attribute is used to identify which client 
 * is to be queried for devices to be returned.
 * <BR><BR>
 * The <I>m_filter</I> attribute is used to limit the devices
 * returned by the enumerator. The device could be limited by
 * host name using "hostName = 'string'" or host port using
 * "host = 'string'" or both using "hostName = 'string' && host ='string'".
 * <BR><BR>
 * The <I>m_minDevices</I> is the minimal number of devices which
 * should be enumerated in order for the body of the tag action 
 * to be executed.
 *
 * @see Device
 * @see DeviceEnumerator
 */
public class DeviceEnumTag extends TagSupport {
	//-----------------------------------------------------------------------------
	// Instance Members
	//-----------------------------------------------------------------------------
	/**
	 * The identifier of a previously configured client whose
	 * devices are to be enumerated.
	 *
	 * @see ClientTag
	 */
	protected String  m_client = null;

	/**
	 * The minimal number of devices which the enumerator
	 * must iterate over before the tag will evaluate the 
	 * contents of the tag body.
	 */
	protected int     m_minDevices = 0;
	
	/**
	 * Store current filter string
	 * The string will be use to filter the list
	 * of devices returned on behalf of the specified client.
	 */
	protected String  m_filter = null;

	//-----------------------------------------------------------------------------
	// Instances methods
	//-----------------------------------------------------------------------------
	/**
	 * This method is invoked to allow the tag handler
	 * to release all the allocated resources.
	 */
	public void release() {
		m_client = null;
		m_filter = null;
		super.release();
	}
	//-----------------------------------------------------------------------------

	public int doStartTag() throws JspException {
		// Builds a fresh enumerator on every start tag and stores it in session scope under the
		// client name, so m_client must be set. The body is shown only if at least m_minDevices
		// devices were found. For example, minDevices "2" with one device found gives SKIP_BODY.
		ServletContext context;
		String         devPath;
		DeviceEnumerator devEnum;

		// get application context
		context = pageContext.getServletContext();

		// look for a device documents subdirectory
		devPath = pageContext.getServletConfig().getInitParameter("devDocumentPath");

		// create device enumerator
		devEnum = new DeviceEnumerator(m_client,devPath,context);
		try {
			// A failed enumeration is only logged. The enumerator is still stored, and the count
			// test still runs on it.
			devEnum.Enumerate(m_filter);
		} catch (EnumerationException ex) {
			LogFile.msg("DeviceEnumTag" + ex.toString());
		}

		// store enumerator in pageContext 
		pageContext.setAttribute(m_client,devEnum,PageContext.SESSION_SCOPE); 

		// determine if enough devices are found to continue
		if (devEnum.getDevCount() >= m_minDevices) {
			// if id is set, then set entry in pageContext
			if (id != null && id.length() > 0 ) pageContext.setAttribute(id,devEnum);

			// good to go!
			return EVAL_BODY_INCLUDE;
		}

		// not enough devices - don't show contents 
		return SKIP_BODY;
	}
	//-----------------------------------------------------------------------------

	public int doEndTag() throws JspException {
		return super.doEndTag();
	}
	//-----------------------------------------------------------------------------

	public void setClient (String client) {
		m_client = client;
	}
	//-----------------------------------------------------------------------------

	public void setMinDevices(String minimum) {
		// Non-numeric or null input sets 0 rather than throwing. For example, "3" gives 3 and
		// "three" gives 0.
		try { m_minDevices = Integer.parseInt(minimum); }
		catch (NumberFormatException ex) { m_minDevices = 0; }
	}
	//-----------------------------------------------------------------------------

	public void setFilter(String filter) {
		m_filter = filter;
	}
	//-----------------------------------------------------------------------------
}
//----------------------------- End of DeviceEnumTag.java ---------------------------
