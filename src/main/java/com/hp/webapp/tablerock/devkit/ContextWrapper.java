package com.hp.webapp.tablerock.devkit;

import javax.servlet.ServletContext;

/**
 * ContextWrapper:
 * optionally wraps a ServletContext for storing some of the current environment.
 * For example:
 * <pre>
 * new ContextWrapper(servletContext);
 * </pre>
 *
 */

public class ContextWrapper
{
    public ContextWrapper(ServletContext context)
    {
        m_context = context;
    }
    /**
     * The context stays null until setContext is called.
     */
    public ContextWrapper()
    {
        m_context = null;
    }
    
    /**Set this wrapper's reference to a ServletContext.
      * @param context The ServletContext to reference.
      */
    public void setContext(ServletContext context)
    {
        m_context = context;
    }
    
    /**Return this wrapper's reference to a ServletContext.
      * @return The ServletContext that's been stored.
      */
    public ServletContext getContext()
    {
        return m_context;
    }
    
    public String toString()
    {
        // String.valueOf prints "null" for a missing context instead of throwing.
        return "Context Wrapper: "+String.valueOf(m_context);
    }
    
    protected ServletContext m_context;
}
