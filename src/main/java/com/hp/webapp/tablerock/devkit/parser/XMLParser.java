package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.DebugOutput;
import com.hp.webapp.tablerock.devkit.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The object responsible for parsing XML files.
 * This parser will utilize the XMLHandlers to store and do stuff with the XML data.
 * It will just send events to the XMLHandlers as they are decoded from the 
 * XML document being parser.
 *
 */
public class XMLParser implements ContentHandler 
{
	/** the handler that receives the parse events */
	protected XMLHandler m_currentHandler = null;
	/** will tell us what filename is being parsed */
	protected String m_currentDocumentName = null;
	/** information about the line and column number we're currently working in */
	protected Locator m_locator = null;
	/** error information for the calling application to know what happened */
	protected String m_lastError = null;

	
	/**
	 * parse a document - the success or failure of the operation will be in the return code
	 * @param handler The handler to use for the data found during the parse
	 * @param documentName Filename to use for parsing
	 * @return if we got it all parsed or not
	 */
	public boolean parseDocument(XMLHandler handler, String documentName) throws XMLParserException 
	{
		boolean bReturn = false;
		// XMLParserException, including one coming back from parseStream, is rethrown as is, so
		// m_lastError is prefixed only once. Any other exception is logged, recorded and wrapped.
		try
		{
			// preload the document
			m_currentDocumentName = documentName;
			// A relative name is resolved against the HomePath preference. An empty result means
			// no file or directory exists at the resolved path.
			String filename = verifyFilename(documentName);
			// the document could not be found
			if( filename.equals("") )
			{
				DebugOutput.println("XMLParser: ParseDocument: parsing failed with file: " + filename, 1);

				// go ahead and throw an exception so that we know what happened
				throw new XMLParserException("Parse failed: Device folder and files not found.");	
			}
			FileInputStream  fileInput = new FileInputStream(filename); 
			// parseStream returns false only for a null handler. Every parse failure arrives here
			// as an exception instead.
			bReturn = parseStream(handler, fileInput);
		}
		catch (XMLParserException ex)
		{
			// dont do much here, just want to pass this up to the hierarchy
			throw ex;
		}
		catch (Exception ex)
		{
			DebugOutput.println( "> XMLParser, parseDocument(): exception thrown: " + ex.toString(), 1);
			DebugOutput.printStackTrace( ex, 1);
			// Keeps any detail a callback stored before throwing, after " - ". When nothing was
			// stored, the text ends in " - null".
			m_lastError = ex.toString() + " - " + m_lastError;
			// go ahead and throw an exception so that we know what happened
			throw new XMLParserException("Parse failed: " + ex.toString());
		}
		return(bReturn);
	}

	/**
	 * parse a stream directly - the success or failure of the operation will be in the return code
	 * @param handler The handler to use for the data found during the parse
	 * @param theStream Stream to parse to XML file
	 * @return if we got it all parsed or not
	 */
	public boolean parseStream(XMLHandler handler, InputStream theStream)  throws XMLParserException 
	{
		// A null handler gives false without touching any field or reading the stream.
		boolean bReturn = false;
		// verify that we have a handler
		if( handler != null )
		{
			try
			{
				// preload the stream
				m_currentHandler = handler;

				// create part of the data tree and parse it - set ourselves up as the content handler
				SAXParser theParser = new SAXParser();				
				// do not resolve external entities
				theParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				theParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Callbacks land on this object and are forwarded through m_currentHandler and
				// m_currentDocumentName. Both are instance fields, so one XMLParser must not run
				// two parses at the same time.
				theParser.setContentHandler(this);
				InputSource theSource = new InputSource(theStream);
				// A SAXException thrown from any callback below ends the parse here and is caught
				// by the catch block.
				theParser.parse(theSource);
				
				// note that parse will block until the entire document is traversed
				// therefore, when we do return, we will have everything we needed done by the parser
				
				// all done with it!
				bReturn = true;
			}
			catch (Exception ex)
			{
				DebugOutput.println( "> XMLParser, parseStream(): exception thrown: " + ex.toString(), 1);
				DebugOutput.printStackTrace( ex, 1);
				// Callbacks set m_lastError before throwing, so the result reads as the outer
				// exception text followed by the callback's detail.
				m_lastError = ex.toString() + " - " + m_lastError;
				// go ahead and throw an exception so that we know what happened
				throw new XMLParserException("Parse failed: " + ex.toString());
			}
		}
		
		// True only after a full parse. False only when the handler is null.
		return(bReturn);
	}

	/**
	 * retrieve the last error that happened with the parser. 
	 * @return string description of the error the parse encountered
	 */
	public String getLastError()
	{
		// Null until the first error. It is never cleared, so after a later successful parse it
		// still holds the earlier error.
		return(m_lastError);
		
	}

	/**
	 * ContentHandler implementation - documentStart
	 * used to setup the parser for when a document has been found
	 */
	public void startDocument() throws SAXException 
	{
		// m_currentDocumentName is set only by parseDocument. When parseStream is called directly,
		// this passes the name left by the last parseDocument, or null.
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
			// Overwrites rather than prefixes any earlier error text.
			m_lastError = "endDocument error: " + ex.toString();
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
			// Attributes are forwarded only after the handler accepts the tag. Rejecting it stops
			// the whole parse.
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
			m_lastError = "XMLParser: startElement: (" +rawName+") tag not handled properly";
			// Messages use the raw name while the handler saw the local name, so a prefixed tag
			// shows its prefix only here.
			DebugOutput.println( "> XMLParser, startElement(), Unexpected Tag: " + rawName, 1);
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
			m_lastError = "XMLParser: endElement: "+rawName+" wasn't handled";
			DebugOutput.println( "> XMLParser, endElement(), end tag "+rawName+" wasn't handled", 1);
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
			// SAX may split one element's text over several calls. Each non-blank piece is trimmed
			// and sent separately, and whitespace-only pieces are dropped.
			try
			{
				// send it along
				m_currentHandler.onValue(theValue.trim());
			}
			catch( UnexpectedXMLValueException ex )
			{
				// Only UnexpectedXMLValueException is recorded here. Any other exception from
				// onValue leaves parse unwrapped and is recorded by parseStream instead.
				m_lastError = ex.toString();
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
	
	/**
	 * verify that the file we found can be found
	 * @param initFilename filename we want to look at
	 * @return the file name that we need to use (will have the full path), or an empty
	 * string if the file can't be found
	 */
	private String verifyFilename( String initFilename )
	{
		File theFile = new File(initFilename);
		// quick check - is the input path absolute?
		if( !theFile.isAbsolute() )
		{
			// The two strings are joined with no separator, so HomePath must end with one. For
			// example, "/opt/app/" + "dev/a.xml" gives "/opt/app/dev/a.xml".
			theFile = new File( Preferences.getValue("HomePath") + initFilename);
		}
		// A directory also passes this check. It then fails when opened and surfaces as a general
		// exception in parseDocument.
		if( theFile.exists() )
		{
			// got it!
			initFilename = theFile.getAbsolutePath();
		}
		else
		{
			// couldn't find the file, so return an empty string
			initFilename = "";
		}
		return initFilename;
	}
	
}
