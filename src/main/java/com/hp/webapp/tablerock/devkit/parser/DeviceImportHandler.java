package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.LogFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
* Copy the tags and values of file for the import process
*
* 
*/
public class DeviceImportHandler extends XMLHandler implements IParserConstants {
	protected FileOutputStream m_fileWriteOutput = null; 	//output to write the document
	protected ImportHandler m_handler;						//handler to do import
	protected String m_currentTag; 							//current tag read
	protected String m_currentValue; 						//value of the current tag
	protected String m_string;								//string created to write output
	protected String m_space;								//spaces to place at write
	protected int m_level = 0;				//incremented when an opening tag is read and decremented when a tag is closed
	protected boolean m_closeTag = false; 					//true when a close tag is written
	protected boolean m_bRootFound = false; 				//true when DeviceDefinition tag is found
	protected boolean m_spaceFlag = false;					//true when value read has already taken spaces
	protected boolean m_importTag = false;					//true when tag Import
	protected boolean m_endTag = false;					//true when end tag
	/**
	 * Indices below m_level hold the path of open tags. Closed slots are set to null, not removed,
	 * and add() inserts in front of them.
	 */
	protected Vector m_tags; 	//to store tag by level of hierarchy, elements are added and removed

	public DeviceImportHandler(String name) {
		super();
		
		//import handler is instantiated
		m_handler = new ImportHandler();
		try {
			m_tags = new Vector (10,20);
			// Opened in append mode. If the file cannot be opened, the stream stays null.
			m_fileWriteOutput = new FileOutputStream(name, true);
		} catch (FileNotFoundException e) {
			LogFile.msg( "DeviceImportHandler " + name + " could not be found");
		}
	}

	/**
	 * Called once during parser at the beginning of the parsing of the document
	 *
	 * @param documentName Name of the document being parsed
	 */
	public void onDocumentStart(String documentName) {
	try {
			m_string = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			m_fileWriteOutput.write(m_string.getBytes());
		} catch (IOException e) {
			LogFile.msg("DeviceImportHandler onDocumentStart " + e);
		}
	}

	public boolean onBeginTag(String tagName) {
		// Opening tags are written without '>' so that an attribute can follow. m_closeTag records
		// whether '>' was written; otherwise the next tag, value or end tag writes it.
		boolean bReturn = childBeginTag(tagName);

		if (!bReturn) {
			bReturn = true;

			m_currentTag = tagName;
			try {
				if(m_bRootFound)//false will not put DeviceDefinition on file
				{	m_endTag = false;
					if (!tagName.equals("Import"))
					{
						if(false == m_closeTag){
				    			m_string = ">";
				    			m_fileWriteOutput.write(m_string.getBytes());
				    		}
						m_space = "";
						if(false == m_importTag){
							for(int i = 0; i < m_level; i++)
								m_space += "\t";
							m_string = "\n";
							m_fileWriteOutput.write(m_string.getBytes());
						}
						else{
							// After an Import end tag, the next begin tag gets one tab and no
							// newline.
							m_space += "\t";
							m_importTag = false;
						}
						m_spaceFlag = false;
						m_tags.add(m_level, m_currentTag);//save tag
						m_level++;
						m_string = m_space + "<" + m_currentTag;
						m_fileWriteOutput.write(m_string.getBytes());
						m_closeTag = false;
				 	}
					else{
						// The Import tag is never written. Its value names the file whose content
						// takes its place.
						if(false == m_closeTag){
				    			m_string = ">";
				    			m_fileWriteOutput.write(m_string.getBytes());
							m_closeTag = true;
				    		}
					}
			   	}
		   		else{
		   			// Tags before DeviceDefinition are not copied and return false. The root
		   			// itself is saved at level 0.
		   			if(tagName.equals("DeviceDefinition"))//eliminate partial tags
		   	   		{
						 m_bRootFound = true;
				  			 m_string = "<" + m_currentTag;
						m_fileWriteOutput.write(m_string.getBytes());
					m_tags.add(m_level, m_currentTag);//save tag
				  m_level++;
		   	   		}
		   			else
		   	   			bReturn = false;
		   		}
			} catch (IOException e) {
				LogFile.msg("DeviceImportHandler onBeginTag " + e);
				bReturn = false;
			}
		}

		return bReturn;
	}

