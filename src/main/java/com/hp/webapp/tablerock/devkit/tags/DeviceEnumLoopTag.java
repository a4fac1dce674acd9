package com.hp.webapp.tablerock.devkit.tags;

import com.hp.webapp.tablerock.devkit.DeviceEnumerator;
import com.hp.webapp.tablerock.devkit.EnumerationException;
import com.hp.webapp.tablerock.devkit.LogFile;

import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------------------------
/**
 * This class implements the DeviceEnumLoopTag which is derived from 
 * class BasicLoopTag that is derived from TagSupport. The
 * DeviceEnumLoopTag class defines the loop tag object
 * which is used within the tag library descriptor
 * (webapp.tld) to iterate through all the devices
 * managed by a specific client.
 *
 * The devLoopTag object has two attributes.
 * <UL>
 * <LI>m_client
 * <LI>m_filter
 * </UL>
 * The <I>m_client</I> attribute is used to identify which client 
 * is to be queried for devices to be returned.
 * <BR><BR>
 * The <I>m_filter</I> attribute is used to limit the devices
 * returned by the enumerator. The device could be limited by
 * host name using "hostName = 'string'" or host port using
 * "host = 'string'" or both using "hostName = 'string' && host ='string'".
 *
 * @see Device
 * @see DeviceEnumerator
 */
public class DeviceEnumLoopTag extends BasicLoopTag {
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
	 * Store current filter string
	 * The string will be use to filter the list
	 * of devices returned on behalf of the specified client.
	 */
	protected String  m_filter = null;

	/**
	 * The DeviceEnumerator object which determines which devices
	 * are returned by the tag's iterator. 
	 */
	protected DeviceEnumerator m_devEnumerator = null;
	//-----------------------------------------------------------------------------
	// Instances methods
	//-----------------------------------------------------------------------------
	/**
	 * This method is invoked by the app server to return a device
	 * identified by the passed key parameter. It uses the device
	 * enumerator to find an requested.
	 *
	 * @param key The unique string identifying a device to be returned.
	 */
	protected Object get (String key) {
		// Returns null until iterator() has set up an enumerator, and also when the lookup throws
		// EnumerationException, which is only logged.
		Object theObject = null;

		// if there is an enumerator, look up the device
		if (m_devEnumerator != null) {
			try {
				theObject = m_devEnumerator.getDevice(key);
			} catch (EnumerationException ex) {
				LogFile.msg("DeviceEnumLoopTag" + ex.toString());
			}
		}

		return theObject;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to return an 
	 * iterator which will allow the invoking tag body 
	 * actions to be evaluated once for each iteration.
	 *
	 * @return A java.util.Iterator object which includes the 
	 *         app server defined required methods.
	 */
	protected Iterator iterator () {
		Iterator theIterator = null;
		ServletContext context;
		String devDocPath;

		// get application context
		context = pageContext.getServletContext();

		// look for a device documents subdirectory
		devDocPath = pageContext.getServletConfig().getInitParameter("devDocumentPath");

		// if no enumerator, build one
		if (m_devEnumerator == null) {
			// findAttribute searches page, request, session and application scope, so an
			// enumerator that DeviceEnumTag stored in session under the same client name is reused
			// here. m_client must be set, and the attribute must be a DeviceEnumerator.
			m_devEnumerator = (DeviceEnumerator) pageContext.findAttribute(m_client);

			// if none found, then create one
			if (m_devEnumerator == null) {
				m_devEnumerator = new DeviceEnumerator(m_client,devDocPath,context);
			}
		}

		// return iterator 
		if (m_devEnumerator != null) {
			try {
				// The filter is applied again even to a reused enumerator. On EnumerationException
				// the method returns null.
				theIterator = m_devEnumerator.Enumerate(m_filter);
			} catch (EnumerationException ex) {
				LogFile.msg("DeviceEnumLoopTag" + ex.toString());
			}
		}
		
		return theIterator;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the name
	 * of the client whose devices will be enumerated during the
	 * loop tag iteration.
	 *
	 * @param client The name of the client.
	 * @see ClientTag
	 */
	public void setClient( String client ) {
		m_client = client;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked by the app server to set the filter
	 * string used by the tag to limit the devices returned to by 
	 * the tag.
	 *
	 * @param filter A string identifying appropriate criteria.
	 */
	public void setFilter( String filter ) {
		m_filter = filter;
	}
	//-----------------------------------------------------------------------------

	/**
	 * This method is invoked to allow the tag handler
	 * to release all the allocated resources.
	 */
	public void release() {
		// Cleared so a reused handler does not keep the previous client, filter or enumerator.
		m_client = null;
		m_filter = null;
		m_devEnumerator = null;
		super.release();
	}
	//-----------------------------------------------------------------------------

	public int doEndTag() throws JspException {
		// Cleared at the end of every use, so the next use fetches or builds its enumerator again
		// instead of keeping one from an earlier page. The client and filter stay: a reused
		// handler is not given its attributes again.
		m_devEnumerator = null;
		return super.doEndTag();
	}
}
//----------------------------- End of DeviceEnumLoopTag.java -----------------------------
