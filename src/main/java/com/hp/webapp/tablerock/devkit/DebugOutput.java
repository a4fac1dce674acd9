/*
 * Routes debug messages through static methods to one shared IDebug target: a window class loaded
 * by name when available, or standard output otherwise. Only messages whose level is at most the
 * configured level are printed. Creating an instance is what sets the shared static state; until
 * then debugging is off and every call prints nothing.
 */
package com.hp.webapp.tablerock.devkit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Debug output to a window or to standard out, filtered by level.
 */
public class DebugOutput {
    
    DebugOutput(boolean bDebug
                , boolean bStdOut
                , int iLevel) {
        //try the optional debug window first, falling back to stdout.
        if (bStdOut == false) {
            try {
                // Loading the window class by name keeps it optional; if it is absent or cannot be
                // built, output falls back to standard out.
                Class debugWinClass = Class.forName("com.hp.webapp.tablerock.devkit.DebugWin");
                m_debugOutput = (IDebug)debugWinClass.newInstance();
                m_debugOutput.setTitle("Debug Output Window");
                m_debugOutput.setBounds(0, 0, 400, 300);
                m_debugOutput.show();

            } catch (ClassNotFoundException cnfe) { //if debugwin is not installed
                System.err.println("DebugWin class not installed; using stdout");
                bStdOut = true;
                m_debugOutput = new DebugStdOut();
            } catch (Exception e) {
                System.err.println("DebugWin class could not be created; using stdout");
                bStdOut = true;
                m_debugOutput = new DebugStdOut();
            }
        } else {
            m_debugOutput = new DebugStdOut();
        }

        m_bStandardOut = bStdOut;
        m_bDebugStatus = bDebug;
        m_iDebugLevel  = iLevel;
    }

    public synchronized static void println(String msg, int level){
        // Example: with m_iDebugLevel 3, levels 1 to 3 print and level 5 does not; the initial -1
        // suppresses everything.
        if(m_bDebugStatus && level <= m_iDebugLevel) {
            m_debugOutput.println(msg);
        }
    }
    
    public synchronized static void
    printStackTrace(java.lang.Exception e, int level) {
    
        if(m_bDebugStatus && level <= m_iDebugLevel) {
            try {
                // The stack trace is captured into a byte buffer so that it reaches the target as
                // a single message.
                ByteArrayOutputStream bArray =
                new ByteArrayOutputStream();
                PrintStream pStream = new PrintStream(bArray);
                e.printStackTrace(pStream);
                m_debugOutput.println(bArray.toString());
            
                bArray.close();
                pStream.close();

            } catch (java.lang.Exception ex) {
                LogFile.msg("DebugOutput:PrintStackTrace: "+ex.toString());
            }
        }
    }
       
    private static IDebug m_debugOutput = null;
    private static boolean m_bDebugStatus = false;
    private static int     m_iDebugLevel  = -1;
    private static boolean m_bStandardOut = false;

}
