package com.hp.webapp.tablerock.devkit.tags;

import com.hp.webapp.tablerock.devkit.IwebAppContainer;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------------------------
/**
 * Base of the tags that stand for a container of elements, a device or an attribute. The
 * subclass finds the container; when it is found, this tag is stored in the page under its id
 * and its body is included, so nested tags reach the container through it.
 *
 * @see DeviceTag
 * @see AttributeTag
 * @see ElementTag
 */
public abstract class ContainerTag extends TagSupport implements IwebAppContainer {
	/** the container this tag stands for */
	protected IwebAppContainer m_container = null;

	/**
	 * Finds the container and sets m_container.
	 * @return true when it was found
	 */
	public abstract boolean findContainer();

	public int doStartTag() throws JspException {
		if (!findContainer())
			return SKIP_BODY;

		if (id != null)
			pageContext.setAttribute(id, this);
		return EVAL_BODY_INCLUDE;
	}

	public Object getElement(String elemName) {
		return m_container.getElement(elemName);
	}

	public Iterator getNameIterator(String nameFilter) {
		return m_container.getNameIterator(nameFilter);
	}

	public void release() {
		m_container = null;
		super.release();
	}
}
//----------------------------- End of ContainerTag.java ------------------------------
