package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.LogFile;
import com.hp.webapp.tablerock.devkit.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportHandler {
	protected FileOutputStream m_fileWriteImport = null;//output to create file
	protected Vector m_tagList;				//list of tags to recurse for copying the file
	/**
	 * Parsed documents are kept by file name, so a file imported more than once is parsed once. A
	 * failed parse is not cached.
	 */
	protected HashMap m_domTree = new HashMap();//dom tree to cache all involved files
	protected int m_currentLevel;			//to count down too get the correct tag
	protected int m_finalLevel;				//indicator to stop traversing the tree
	protected boolean m_brother;				//sign that a brother node is involved
	protected boolean m_copy;				//sign that all nodes then on are involved

	public void domTree(String file, Vector tags, int level, FileOutputStream write) {
		Document doc = null;
		m_fileWriteImport = write;
		// Index of the deepest tag in the path. Path [DeviceDefinition, Group] with level 2 gives
		// 1, and the children of the matching Group element are copied.
		m_finalLevel = level - 1;
		m_currentLevel = 0;
		m_brother = false;
		m_copy = false;
		m_tagList = tags;
		if(m_domTree.containsKey(file)){//check if the file has already been parse
			doc = (Document)m_domTree.get(file);
		}else{
			try {
				// XML parsing.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setValidating(false);
				// no external entities are resolved
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();

				// File as a dom tree. A relative name is taken from the HomePath folder, as
				// XMLParser takes the definition's own name.
				File theFile = new File(file);
				if (!theFile.isAbsolute())
					theFile = new File(Preferences.getValue("HomePath") + file);
				doc = db.parse(theFile);
				m_domTree.put(file, doc);
			}	catch (Exception e) {
				LogFile.msg( file + " could not be parsed. Constructor failed");	
				doc = null;
			}
		}
	
		if (doc != null)
			getImportText(doc);//traverse the tree to find matching terms
	}
	
	/**
	 * Search mode follows the tag path down the tree, one level per match; copy mode writes nodes.
	 * Only element and text nodes are written; comments, CDATA and processing instructions are
	 * dropped.
	 */
	protected void getImportText(Node n){
		String text;
		int type = n.getNodeType();
		switch(type){
		case Node.DOCUMENT_NODE:
			getImportText(((Document)n).getDocumentElement());
			break;
		case Node.ELEMENT_NODE:
			if(false == m_copy){
				String nodeName = n.getNodeName();
				String tagName = (String)m_tagList.get(m_currentLevel);
				if(nodeName.equals(tagName) && (false == m_brother)){
					if(m_currentLevel == m_finalLevel){
						NodeList children = n.getChildNodes();
				    	if (children != null) {
				    		m_copy = true;
				    		int len = children.getLength();
				    		for (int i = 0; i < len; i++)
				    			getImportText(children.item(i));
				    	}
				    // Cleared before the end-tag check below, so the matched element's own tags
				    // are not written, only its content.
				    m_copy = false;
				    }
					else{				   	
						NodeList children = n.getChildNodes();
					if (children != null) {
					int len = children.getLength();
					for (int i = 0; i < len; i++) {
					Node child = children.item(i);
					// Descends into the first element child only; the other children are reached
					// by the sibling search.
					if(Node.ELEMENT_NODE == child.getNodeType()){
					m_currentLevel++;
					getImportText(child);//search children
					break;
					}
					}
					}
					else{
						m_brother = true;
						getImportText(n);
					}
					}
					break;					
				}							
				else{
					// On no match, or with m_brother set, try the next element sibling. When
					// siblings run out, step up to the parent and continue with its siblings; at the
					// root the search ends.
					Node brotherNode= n;
					while(true){
						brotherNode = brotherNode.getNextSibling();
						if(brotherNode == null){
							Node parentNode = n.getParentNode();//parent node
							if(Node.ELEMENT_NODE == parentNode.getNodeType()){
									m_currentLevel--;
									if(m_currentLevel != 0){//check if down the tree
										m_brother = true;//forces to look next sibling
										getImportText(parentNode);
										break;
									}
							}
							break;
						}
						else if(Node.ELEMENT_NODE == brotherNode.getNodeType()){
								m_brother = false;
								getImportText(brotherNode);//search brother
								break;
						}
					}//end while
					break;
				}
			}//end if
			else{
				try {
					text = "<" + n.getNodeName();
					m_fileWriteImport.write(text.getBytes());//write tag
					NamedNodeMap attrs = n.getAttributes();
					for (int i = 0; i < attrs.getLength(); i++) {
						Node attr = attrs.item(i);
						text = " " + attr.getNodeName() +
						"=\"" + escape(attr.getNodeValue())+"\"";//attribute
						m_fileWriteImport.write(text.getBytes());
					}
			text = ">";
			m_fileWriteImport.write(text.getBytes());//write end of tag sign
		} catch (IOException e) {
			LogFile.msg("ImportHandler " + e);
		}	    	
		NodeList children = n.getChildNodes();
    	if (children != null) {
    	m_copy = true;
    		int len = children.getLength();
    		for (int i = 0; i < len; i++)
    			getImportText(children.item(i));
    		}
			}
			break;
		// Text is reached only during copy, since the search recurses into elements only.
		case Node.TEXT_NODE:
			try{
				text = escape(n.getNodeValue());
				m_fileWriteImport.write(text.getBytes());//put text if file to be write
			} catch (IOException e) {
				LogFile.msg("ImportHandler " + e);
			}
			break;		
		}
		// In copy mode every element written above gets its end tag after its children.
		if(type == Node.ELEMENT_NODE && true == m_copy){
			try {
				text = "</" + n.getNodeName() + ">";
				m_fileWriteImport.write(text.getBytes());//write end tag
			} catch (Exception e) {
				LogFile.msg("ImportHandler " + e);		
			} 
		}
	}

	/**
	 * Escapes a text or attribute value, which the parsers hand on decoded, so that it is written
	 * back as well-formed XML.
	 */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
