/*
 * Tests Manifest, whose constructor chooses the manifest file that its static getters then read,
 * and PersistenceManager, which stores objects by key for the server, for a device, for a client,
 * or for a client and device together. tempHome builds a throwaway home with a defaults folder
 * and, if asked, a manifest in it. path adds the trailing separator used with every folder handed
 * to either class. The manifest tests cover values, sections, lookup order and a missing file; the
 * persistence tests cover deletes, failed saves and the separate scopes.
 */
package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Application settings: manifest files and the persistence of objects per device and client.
 */
public class SettingsTest
{
    /**
     * When manifest is null, the defaults folder stays empty; the persistence tests and the
     * missing-file test use such a home.
     */
    private static File tempHome(String manifestName, String manifest) throws Exception
    {
        File home = Files.createTempDirectory("devkit").toFile();
        new File(home, "defaults").mkdir();
        if (manifest != null)
            Files.write(new File(home, "defaults/" + manifestName).toPath(), manifest.getBytes());
        return home;
    }

    private static String path(File folder)
    {
        return folder.getPath() + File.separator;
    }

    @Test
    public void manifestReadsValuesAndSections() throws Exception
    {
        // Lines starting with ";" are comments and spaces around "=" are trimmed. Bad is not a
        // number and Empty has no value. [COMPONENTS] runs until the blank line, and "loose" has
        // no "=".
        File home = tempHome("app.txt", "; Name=Commented\nName = Office\nCount=7\nRatio=2.5\n"
                + "Bad=seven\nEmpty=\n\n[COMPONENTS]\ndevkit=1.0\n; pml=9\nloose\npml=2.1\n\nOther=x\n");
        // "nowhere" is a document path that finds no file, so only the real path can supply the
        // manifest.
        new Manifest("app.txt", path(home), "nowhere");

        // Keys are matched regardless of case: "name" finds Name.
        assertEquals("Office", Manifest.getString("name"));
        assertEquals("", Manifest.getString("Empty"));
        // A missing key reads as "", the same as an empty value.
        assertEquals("", Manifest.getString("Missing"));
        assertEquals(7, Manifest.getInt("Count"));
        // getInt gives -1 for a missing key but throws NumberFormatException for a value that is
        // not a number.
        assertEquals(-1, Manifest.getInt("Missing"));
        assertEquals(2.5f, Manifest.getFloat("Ratio"), 0f);
        try {
            Manifest.getInt("Bad");
            fail("a value that is no number");
        }
        catch (NumberFormatException ex) {
        }

        // the section ends at the blank line; comments and lines without a value are left out
        Hashtable section = Manifest.getSection("components");
        assertEquals(2, section.size());
        Manifest.ManifestElement first = (Manifest.ManifestElement)section.get(Integer.valueOf(0));
        Manifest.ManifestElement second = (Manifest.ManifestElement)section.get(Integer.valueOf(1));
        assertEquals("devkit=1.0", first.m_sKey + "=" + first.m_sValue);
        assertEquals("pml=2.1", second.m_sKey + "=" + second.m_sValue);
        // A section that does not exist gives null.
        assertNull(Manifest.getSection("MODELS"));
    }

    @Test
    public void manifestLookupOrder() throws Exception
    {
        // A unique name keeps the copy in the working directory's defaults folder from clashing
        // with other files, and lets finally remove just that copy.
        String name = "t1-manifest-" + System.nanoTime() + ".txt";
        File real = tempHome(name, "Where=real\n");
        File doc = tempHome(name, "Where=document\n");

        // the real path comes before the document path; the static getters read the last one made
        new Manifest(name, path(real), path(doc));
        assertEquals("real", Manifest.getString("Where"));
        // The real path now points into a folder that does not exist, so the document path
        // supplies the file.
        new Manifest(name, path(real) + "missing/", path(doc));
        assertEquals("document", Manifest.getString("Where"));
        // a full path is used as it is
        new Manifest(new File(real, "defaults/" + name).getAbsolutePath(), null, null);
        assertEquals("real", Manifest.getString("Where"));

        // a copy in the working directory's defaults folder comes first of all
        File localDefaults = new File("defaults");
        // Records whether this test created the folder, so finally removes only a folder it made.
        boolean made = localDefaults.mkdir();
        File local = new File(localDefaults, name);
        try {
            Files.write(local.toPath(), "Where=working directory\n".getBytes());
            new Manifest(name, path(real), path(doc));
            assertEquals("working directory", Manifest.getString("Where"));
        }
        finally {
            local.delete();
            if (made)
                localDefaults.delete();
        }
    }

