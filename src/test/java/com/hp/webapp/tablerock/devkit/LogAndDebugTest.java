package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The error log (ErrorLog.txt in the working directory, rolled to ErrorLogStore.txt) and the
 * debug output filtered by level.
 */
public class LogAndDebugTest
{
    private static final File LOG = new File("ErrorLog.txt"), STORE = new File("ErrorLogStore.txt");
    private static final File LOG_ASIDE = new File("ErrorLog.txt.t1"), STORE_ASIDE = new File("ErrorLogStore.txt.t1");

    /** keeps the logs of earlier runs aside, so the test sees only its own lines */
    @Before
    public void setAsideLogs()
    {
        LOG.renameTo(LOG_ASIDE);
        STORE.renameTo(STORE_ASIDE);
    }

    @After
    public void restoreLogs()
    {
        LogFile.setMaxSize(1000000L);
        LOG.delete();
        STORE.delete();
        LOG_ASIDE.renameTo(LOG);
        STORE_ASIDE.renameTo(STORE);
    }

    @Test
    public void errorLogAppendsTimestampedLinesAndRollsAtMaxSize() throws Exception
    {
        LogFile.msg("first failure");
        LogFile.msg("second failure");
        List lines = Files.readAllLines(LOG.toPath());
        assertEquals(2, lines.size());
        // Date.toString() then the message, e.g. "Mon Jan 01 10:00:00 UTC 2024 first failure"
        assertTrue((String)lines.get(0),
                ((String)lines.get(0)).matches("\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4} first failure"));
        assertTrue(((String)lines.get(1)).endsWith(" second failure"));

        // reaching the limit moves the whole log to the store, replacing an older store
        LogFile.setMaxSize(10);
        LogFile.msg("third failure");
        assertFalse(LOG.exists());
        assertEquals(3, Files.readAllLines(STORE.toPath()).size());
        LogFile.msg("fourth failure");
        List store = Files.readAllLines(STORE.toPath());
        assertEquals(1, store.size());
        assertTrue(((String)store.get(0)).endsWith(" fourth failure"));

        // below the limit a new log is started
        LogFile.setMaxSize(1000);
        LogFile.msg("fifth failure");
        assertEquals(1, Files.readAllLines(LOG.toPath()).size());
        assertTrue(STORE.exists());
    }

    @Test
    public void debugOutputPrintsOnlyUpToItsLevelOnceConstructed() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            DebugOutput.println("before construction", 0);

            new DebugOutput(true, true, 2);
            DebugOutput.println("level one", 1);
            DebugOutput.println("level two", 2);
            DebugOutput.println("level three", 3);
            DebugOutput.printStackTrace(new Exception("traced"), 2);
            DebugOutput.printStackTrace(new Exception("untraced"), 3);

            // debug off: nothing at any level
            new DebugOutput(false, true, 5);
            DebugOutput.println("debug off", 0);
        }
        finally {
            System.setOut(out);
        }
        String text = captured.toString();
        assertFalse(text, text.contains("before construction"));
        assertTrue(text, text.contains("level one\n"));
        assertTrue(text, text.contains("level two\n"));
        assertFalse(text, text.contains("level three"));
        assertTrue(text, text.contains("java.lang.Exception: traced"));
        assertFalse(text, text.contains("untraced"));
        assertFalse(text, text.contains("debug off"));
    }
}
