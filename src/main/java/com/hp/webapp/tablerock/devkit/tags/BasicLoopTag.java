package com.hp.webapp.tablerock.devkit.tags;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------------------------
/**
 * Base of the tags that evaluate their body once per key of iterator(). For each pass the
 * object get(key) gives is stored in the page under the tag's id.
 *
 * @see DeviceEnumLoopTag
 */
public abstract class BasicLoopTag extends TagSupport {
	/** the keys still to be visited */
	protected Iterator m_keys = null;

	protected abstract Object get(String key);

	protected abstract Iterator iterator();

	public int doStartTag() throws JspException {
		m_keys = iterator();
		return nextPass() ? EVAL_BODY_INCLUDE : SKIP_BODY;
	}

	public int doAfterBody() throws JspException {
		return nextPass() ? EVAL_BODY_AGAIN : SKIP_BODY;
	}

	/**
	 * Stores the next key's object under id.
	 * @return false when no key is left
	 */
	private boolean nextPass() {
		if (m_keys == null || !m_keys.hasNext())
			return false;

		Object theObject = get((String)m_keys.next());
		if (id != null) {
			if (theObject != null)
				pageContext.setAttribute(id, theObject);
			else
				pageContext.removeAttribute(id);
		}
		return true;
	}

	public void release() {
		m_keys = null;
		super.release();
	}
}
//----------------------------- End of BasicLoopTag.java ------------------------------
