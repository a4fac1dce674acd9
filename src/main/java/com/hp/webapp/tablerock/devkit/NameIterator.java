package com.hp.webapp.tablerock.devkit;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
  *	This class wraps an iterator that is returning an ordered set of Strings.
  *  If the filterString is not null, then the iterator filters the sequence
  *  of returned values based on the filterString and throws a NoSuchElementException
  *  when no more matching elements are found.
 */
public class NameIterator
 implements Iterator
{
	public NameIterator(String filterString, Set keySet)
	{
		m_iter = keySet.iterator();
		m_filterString = filterString;
		m_hasNext = false;
	}

	public boolean hasNext()
	{
		// Without a filter, calls go straight to the wrapped iterator and m_nextName is not used.
		if (null == m_filterString)
			m_hasNext = m_iter.hasNext();
		else if (!m_hasNext)
		{
			// has next hasn't been called before -- move forward to find the next match
			// to determine whether hasNext
			m_hasNext = findNextMatch();
		}
		return m_hasNext;
	}

	public Object next()
	throws NoSuchElementException
	{
		Object oReturn = null;
		if (null == m_filterString)
			oReturn = m_iter.next();
		else
		{
			// next() called without hasNext() runs the search itself.
			if (!m_hasNext)
			{
				// hasNext wasn't called or hasNext was called but there were no matches
				if (!findNextMatch())
					throw new NoSuchElementException("No more matching elements");
			}
			// prepare m_hasNext for next call --
			// hasNext will move on to the next match
			// and update m_nextName
			m_hasNext = false;
			oReturn = m_nextName;
		}
		return oReturn;
	}

	protected boolean findNextMatch()
	{
		boolean bReturn = false;
		if (null != m_filterString)
		{
			while(m_iter.hasNext())
			{
				m_nextName = (String)m_iter.next();
				// Matching is case-sensitive and by substring, so filter "AB" matches "XABY".
				if (-1 != m_nextName.indexOf(m_filterString))
				{
					// found the next match, set variables and break
					bReturn = true;
					break;
				} // end if
			} // end while
		} // end if
		else
		{
			// no filter: take the next value if there is one
			bReturn = m_iter.hasNext();
			if (bReturn)
				m_nextName = (String)m_iter.next();
		}
		// set for future calls to hasNext()
		m_hasNext = bReturn;

		return bReturn;
	}

	public void remove()
	throws IllegalStateException, UnsupportedOperationException
	{
		throw new UnsupportedOperationException("Method remove() not supported");
	}

	protected Iterator m_iter;
	protected String m_nextName;
	protected boolean m_hasNext;
	protected String m_filterString;
}
