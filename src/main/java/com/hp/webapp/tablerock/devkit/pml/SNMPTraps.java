package com.hp.webapp.tablerock.devkit.pml;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.NameIterator;

import java.util.Iterator;
import java.util.TimerTask;
import java.util.TreeMap;

////////////////////////////////////////////////////////////////////////////
//
// File:		SNMPTraps.java
//
// Description:	This class provides the capability to detect SNMP device 
// status changes for trapped objects.  The status of the device is polled
// and if a change occurs the listeners are notified.
//
////////////////////////////////////////////////////////////////////////////


public class SNMPTraps extends TimerTask
{
    private TreeMap       m_trappedObjects;
    private SNMPAttribute  m_theAttribute;


    public SNMPTraps(SNMPAttribute theAttribute, TreeMap trappedObjects)
    {
        m_trappedObjects = trappedObjects;
        m_theAttribute = theAttribute;
    }

    /**
     * Runs on the Timer's thread, not the caller's.
     */
    public void run()
    {
        if (!m_trappedObjects.isEmpty())
        {
            verifyTraps();
        }
    }

    private void verifyTraps()
    {
        String oid;
        Object currentValue;
        Object hostValue;
        TrappedObject obj;
        // Iterates a copy, so trapsHandler and listener changes can alter the shared map during
        // the pass.
        TreeMap clone = (TreeMap)m_trappedObjects.clone();

        for (Iterator iter = new NameIterator(null, clone.keySet()); iter.hasNext();)
        {
            oid = (String)iter.next();
            obj = (TrappedObject) clone.get(oid);
            try
            {
                currentValue = obj.getValue();
                hostValue = m_theAttribute.getValue(oid, obj.getSyntax());

                // Objects whose stored value is null are never compared, so they fire no event
                // from polling.
                if (currentValue != null)
                {
                    if (!currentValue.equals(hostValue))
                    {
                        if (hostValue == null)
                        {
                            // The host returned no value; keep it as the current value.
                            obj.setValue(hostValue);
                        }
                        else
                        {
                            // The host value differs from the current value, so fire the event.
                            DebugOutput.println("SNMPTraps: Object " + obj.getElemName() + " Old value: " + currentValue.toString() + " New Value: " + hostValue.toString(), 1);
                            // trapsHandler fires the events and stores hostValue as the new
                            // current value.
                            m_theAttribute.trapsHandler(oid, hostValue);
                        }
                    }
                }
            }
            catch (PrinterObjectAttributeException e)
            {
                // The host cant be reached. Can't do nothing to check for a trap.
            }
        }
    }
}
