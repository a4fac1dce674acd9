package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.pml.PrinterObjectAttribute;

import java.util.TimerTask;
import java.util.TreeMap;

/**
 * TimerTask that walks the alert-code OIDs on each run and fires a change event when the set of
 * alert OIDs differs from the previous run.
 */
public class PollingActiveAlerts extends TimerTask implements IDevKitConstants {
	
	private String m_alertCodeOid = null;
	PrinterObjectAttribute m_attribute;
			
	
	TreeMap m_alerts;
	TreeMap m_updatedAlerts;
	
	public PollingActiveAlerts(PrinterObjectAttribute attrib, String alertCodeOid){
		m_alertCodeOid = alertCodeOid;
		m_attribute	= attrib;	
		m_alerts = new TreeMap();
		m_updatedAlerts = new TreeMap();
	}
	
	public void run(){
		
		try{			
			getAlertsFromDevice();
		}
		catch(Exception ex){
		    // Any failure during the walk is only logged. The alerts of the last full walk are kept,
		    // so a walk cut short reports no change.
		    DebugOutput.println ("PoolingActiveAlerts: run: Pooling interrupted until attribute context gets stabilized.",5);		    
		    m_updatedAlerts = new TreeMap(m_alerts);
		}		
		
		// Only the keys are compared. A changed value under the same OID fires no event.
		if (!m_alerts.keySet().equals(m_updatedAlerts.keySet())) {
		    DebugOutput.println(" ***** Notifying listeners of changes in Alert Table", 1);		    
			
			m_attribute.fireElementChangeEvent(":::Alerts", m_alerts, m_updatedAlerts);	

		}
						
		// A copy is kept because m_updatedAlerts is cleared and refilled on the next run.
		m_alerts =  new TreeMap(m_updatedAlerts);			
		
	}
		
	
	private void getAlertsFromDevice() throws Exception{
		
		
		//Fetching alerts from the device by walking the alert code OIDs
		Object[] alert = m_attribute.getNextElement(m_alertCodeOid);		
		// If the first lookup gives null, the previous results are kept unchanged.
		if(alert != null)
		{
			m_updatedAlerts.clear();					
			String oid = (String)alert[0];
			Object value = alert[1];			
			// The walk stops at the first OID outside the alert-code prefix. Entries with null
			// values are skipped.
			while(oid != null && oid.startsWith(m_alertCodeOid)){
				if(value != null)					
					m_updatedAlerts.put(oid, value);
				alert = m_attribute.getNextElement(oid);
				// null ends the walk, as at the end of the table
				if (alert == null)
					break;
				oid = (String)alert[0];
				value = alert[1];
			}			
		}						
	}		
}
