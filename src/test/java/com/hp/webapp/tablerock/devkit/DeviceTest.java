/*
 * Tests Device against definition files written into a fresh temporary home for each test. home()
 * copies the example objects file, writes a manifest.txt and points Preferences and
 * PersistenceManager at the folder, so it must run before define() and device(); define() wraps
 * Init and Load text in a definition that depends on devkit 1.0, which matches the manifest map
 * device() passes. holds() reads the device's map directly, because getElement on a missing name
 * starts a load, and awaitLoaded polls it for threaded devices.
 */
package com.hp.webapp.tablerock.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.webapp.tablerock.devkit.pml.PMLAttribute;
import com.hp.webapp.tablerock.devkit.proxy.EIOConnectionStream;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Devices built from their definition files: init values, the lazy load of the Load section,
 * unload and reload, threaded loading, imports and the definitions that must not give a device.
 */
public class DeviceTest
{
    /**
     * A Load section that builds HTTPStreams as an EIOConnectionStream with port 8081 and timeout
     * 5000, and Status as a PMLAttribute from the copied objects file; the tests expect neither
     * until a lookup misses.
     */
    private static final String LOAD = "<Load>\n"
            + "  <HTTPStreams class=\"EIOConnectionStream\"><Port dataType=\"integer\">8081</Port>"
            + "<TimeOut dataType=\"integer\">5000</TimeOut></HTTPStreams>\n"
            + "  <Status class=\"PMLAttribute\"><File>devices/objects.xml</File></Status>\n"
            + "</Load>\n";

    /** a home folder with the example's objects file and a manifest.txt */
    private static File home(String manifest) throws Exception
    {
        File home = Files.createTempDirectory("devkit").toFile();
        new File(home, "defaults").mkdir();
        new File(home, "devices").mkdir();
        Files.copy(new File(StandIns.HOME, "devices/objects.xml").toPath(),
                new File(home, "devices/objects.xml").toPath());
        write(new File(home, "defaults/manifest.txt"), manifest);
        // Preferences and PersistenceManager are global, so each call redirects the whole
        // application to this folder; both paths end with a separator.
        Preferences.setValue("HomePath", home.getPath() + File.separator);
        PersistenceManager.SetPath(home.getPath() + File.separator);
        return home;
    }

