package com.hp.webapp.tablerock.devkit;

import java.util.TimerTask;

/**
 * 
 * This class extends the TimerTask class and implements a simple task for polling an attribute
 * at a certain time interval.
 * In every invocation of the task's run() method, the attribute does an update.
 * 
 */
public class PollingTimerTask extends TimerTask implements IDevKitConstants
{
	/** identifier for the attribute that needs to be polled */
	Attribute m_curAttribute;
	
	/** the old value of the attribute */
	Attribute m_oldAttribute;
	
	/** the requestline is needed for the update() method */
	String m_request;

	/** the name of the element */
	String m_elementName;

    /*
     * Constructor for this class. 
     * @param request The Requestline for the polling purpose.
     * @param attrib The attribute that needs to be polled.
     * @param elemName the name of the element associated with the attribute.
     */
	public PollingTimerTask(String request, Attribute attrib, String elemName)
	{
		m_curAttribute = attrib;
		m_request = request;
		m_elementName = elemName;
	}
	
	/**
	 *  
	 * In every invocation of this method, the attribute associated with this TimerTask will be updated
	 * by calling the attribute's update() method.
	 * If the update was successful, an event will be fired
	 * after the attribute has been updated.
	 */
	public void run()
	{
		// Locking on the task keeps a run from overlapping another access to the same old and
		// current attribute pair.
		synchronized(this)
		{
			//Perform update on the attribute
			boolean bReturn =m_curAttribute.update("Complete", m_request);
			// An event fires only after a successful update. On the first event the old attribute
			// is null, and a copy is passed so that later updates do not change the value
			// listeners received.
			if (bReturn==true)
			{
				//duplicate the current Attribute
				Attribute curAttribCopy = m_curAttribute.duplicate();
				/** Fire an ElemetChangeEvent **/
				m_curAttribute.fireElementChangeEvent(m_elementName, m_oldAttribute, curAttribCopy);

				/** Make the current copy of the attribute the old one */
				m_oldAttribute=curAttribCopy;	
				}
		}
	}
}
