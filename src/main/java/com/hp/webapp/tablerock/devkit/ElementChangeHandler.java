/*
 * Records which element names each listener cares about, and calls back only the listeners whose
 * name set holds the element that changed. Listeners are added or trimmed through the synchronized
 * add and remove methods, which edit the map in place. fireElementChangeEvent and isElement scan a
 * copy of the map, so a callback that adds or removes listeners does not disturb the running loop.
 * The two-argument remove drops a listener from the map once its set becomes empty.
 */
package com.hp.webapp.tablerock.devkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, for each listener, the set of element names it watches. Adding and removing run under
 * this object's lock; firing and lookups work on a copy of the map taken under it. The copy is
 * shallow, so the name sets themselves are shared.
 */
public class ElementChangeHandler implements Cloneable
{
  /**
   * Maps each ElementChangeListener to the Set of element names it watches; since the listener is
   * the key, it appears at most once.
   */
  protected HashMap m_listeners;

  public ElementChangeHandler() {
    m_listeners = new HashMap();
  }

  /**
   * When the listener is already present, the names are merged into its existing set, so adding a
   * name twice keeps one copy. A new listener gets its own HashSet copy of elemNames. Null or
   * empty names throw instead of registering anything, and the returned Map is always null.
   */
  public synchronized Map addElementChangeListener(ElementChangeListener listener, Set elemNames) throws ElementChangeListenerException {
    if ((elemNames != null) && (!(elemNames.isEmpty()))) {
      if (m_listeners.containsKey(listener)) {
        Set elemSet = (Set)m_listeners.get(listener);
        elemSet.addAll(elemNames);
      } else {
        Set elemSet = new HashSet(elemNames);
        m_listeners.put(listener, elemSet);
      }
      return null;
    }
    throw new ElementChangeListenerException("No Element Names Given");
  }

  /**
   * Drops the listener together with all its names and returns whether any listener is left; an
   * unknown listener changes nothing.
   */
  public synchronized boolean removeElementChangeListener(ElementChangeListener listener)
  {
    Set elemSet = (Set)m_listeners.remove(listener);
    if (elemSet != null) {
      elemSet.clear();
    }
    return (!(m_listeners.isEmpty()));
  }

  /**
   * Removes only the given names. For example, a listener watching {a, b} asked to drop {a} keeps
   * {b}, while dropping {a, b} also removes the listener. Returns whether any listener remains.
   */
  public synchronized boolean removeElementChangeListener(ElementChangeListener listener, Set elements) {
    Set elemSet = (Set)m_listeners.get(listener);
    if (elemSet != null) {
      elemSet.removeAll(elements);
      if (elemSet.isEmpty()) {
        m_listeners.remove(listener);
      }
    }
    return (!(m_listeners.isEmpty()));
  }

  public HashMap getListeners() {
    synchronized (this) {
      return ((HashMap)m_listeners.clone());
    }
  }

  public boolean hasListeners() {
    return (!(m_listeners.isEmpty()));
  }

  public boolean isListener(ElementChangeListener that) {
    return m_listeners.containsKey(that);
  }

  public void fireElementChangeEvent(String elemName, Object oldValue, Object newValue)
  {
    ElementChangeEvent theEvent = new ElementChangeEvent(this, elemName, oldValue, newValue);
    HashMap theListeners = null;

    synchronized (this) {
      theListeners = (HashMap)m_listeners.clone();
    }
    // Every listener whose set holds elemName receives the same event object, in HashMap iteration
    // order.
    Iterator iter = theListeners.keySet().iterator();
    while (iter.hasNext()) {
      ElementChangeListener thisListener = (ElementChangeListener)iter.next();
      Set elemSet = (Set)theListeners.get(thisListener);
      if (elemSet.contains(elemName)) {
        thisListener.elementChange(theEvent);
      }
    }
    theListeners = null;
    theEvent = null;
  }

  public boolean isElement(String elemName) {
    Iterator listenerItor = null;
    HashMap theListeners = null;

    synchronized (this) {
      theListeners = (HashMap)m_listeners.clone();
    }
    listenerItor = theListeners.keySet().iterator();
    while (listenerItor.hasNext()) {
      ElementChangeListener thisListener = (ElementChangeListener)listenerItor.next();
      Set elemSet = (Set)theListeners.get(thisListener);
      if (elemSet.contains(elemName)) {
        theListeners = null;
        return true;
      }
    }
    theListeners = null;
    return false;
  }
}
