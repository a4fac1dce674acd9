/*
 * Tests XMLAttribute, which reads an XML file named relative to the home path, or a stream, into
 * elements with dotted names, and ModelFinder, which maps client driver names to model names
 * through a model list. ModelFinder answers "ignore" for any driver it cannot find. One test
 * rewrites the list between lookups. Another runs lookups from eight threads while lookups of
 * unknown drivers make the shared list be read again.
 */
package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * XML files read as attributes, and the model list that maps the clients' driver names to models.
 */
public class ModelListTest
{
    @Test
    public void driverNamesMapToModels() throws Exception
    {
        // Sets a home that holds the example files; the tests read modellist.xml and
        // devices/urlmap.xml from it.
        StandIns.useExampleHome();
        ModelFinder models = new ModelFinder("modellist.xml");
        assertEquals("HP LaserJet 4050", models.getModelName("HP LaserJet 4050 Series"));
        // Case and surrounding spaces are ignored when matching.
        assertEquals("HP LaserJet 4050", models.getModelName(" hp laserjet 4050 "));
        // only a whole name matches, and unknown drivers are to be ignored
        assertEquals("ignore", models.getModelName("HP LaserJet 405"));
        assertEquals("ignore", models.getModelName("Generic PDF Writer"));
    }

    @Test
    public void anUnknownDriverRereadsTheList() throws Exception
    {
        File home = Files.createTempDirectory("devkit").toFile();
        Preferences.setValue("HomePath", home.getPath() + File.separator);
        File list = new File(home, "modellist.xml");
        Files.write(list.toPath(), "<ModelList><HP_LASERJET_4050>HP LaserJet 4050</HP_LASERJET_4050></ModelList>".getBytes());
        ModelFinder models = new ModelFinder("modellist.xml");
        // The driver is not in the list yet, so the answer is "ignore".
        assertEquals("ignore", models.getModelName("HP DeskJet 990C"));

        // The file is rewritten while the same ModelFinder is kept. The next lookup of the missing
        // driver finds it, so a miss reads the file again.
        Files.write(list.toPath(), ("<ModelList><HP_LASERJET_4050>HP LaserJet 4050</HP_LASERJET_4050>"
                + "<HP_DESKJET_990C>HP DeskJet 990C</HP_DESKJET_990C></ModelList>").getBytes());
        assertEquals("HP DeskJet 990C", models.getModelName("HP DeskJet 990C"));
    }

    @Test
    public void lookupsWhileOthersRereadTheListStillFindTheModel() throws Exception
    {
        StandIns.useExampleHome();
        final ModelFinder models = new ModelFinder("modellist.xml");
        final Vector failures = new Vector();
        // Eight threads run 50 rounds each, one miss and one hit per round. failures is a Vector,
        // so adding to it from several threads is synchronized.
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 50; i++) {
                        try {
                            // the unknown driver rereads the shared list
                            models.getModelName("Generic PDF Writer");
                            // A known driver must still be found while other threads are rereading
                            // the list.
                            if (!"HP LaserJet 4050".equals(models.getModelName("HP LaserJet 4050 Series")))
                                failures.add("no model");
                        }
                        catch (RuntimeException e) {
                            failures.add(e.toString());
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        // An empty list means no thread missed a model or threw.
        assertEquals("[]", failures.toString());
    }

    @Test
    public void xmlAttributeReadsFilesAndStreamsAndStaysEmptyOnErrors() throws Exception
    {
        StandIns.useExampleHome();
        // A relative path is read from the home set above.
        XMLAttribute urls = new XMLAttribute("devices/urlmap.xml");
        assertEquals("/hp/device/alerts.xml", urls.getElement("AlertStatus"));
        assertNull(urls.getLastError());

        XMLAttribute streamed = new XMLAttribute(new ByteArrayInputStream(
                "<Status><Tray><ID>2</ID><Level>50</Level></Tray></Status>".getBytes()));
        // The ID value 2 renames the Tray element, giving Tray.2.Level.
        assertEquals("50", streamed.getElement("Tray.2.Level"));

        File malformed = File.createTempFile("devkit", ".xml");
        malformed.deleteOnExit();
        // The Key element is never closed, so the file is not well-formed XML.
        Files.write(malformed.toPath(), "<Map><Key>value</Map>".getBytes());
        // Three kinds of failure are covered: a missing file, a malformed file given by full path,
        // and a stream that ends early. Each must leave no elements and set a last error.
        XMLAttribute[] broken = { new XMLAttribute("devices/missing.xml"),
                new XMLAttribute(malformed.getPath()),
                new XMLAttribute(new ByteArrayInputStream("<Map><Key>v</Key>".getBytes())) };
        for (int i = 0; i < broken.length; i++) {
            assertFalse(broken[i].getNameIterator(null).hasNext());
            assertNotNull(broken[i].getLastError());
        }
        // The error for a missing file names the path that was asked for.
        assertTrue(broken[0].getLastError().contains("devices/missing.xml"));
    }
}
