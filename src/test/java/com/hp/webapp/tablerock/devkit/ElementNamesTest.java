/*
 * Tests ElementChangeHandler, which keeps each listener with the set of element names it watches
 * and delivers fired events only to listeners of that name. It also tests two name iterators that
 * pick keys out of a set, one by substring and one by whole dotted segment. Recorder turns each
 * event into "name:old->new" so the events received can be compared as a list of strings. One test
 * adds and removes listeners while another thread fires events, and checks that firing never
 * throws.
 */
package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Element change listeners and the name iterators that select element names.
 */
public class ElementNamesTest
{
    /**
     * Returns a mutable HashSet, so the test can check that the handler leaves the set it was
     * given unchanged.
     */
    private static Set names(String... names)
    {
        return new HashSet(Arrays.asList(names));
    }

    private static class Recorder implements ElementChangeListener
    {
        List m_changes = new ArrayList();

        public void elementChange(ElementChangeEvent evt)
        {
            // Old and new values are joined as strings; a null value shows as "null".
            m_changes.add(evt.getElemName() + ":" + evt.getOldValue() + "->" + evt.getNewValue());
        }
    }

    @Test
    public void listenersHearOnlyTheNamesTheyWatch() throws Exception
    {
        ElementChangeHandler handler = new ElementChangeHandler();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        try {
            // An empty name set is rejected with ElementChangeListenerException, and the listener
            // is not registered.
            handler.addElementChangeListener(first, new HashSet());
            fail("no names");
        }
        catch (ElementChangeListenerException ex) {
        }
        assertFalse(handler.hasListeners());

        Set watched = names("Status");
        handler.addElementChangeListener(first, watched);
        // A second add for the same listener adds names instead of replacing them, so first hears
        // both Status and PageCount.
        handler.addElementChangeListener(first, names("PageCount"));
        handler.addElementChangeListener(second, names("Status", "Contact"));
        // Passing watched to the handler leaves its contents unchanged.
        assertEquals(names("Status"), watched);

        handler.fireElementChangeEvent("Status", "Ready", "Busy");
        handler.fireElementChangeEvent("PageCount", "1", "2");
        // No listener watches "Other", so this event is recorded nowhere.
        handler.fireElementChangeEvent("Other", "a", "b");
        assertEquals(Arrays.asList("Status:Ready->Busy", "PageCount:1->2"), first.m_changes);
        assertEquals(Arrays.asList("Status:Ready->Busy"), second.m_changes);

        // removing some names keeps the listener, removing its last name or all of it drops it
        assertTrue(handler.removeElementChangeListener(first, names("Status")));
        // first no longer watches Status, so its count stays at the two earlier events.
        handler.fireElementChangeEvent("Status", "Busy", "Ready");
        assertEquals(2, first.m_changes.size());
        assertTrue(handler.isListener(first));
        assertTrue(handler.removeElementChangeListener(first, names("PageCount")));
        assertFalse(handler.isListener(first));
        // isElement is true while any listener watches the name; Contact is watched only by
        // second.
        assertTrue(handler.isElement("Contact"));
        // Removing the whole listener returns false here, yet Contact stops being watched
        // afterwards, so second has been dropped.
        assertFalse(handler.removeElementChangeListener(second));
        assertFalse(handler.isElement("Contact"));
    }

    @Test
    public void listenersComeAndGoWhileEventsFire() throws Exception
    {
        ElementChangeHandler handler = new ElementChangeHandler();
        // Five hundred listeners make each fire walk a long list, which widens the window in which
        // adds and removes overlap with it.
        for (int i = 0; i < 500; i++)
            handler.addElementChangeListener(new Recorder(), names("Other"));
        List failures = new ArrayList();
        Thread firing = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++)
                    handler.fireElementChangeEvent("Status", "a", "b");
            }
            catch (RuntimeException ex) {
                // Any RuntimeException thrown while firing is recorded and checked once the thread
                // has ended.
                failures.add(ex);
            }
        });
        firing.start();
        // Adds and removes listeners for as long as the firing thread runs. Seeing isAlive return
        // false also makes the thread's writes to failures visible here.
        while (firing.isAlive()) {
            Recorder listener = new Recorder();
            handler.addElementChangeListener(listener, names("Status"));
            handler.removeElementChangeListener(listener, names("Status"));
        }
        // Comparing with "[]" shows any recorded exceptions in the failure message.
        assertEquals("[]", failures.toString());
    }

    private static List all(Iterator iter)
    {
        List list = new ArrayList();
        // Drains the iterator into a list so its whole output can be compared.
        while (iter.hasNext())
            list.add(iter.next());
        return list;
    }

    @Test
    public void nameIteratorFiltersBySubstring()
    {
        // A TreeSet keeps the keys sorted, which fixes the order the iterators return them in.
        Set keys = new TreeSet(Arrays.asList("Alert.1.Code", "Alert.2.Code", "DeviceID", "PageCount"));
        assertEquals(Arrays.asList("Alert.1.Code", "Alert.2.Code"), all(new NameIterator("Code", keys)));
        // A null filter matches every key.
        assertEquals(new ArrayList(keys), all(new NameIterator(null, keys)));

        // next() without hasNext() finds the next match itself, and ends with NoSuchElementException
        Iterator iter = new NameIterator("Code", keys);
        assertEquals("Alert.1.Code", iter.next());
        assertEquals("Alert.2.Code", iter.next());
        try {
            iter.next();
            fail("no more names");
        }
        catch (NoSuchElementException ex) {
        }
        // No key contains "Toner", so hasNext is false from the start.
        assertFalse(new NameIterator("Toner", keys).hasNext());
    }

    @Test
    public void exactNameIteratorMatchesWholeSegments()
    {
        // Tray must appear as a whole segment between dots, so Trays.1 and XTray are left out
        // while Input.Tray and Input.Tray.Level match. Results follow the TreeSet order, in which
        // Input comes before Tray.
        Set keys = new TreeSet(Arrays.asList("Tray", "Tray.1", "Input.Tray.Level", "Input.Tray", "Trays.1", "XTray"));
        assertEquals(Arrays.asList("Input.Tray", "Input.Tray.Level", "Tray", "Tray.1"),
                all(new ExactNameIterator("Tray", keys)));
    }
}
