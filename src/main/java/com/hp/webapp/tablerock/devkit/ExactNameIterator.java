/*
 * Narrows a name iterator to names in which the filter appears as a whole dot-separated segment.
 * For example, filter "b" matches "b", "b.c", "a.b.c" and "a.b", but not "ab.c"; with a null
 * filter every name passes. findNextMatch advances the shared iterator and leaves the found name
 * and the hasNext flag in the inherited fields.
 */
package com.hp.webapp.tablerock.devkit;

import java.util.Set;
import java.util.TreeSet;

public class ExactNameIterator extends NameIterator
{
  public ExactNameIterator(String filter, Set keyset)
  {
    super(filter, keyset);
  }

  /**
   * Continues from the other iterator's position instead of restarting, and m_hasNext stays false
   * until findNextMatch runs.
   */
  public ExactNameIterator(NameIterator that) {
    super(that.m_filterString, new TreeSet());

    this.m_iter = that.m_iter;

    this.m_hasNext = false;
  }

  protected boolean findNextMatch() {
    boolean bReturn = false;
    String BOLMatch = this.m_filterString + ".";
    String middleMatch = "." + this.m_filterString + ".";
    String EOLMatch = "." + this.m_filterString;
    if (this.m_filterString != null) {
      while (this.m_iter.hasNext()) {
        this.m_nextName = ((String)this.m_iter.next());
        if ((this.m_nextName.startsWith(BOLMatch)) || (-1 != this.m_nextName.indexOf(middleMatch)) || (this.m_nextName.endsWith(EOLMatch)) || (this.m_nextName.equals(this.m_filterString)))
        {
          bReturn = true;
          break;
        }
      }
    } else {
      bReturn = this.m_iter.hasNext();
      if (bReturn) {
        this.m_nextName = ((String)this.m_iter.next());
      }
    }
    this.m_hasNext = bReturn;
    return bReturn;
  }
}
