package com.hp.webapp.tablerock.devkit;

import java.util.EventListener;

/**
 * Receives the changes of the elements it was registered for.
 */
public interface ElementChangeListener extends EventListener
{
    public void elementChange(ElementChangeEvent evt);
}