    private static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes());
    }

    private static void define(File home, String model, String init, String load) throws Exception
    {
        // The file name uses the model as given, so tests pass "Test_Model" here and "Test Model"
        // to device(), expecting the device to find the underscored file.
        write(new File(home, "devices/" + model + ".xml"), "<?xml version=\"1.0\"?>\n<DeviceDefinition>\n<Init>\n"
                + "<DependencyList><Dependency component=\"devkit\">1.0</Dependency></DependencyList>\n"
                + init + "</Init>\n" + load + "</DeviceDefinition>\n");
    }

    private static Map manifest(String version)
    {
        Map manifest = new HashMap();
        manifest.put("devkit", version);
        return manifest;
    }

    private static Device device(String model) throws DeviceConstructorException
    {
        Map info = new HashMap();
        info.put("DeviceName", "Front_Desk");
        return new Device(model, "127.0.0.1", "9100", "devices", "DIRECT", manifest("1.0"), info);
    }

    /** whether the device holds the element, without the load a miss of getElement starts */
    private static boolean holds(Device device, String name)
    {
        return device.m_Map.containsKey(name);
    }

    private static void awaitLoaded(Device device, String name) throws InterruptedException
    {
        // Checks every 10 ms for up to 5000 ms, then asserts once more so a load that never lands
        // fails with the element's name.
        for (long end = System.currentTimeMillis() + 5000; !holds(device, name) && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertTrue(name + " loaded", holds(device, name));
    }

    @Test
    public void initValuesAreThereAtOnceAndTheAddressNeedsNoLoad() throws Exception
    {
        define(home("DeviceThreaded=false\n"), "Test_Model",
                "<Title>$$Model$$ at $$Address$$:$$Port$$</Title>\n<Owner>$$DeviceName$$</Owner>\n"
                + "<Retries dataType=\"integer\">3</Retries>\n", LOAD);
        Device device = device("Test Model");

        // $$Model$$ is expected in its underscored form and $$Port$$ as 9100, both taken from the
        // constructor arguments.
        assertEquals("Test_Model at 127.0.0.1:9100", device.getElement("Title"));
        assertEquals("Front_Desk", device.getElement("Owner"));
        assertEquals(Integer.valueOf(3), device.getElement("Retries"));
        assertEquals("127.0.0.1", device.getElement("address"));
        assertEquals("127.0.0.1", device.getElement("Address"));
        // nothing has been loaded yet
        assertFalse(holds(device, "Status"));
        assertFalse(holds(device, "HTTPStreams"));
    }

    @Test
    public void loadSectionIsBuiltOnFirstMissAndAgainAfterUnload() throws Exception
    {
        define(home("DeviceThreaded=false\n"), "Test_Model", "", LOAD);
        Device device = device("Test Model");

        // This first miss is what builds the Load section.
        Object status = device.getElement("Status");
        assertTrue(status instanceof PMLAttribute);
        assertTrue(device.getElement("HTTPStreams") instanceof EIOConnectionStream);
        assertEquals("DIRECT", device.getElement("Connection"));

        // Unloading is expected to drop the Load entries while the address stays.
        assertTrue(device.ParseUnload());
        assertFalse(holds(device, "Status"));
        assertFalse(holds(device, "HTTPStreams"));
        assertEquals("127.0.0.1", device.getElement("address"));

        Object reloaded = device.getElement("Status");
        assertTrue(reloaded instanceof PMLAttribute);
        // A lookup after unload builds the section anew, giving a different Status object.
        assertNotSame(status, reloaded);
    }

    @Test
    public void loadFailsOnAnEntryThatCannotBeBuilt() throws Exception
    {
        define(home("DeviceThreaded=false\n"), "Test_Model", "", "<Load>\n"
                + "<Status class=\"PMLAttribute\"><File>devices/objects.xml</File></Status>\n"
                + "<Panel class=\"MapAttribute\"><File>devices/status.xml</File><Attribute>NoSuchAttribute</Attribute></Panel>\n"
                + "</Load>\n");
        Device device = device("Test Model");
        // The Panel entry names a status.xml this home lacks and an unknown attribute; ParseLoad
        // is expected to report false while Status is still built and Panel stays absent.
        assertFalse(device.ParseLoad());
        assertNotNull(device.getElement("Status"));
        assertNull(device.getElement("Panel"));
    }

    @Test
    public void threadedDeviceLoadsOnItsOwnThread() throws Exception
    {
        define(home("DeviceThreaded=true\n"), "Test_Model", "", LOAD);
        Device device = device("Test Model");
        device.getElement("Status");
        awaitLoaded(device, "Status");
        // The getElement miss is expected to have started m_deviceThread.
        assertNotSame(Thread.State.NEW, device.m_deviceThread.getState());
        // the element is there before the load's thread ends; a miss meanwhile starts no other
        device.m_deviceThread.join(5000);

        // and loads again after an unload
        assertTrue(device.ParseUnload());
        // After unload a threaded device is expected to load again on a lookup.
        device.getElement("Status");
        awaitLoaded(device, "Status");
    }

    @Test
    public void importedEntriesArePartOfTheDevice() throws Exception
    {
        File home = home("DeviceThreaded=false\n");
        File initPart = new File(home, "init-part.xml");
        write(initPart, "<DeviceDefinition><Init><Vendor>HP</Vendor></Init></DeviceDefinition>");
        File loadPart = new File(home, "load-part.xml");
        write(loadPart, "<DeviceDefinition><Load>"
                + "<Status class=\"PMLAttribute\"><File>devices/objects.xml</File></Status>"
                + "</Load></DeviceDefinition>");
        // Trays carries an extra unit attribute and is still expected as the Integer 3; each
        // Import names an absolute path whose Init or Load entries join the device.
        define(home, "Test_Model", "<Title>Imported</Title>\n<Trays dataType=\"integer\" unit=\"x\">3</Trays>\n"
                + "<Import>" + initPart.getAbsolutePath() + "</Import>\n",
                "<Load>\n<Import>" + loadPart.getAbsolutePath() + "</Import>\n</Load>\n");

        Device device = device("Test Model");
        assertEquals("Imported", device.getElement("Title"));
        assertEquals(Integer.valueOf(3), device.getElement("Trays"));
        assertEquals("HP", device.getElement("Vendor"));
        assertTrue(device.getElement("Status") instanceof PMLAttribute);
    }

    @Test
    public void definitionsThatGiveNoDevice() throws Exception
    {
        File home = home("DeviceThreaded=false\n");
        write(new File(home, "devices/Newer_Model.xml"), "<DeviceDefinition><Init><DependencyList>"
                + "<Dependency component=\"devkit\">2.0</Dependency></DependencyList>"
                + "<Title>too new</Title></Init></DeviceDefinition>");
        write(new File(home, "devices/Other_Model.xml"), "<DeviceDefinition><Init><DependencyList>"
                + "<Dependency component=\"ews\">1.0</Dependency></DependencyList></Init></DeviceDefinition>");
        write(new File(home, "devices/Bad_Model.xml"), "<DeviceDefinition><Init>"
                + "<Retries dataType=\"integer\">three</Retries></Init></DeviceDefinition>");
        // Newer Model needs devkit 2.0 against the 1.0 manifest, Other Model depends on a
        // component the manifest lacks, Bad Model has a non-numeric integer and no dependency
        // list, and Missing Model has no file; each must make the constructor throw.
        String[] models = { "Newer Model", "Other Model", "Bad Model", "Missing Model" };
        for (int i = 0; i < models.length; i++) {
            try {
                device(models[i]);
                fail(models[i]);
            }
            catch (DeviceConstructorException ex) {
            }
        }
    }
}
