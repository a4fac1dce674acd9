package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.DebugOutput;

import java.io.InputStream;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The object responsible for parsing XML streams.
 * This parser will utilize the XMLHandlers to store and do stuff with the XML data.
 * It will just send events to the XMLHandlers as they are decoded from the 
 * XML document being parser.
 *
 */
public class XMLStreamParser implements ContentHandler 
{
	/** the handler that receives the parse events */
	protected XMLHandler m_currentHandler = null;
	/** name of the document being parsed; always empty for streams */
	protected String m_currentDocumentName = null;
	/** information about the line and column number we're currently working in */
	protected Locator m_locator = null;
	
	/**
	 * parse a document - the success or failure of the operation will be in the return code
	 * @param handler The handler to use for the data found during the parse
	 * @param stream Stream to parse to XML stream
	 * @return if we got it all parsed or not
	 */
	public boolean parseDocument(XMLHandler handler, InputStream stream) throws XMLParserException 
	{
		// A null handler gives false without reading the stream.
		boolean bReturn = false;
		// verify that we have a handler
		if( handler != null )
		{
			try
			{
				// preload the stream
				m_currentHandler = handler;

				// A stream has no file name, so the handler always receives an empty name.
				m_currentDocumentName = "";
				
				// create part of the data tree and parse it - set ourselves up as the content handler
				SAXParser theParser = new SAXParser();				
				// do not resolve external entities
				theParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				theParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				theParser.setContentHandler(this);
				InputSource theSource = new InputSource(stream);
				// Blocks until the whole document is read. An exception from any callback ends the
				// parse here.
				theParser.parse(theSource);
				
				// note that parse will block until the entire document is traversed
				// therefore, when we do return, we will have everything we needed done by the parser
				
				// all done with it!
				bReturn = true;
			}
			catch (Exception ex)
			{
				// This class keeps no last-error field. The failure text exists only in this log
				// line and in the thrown exception.
				DebugOutput.println( "> XMLParser, parseDocument(): exception thrown: " + ex.toString(), 1);
				DebugOutput.printStackTrace( ex, 1);
				// go ahead and throw an exception so that we know what happened
				throw new XMLParserException("Parse failed: " + ex.toString());
			}
		}
		
		// True only after a full parse. False only for a null handler, because failures throw.
		return(bReturn);
	}


	/**
	 * ContentHandler implementation - documentStart
	 * used to setup the parser for when a document has been found
	 */
	public void startDocument() throws SAXException 
	{
		m_currentHandler.onDocumentStart( m_currentDocumentName );
	}
	
	/**
	 * ContentHandler implementation - endDocument
	 * used to know that we're now all done with the document
	 */
	public void endDocument() throws SAXException 
	{
		try
		{
			m_currentHandler.onDocumentEnd();
		}
		catch (Exception ex)
		{
			// Any exception from onDocumentEnd, checked or not, is wrapped so the parse stops.
			throw new SAXException( "endDocument error", ex );
		}
	}
	
	/**
	 * ContentHandler implementation - startElement
	 * used when another tag is being processed
	 */
	public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException 
	{
		// just pass the tag off to the current handler to deal with
		if( m_currentHandler.onBeginTag(localName) == true )
		{
			if( atts != null )
			{
				// if there are attributes, loop through them
				for(int iIndex=0; iIndex < atts.getLength(); iIndex++ )
				{
					// and send them along
					m_currentHandler.onAttribute( atts.getLocalName(iIndex), atts.getValue(iIndex) );
				}
			}
		}
		else
		{
			// got a tag we didn't expect. throw an exception so 
			// that we know we're broken
			DebugOutput.println( "> XMLParser, startElement(): tag not handled properly: " + rawName, 1);
			// Throwing here aborts the rest of the document. No later callbacks run.
			throw new SAXException( "Unexpected Tag: " + rawName);
		}
	}
	
	/**
	 * ContentHandler implementation - endElement
	 * used when the end to a group of elements is found
	 */
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException 
	{
		// pass it off to the current data handler to see if it was a tag they cared about
		if( m_currentHandler.onEndTag(localName) == false )
		{
			// a tag that we don't want was sent in, so let 'em know about it
			DebugOutput.println( "> XMLParser, endElement(): tag not handled properly: " + rawName, 1);
			throw new SAXException( "end tag "+rawName+" wasn't handled" );
		}
	}

	/**
	 * ContentHandler implementation - characters
	 * used when we want to parse some character data. This is surprisingly 
	 * obnoxious to deal with. 
	 */
	public void characters(char[] characters, int start, int length) throws SAXException 
	{
		// grab new string from only the part that's needed from the buffer
		String theValue = new String(characters, start, length);
		// make sure we have some value
		if( theValue.trim().length() > 0 )
		{
			// Text of one element may come in several chunks. Each non-blank chunk is trimmed and
			// sent on its own, and whitespace-only chunks are skipped.
			try
			{
				// send it along
				m_currentHandler.onValue(theValue.trim());
			}
			catch( UnexpectedXMLValueException ex )
			{
				// Only UnexpectedXMLValueException is wrapped here. Other exceptions from onValue
				// propagate from parse unchanged.
				throw new SAXException( "XMLParser: characters: ", ex );
			}
		}
	}

	// remaining ContentHandler callbacks; only the locator is kept
	public void ignorableWhitespace( char[] characters, int start, int length) throws SAXException {}
	public void processingInstruction( String target, String data) throws SAXException {}
	public void setDocumentLocator(Locator locator)
	{
		m_locator = locator;
	}
	public void skippedEntity(String name) throws SAXException {}
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}
	public void endPrefixMapping(String prefix) throws SAXException {}
	
}