    /** lookups of a key that is not in the file leave no file open */
    @Test
    public void manifestLookupsOfAMissingKeyCloseTheFile() throws Exception
    {
        new Manifest("app.txt", path(tempHome("app.txt", "Name=Office\n")), "nowhere");
        // Counts the process's open file descriptors through /proc/self/fd. A leak of one file per
        // lookup would leave 300 more open; the check allows fewer than 20 extra.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            Manifest.getString("Missing");
            Manifest.getInt("Missing");
            Manifest.getFloat("Missing");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    /** without a manifest file the getters answer as for a key that is not there */
    @Test
    public void manifestGettersWithoutAFile() throws Exception
    {
        new Manifest("app.txt", path(tempHome("app.txt", null)), "nowhere");
        assertEquals("", Manifest.getString("Debug"));
        assertEquals(-1, Manifest.getInt("DebugLevel"));
        // getFloat gives -1 for a key with no file, like getInt.
        assertEquals(-1f, Manifest.getFloat("Ratio"), 0f);
        assertNull(Manifest.getSection("COMPONENTS"));
    }

    @Test
    public void persistenceKeepsTheOtherKeysWhenOneIsDeleted() throws Exception
    {
        File home = tempHome("unused", null);
        // Objects for a device are stored under defaults/settings in this home.
        PersistenceManager.SetPath(path(home));
        File settings = new File(home, "defaults/settings");

        assertTrue(PersistenceManager.SaveObject("a", "value a", "10.0.0.5"));
        assertTrue(PersistenceManager.SaveObject("b", Integer.valueOf(2), "10.0.0.5"));
        assertTrue(PersistenceManager.SaveObject("c", "value c", "10.0.0.5"));
        assertTrue(PersistenceManager.DeleteObject("a", "10.0.0.5"));
        // A second delete of the same key returns false.
        assertFalse(PersistenceManager.DeleteObject("a", "10.0.0.5"));

        assertNull(PersistenceManager.GetObject("a", "10.0.0.5"));
        assertEquals(Integer.valueOf(2), PersistenceManager.GetObject("b", "10.0.0.5"));
        assertEquals("value c", PersistenceManager.GetObject("c", "10.0.0.5"));

        assertTrue(PersistenceManager.SaveObject("d", "value d", "10.0.0.5"));
        // Saving over an existing key replaces its value without touching the other keys.
        assertTrue(PersistenceManager.SaveObject("b", "new b", "10.0.0.5"));
        assertEquals("new b", PersistenceManager.GetObject("b", "10.0.0.5"));
        assertEquals("value c", PersistenceManager.GetObject("c", "10.0.0.5"));
        assertEquals("value d", PersistenceManager.GetObject("d", "10.0.0.5"));

        // saving null deletes too; deleting the last key removes the device's file
        assertTrue(PersistenceManager.SaveObject("c", null, "10.0.0.5"));
        assertTrue(PersistenceManager.DeleteObject("b", "10.0.0.5"));
        // One file remains, still holding key d.
        assertEquals(1, settings.list().length);
        assertTrue(PersistenceManager.DeleteObject("d", "10.0.0.5"));
        // No files remain once the last key is deleted.
        assertEquals(0, settings.list().length);
        assertNull(PersistenceManager.GetObject("d", "10.0.0.5"));
    }

    @Test
    public void persistenceKeepsItsEntriesWhenAValueCannotBeSaved() throws Exception
    {
        PersistenceManager.SetPath(path(tempHome("unused", null)));
        // a failed first save leaves a file that later saves still use
        assertFalse(PersistenceManager.SaveObject("x", new Object(), "dev"));
        assertTrue(PersistenceManager.SaveObject("a", "value a", "dev"));
        // A later failed save must not remove the entry saved before it.
        assertFalse(PersistenceManager.SaveObject("x", new Object(), "dev"));
        assertEquals("value a", PersistenceManager.GetObject("a", "dev"));
    }

    @Test
    public void persistenceKeepsServerDeviceAndClientApart() throws Exception
    {
        PersistenceManager.SetPath(path(tempHome("unused", null)));
        // One key stored in four scopes: server, device, client with a null device, and client
        // with device. Each keeps its own value.
        assertTrue(PersistenceManager.SaveObject("k", "server"));
        assertTrue(PersistenceManager.SaveObject("k", "device", "dev1"));
        assertTrue(PersistenceManager.SaveObject("k", "client", null, "10.1.1.1"));
        assertTrue(PersistenceManager.SaveObject("k", "client device", "dev1", "10.1.1.1"));

        assertEquals("server", PersistenceManager.GetObject("k"));
        assertEquals("device", PersistenceManager.GetObject("k", "dev1"));
        assertEquals("client", PersistenceManager.GetObject("k", null, "10.1.1.1"));
        assertEquals("client device", PersistenceManager.GetObject("k", "dev1", "10.1.1.1"));

        // Deleting the client-and-device entry leaves the device-only value as it was.
        assertTrue(PersistenceManager.DeleteObject("k", "dev1", "10.1.1.1"));
        assertNull(PersistenceManager.GetObject("k", "dev1", "10.1.1.1"));
        assertEquals("device", PersistenceManager.GetObject("k", "dev1"));

        // an application folder without "defaults": nothing can be stored
        PersistenceManager.SetPath(path(Files.createTempDirectory("devkit").toFile()));
        assertFalse(PersistenceManager.SaveObject("k", "lost"));
        // The failed save left nothing that could be read back.
        assertNull(PersistenceManager.GetObject("k"));
    }
}
