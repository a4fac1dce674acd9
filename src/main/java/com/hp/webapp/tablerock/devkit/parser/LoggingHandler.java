package com.hp.webapp.tablerock.devkit.parser;

import java.io.PrintStream;

/**
 * This is an example implementation of a
 * decorator for XMLHandler's.  This one gives
 * debug output for all the actions of XMLHandlers.
 * Use it as an example for creation of a decorator for you
 * to use for debugging your own XMLHandler's.
 */
public class LoggingHandler extends XMLHandler
{
    /**
     * The one-argument constructor keeps this default.
     */
    protected PrintStream m_out     = System.out;
    protected XMLHandler   m_handler;

	/**
	 * LoggingHandler constructor comment.
	 */
	public LoggingHandler(PrintStream out, XMLHandler handler) {
		super();
		m_out = out;
		setHandler(handler);
	}

	/**
	 * LoggingHandler constructor comment.
	 */
	public LoggingHandler(XMLHandler handler) {
		super();
		setHandler(handler);
	}

	/**
	 * helper method for constructors
	 *
	 */
	protected void setHandler(XMLHandler handler) {
		// A null handler is replaced by a plain XMLHandler, so every callback has a target.
		if (handler == null)
		{
		    handler = new XMLHandler();
		}
		m_handler = handler;
	}
	
	/**
	 * onValue method comment.
	 */
	public void onValue( String value ) throws UnexpectedXMLValueException
	{
	    // Each callback is logged before it is delegated, so the log line appears even if the
	    // wrapped handler throws.
	    m_out.println( "onValue: " + value );
        m_handler.onValue( value );
	}

	/**
	 * onDocumentStart method comment.
	 */
	public void onDocumentStart( String documentName )
	{
	    m_out.println( "onDocumentStart: " + documentName );
	    m_handler.onDocumentStart( documentName );
    }
    /**
     * onEndTag method comment.
     */
    public boolean onEndTag(String tagName)
    {
        m_out.println("onEndTag: " + tagName);
        return m_handler.onEndTag( tagName );
    }

    /**
     * onDocumentEnd method comment.
     */
    public void onDocumentEnd()
    {
        m_out.println("onDocumentEnd");
        m_handler.onDocumentEnd();
    }

    /**
     * getValue method comment.
     */
    public Object getValue()
    {
        // Logged after delegating, since the logged text is the returned value.
        Object value = m_handler.getValue();
        m_out.println("getValue: " + value);
        return value;
    }

    /**
     * onAttribute method comment.
     */
    public boolean onAttribute(String attrName, String value)
    {
        m_out.println("onAttribute: " + attrName + " = " + value);
        return m_handler.onAttribute(attrName, value);
    }

    /**
     * onBeginTag method comment.
     */
    public boolean onBeginTag(String tagName)
	{
	    m_out.println("onBeginTag: " + tagName);
	    return m_handler.onBeginTag(tagName);
	}
}
