package com.hp.webapp.tablerock.devkit;

import java.io.File;
import java.util.Hashtable;

/**
 * Application-wide settings by name. "HomePath" is the application's home folder and always ends
 * with a separator; while it is unset it is the working directory.
 */
public class Preferences
{
    private static Hashtable m_values = new Hashtable();

    public static Object getValue(String key)
    {
        Object value = m_values.get(key);
        if (value == null && key.equals("HomePath"))
            value = System.getProperty("user.dir") + File.separator;
        return value;
    }

    public static void setValue(String key, Object value)
    {
        m_values.put(key, value);
    }
}
