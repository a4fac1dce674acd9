/*
 * Maps a driver name to a model name using a name list that is loaded once from an XML file into a
 * static field shared by every instance; on a miss, the list is reloaded from this instance's file
 * and searched again.
 */
package com.hp.webapp.tablerock.devkit;

import java.util.Iterator;

public class ModelFinder {

	private static XMLAttribute m_modelList = null;
	private String m_filename = null;
	
	public ModelFinder(String filename) {
		m_filename = filename;
		load();
	}
	
	private void load() {
		if (m_modelList == null) {
			m_modelList = new XMLAttribute(m_filename);
		}
	}
	
	private void reload() {
		m_modelList = new XMLAttribute(m_filename);
	}

	public String getModelName(String driverName) {
		String modelName = findName(driverName);
		
		// The "ignore" marker from findName means no entry matched, so a fresh read may pick up
		// new entries.
		if (modelName == "ignore") {
			reload();
			modelName = findName(driverName);
		}

		return modelName;
	}
	
	private String findName(String driverName) {
		Iterator it;
		driverName = driverName.toUpperCase();
		driverName = driverName.trim();
		// For example, " Laser Jet " becomes "LASER_JET", the form compared against the list's
		// names.
		driverName = driverName.replace(' ','_');
		// The iterator only narrows to names containing the driver name; the loop below keeps
		// exact matches, and the last one wins.
		it = m_modelList.getNameIterator(driverName);
		String modelName = "ignore";
		String modelListDriverName = "";
		
		DebugOutput.println("driver name = "+driverName,5);
		while (it.hasNext()) {
			modelListDriverName = (String)it.next();
			DebugOutput.println("modelList it driver name = "+modelListDriverName,5);
			if (modelListDriverName.equalsIgnoreCase(driverName)) {	
				// found a match
				modelName  = (String)m_modelList.getElement(modelListDriverName);
			} // end if
		}	// end while
		DebugOutput.println("model name = "+modelName,5);
		return modelName;
	}


	public boolean setModelName(String DriverName, String ModelName) {
		return false;
	}

}
