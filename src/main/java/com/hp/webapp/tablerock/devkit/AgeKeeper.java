package com.hp.webapp.tablerock.devkit;

/**
 * Keeps the time an object was last used, so objects that are no longer used can be told apart.
 */
public class AgeKeeper
{
    /** time of the last use, in milliseconds */
    protected long m_lastUsed = System.currentTimeMillis();

    /**
     * Records now as the time of the last use.
     */
    public void touch()
    {
        m_lastUsed = System.currentTimeMillis();
    }
}
