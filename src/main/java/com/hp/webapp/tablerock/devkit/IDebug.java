package com.hp.webapp.tablerock.devkit;

/**
 * Where DebugOutput sends its lines: the debug window or standard out.
 */
public interface IDebug
{
    public void println(String str);

    public void setTitle(String title);

    public void setBounds(int x, int y, int width, int height);

    public void show();
}
