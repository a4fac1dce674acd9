/*
 * Flattens nested XML elements into a map of dotted paths to their text values, leaving out the
 * root element's name. Begin tags extend the path on m_nameStack and end tags pop it. An ID
 * element's value is spliced into its parent's path, so siblings with different IDs get separate
 * keys. For example, <Config><Item><ID>5</ID><Name>x</Name></Item></Config> stores "Item.5.Name" =
 * "x".
 */
package com.hp.webapp.tablerock.devkit.parser;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Rebuild strings as Dot.Delimetered.Hierchial.Strings  
 *  
 */
public class AttributeHandler extends XMLHandler {
	protected TreeMap m_container;
	protected Stack m_nameStack;
	protected Stack m_tagStack;
	protected boolean m_bID;
	/**
	 * AttributeHandler constructor comment.
	 */
	public AttributeHandler(TreeMap container) {
		super();
		m_container = container;
		m_nameStack = new Stack();
		m_tagStack = new Stack();
		m_bID = false;
	}
	/**
	 * onBeginTag method comment.
	 */
	public boolean onBeginTag(String tagName) {
		boolean bReturn = true;
		String currentName = null;
		if (m_nameStack.empty())
			currentName = tagName;
		else
			currentName = (String)m_nameStack.peek() + "." + tagName;
		// The outermost tag gets no entry on the name stack, so its name never prefixes any key.
		if(false == (m_tagStack.empty()))
				m_nameStack.push(currentName);
		m_tagStack.push(tagName);
		if (0 == tagName.compareToIgnoreCase("ID"))
			m_bID = true;

		return bReturn;
	}


	/**
	 * onEndTag method comment.
	 */
	public boolean onEndTag(String tagName) {
		boolean bReturn = false;
		if (tagName.equals((String)m_tagStack.peek())) {
			try {
				m_nameStack.pop();
				m_tagStack.pop();
			}
			catch (EmptyStackException e) {
			}
			bReturn = true;
		}
		return bReturn;
	}


	/**
	 * onValue method comment.
	 */
	public void onValue(String value) throws UnexpectedXMLValueException {
		if (m_bID) {
			String idName = null;
			String parentName = null;
			try {
				// This pops the ID element's own path, then rewrites the parent beneath it ("Item"
				// becomes "Item.5"). Both are pushed back so that the ID end tag pops only
				// "Item.ID".
				idName = (String)m_nameStack.pop();
			}
			catch (EmptyStackException e) {
				idName = value;
			}
			try {
				parentName = (String)m_nameStack.pop() + "." + value;
			}
			catch (EmptyStackException e) {
				parentName = value;
			}
			m_nameStack.push(parentName);
			m_nameStack.push(idName);
			m_bID = false;
		}
		else
			m_container.put((String)m_nameStack.peek(), value);
	}
}