	/**
	 * when an attribute is encountered, it is placed whithin the string
	 *
	 * @param attrName String attribute
	 * @param value String value of the attribute
	 * @return TRUE if the attribute was written, FALSE otherwise
	 */
	public boolean onAttribute(String attrName, String value) {
		boolean bReturn = false;
		try{
			// the tag is closed once, after its last attribute, through m_closeTag
			m_string = " " + attrName + "=\"" + ImportHandler.escape(value) + "\"";
			m_fileWriteOutput.write(m_string.getBytes());
			bReturn = true;
		} catch (IOException e) {
			LogFile.msg("DeviceImportHandler onAttribute " + e);
			bReturn = false;
		}
		
		return bReturn;
	}

	/**
	 * onValue method comment.
	 */
	public void onValue(String value) throws UnexpectedXMLValueException {
		m_currentValue = value;
		m_spaceFlag = true; //value taken spaces
		// Import's value goes to the import handler with the current path. Import is not in
		// m_tags, so m_level counts only the tags around it.
		if(m_currentTag.equals("Import"))//if tag is Import, import process is done
			createDomTreeHandler();
		else{
			try{
			    	if(false == m_closeTag){//check if the last thing written was a opening tag
			    		m_string = ">";
			    		m_fileWriteOutput.write(m_string.getBytes());
			    		m_closeTag = true;
			    	}
			    	m_string = ImportHandler.escape(m_currentValue);
				m_fileWriteOutput.write(m_string.getBytes());
			} catch (IOException e) {
				LogFile.msg("DeviceImportHandler onValue " + e);
			}
		}
	}

	/**
	 * 
	 * @param tagName
	 */
	public boolean onEndTag(String tagName) {
		boolean bReturn = childEndTag(tagName);
		if (!bReturn) {
			bReturn = true;
			if(!tagName.equals("Import"))//only importtag is not written in the output
			{
				try
				{   m_importTag = false;//eliminates extra \n when end tag follows Import tag
					if(false == m_closeTag){
						m_string = ">\n";
						m_fileWriteOutput.write(m_string.getBytes());
				    m_closeTag = true;
					}
				    m_level--;
					// The end tag must match the tag saved at this level; a mismatch returns
					// false.
					if(tagName.equals((String)m_tags.get(m_level)))//check that close tag corresponds to open tag
					{
						// Consecutive end tags are separated by a newline.
						if(true == m_endTag){//check if end tag follows an end tag
				    		m_string = "\n";
				    		m_fileWriteOutput.write(m_string.getBytes());
				    	}
						m_endTag = true;
						m_space = "";
						// An element whose value was written closes on the same line, e.g.
						// <a>text</a>.
						if(false == m_spaceFlag){
							for(int i = 0; i < m_level; i++)
								m_space += "\t";
						}
						m_spaceFlag = false;
				    m_tags.set(m_level, null);//remove the close tag value
				    m_string = m_space + "</" + tagName + ">";
				    m_fileWriteOutput.write(m_string.getBytes());
				    // Level 0 means DeviceDefinition has closed. Later tags are skipped until
				    // another root appears.
				    if(m_level ==0)//indication of the close DeviceDefinition tag
					  m_bRootFound= false;
					}
					else
						bReturn = false;
				} catch (IOException e) {
					LogFile.msg("DeviceImportHandler onEndTag " + e);
					bReturn = false;
				}
			}
			else
				m_importTag = true;
		}

		return bReturn;
	}

	public void onDocumentEnd() {
		//destroy cache
		try {
			m_fileWriteOutput.close();
		} catch (IOException e) {
			LogFile.msg("DeviceImportHandler onDocumentEnd " + e);
		}
		m_fileWriteOutput = null;
	}
	protected void createDomTreeHandler() {
		m_handler.domTree( m_currentValue,m_tags,m_level,m_fileWriteOutput);
	}
}
