package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the JSSE provider class that JDKs before 9 shipped under this name. It is an empty
 * java.security.Provider named "SunJSSE", so Security.addProvider finds that name already
 * installed and leaves the JDK's own JSSE in place.
 */
public final class Provider extends java.security.Provider
{
    public Provider()
    {
        super("SunJSSE", "1.0", "stand-in for the pre-Java 9 SunJSSE provider class");
    }
}
