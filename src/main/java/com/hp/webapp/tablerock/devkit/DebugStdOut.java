package com.hp.webapp.tablerock.devkit;

/**
 * Debug output to standard out. It has no window, so the window calls do nothing.
 */
public class DebugStdOut implements IDebug
{
    public void println(String str)
    {
        System.out.println(str);
    }

    public void setTitle(String title)
    {
    }

    public void setBounds(int x, int y, int width, int height)
    {
    }

    public void show()
    {
    }
}
