/*
 * Checks the devkit's XML parsing, where a file parser and a stream parser feed tag, attribute and
 * value callbacks to handlers, and each test looks at what a handler builds from them.
 * AttributeHandler turns nested tags into dotted keys in a map, LoggingHandler prints each
 * callback and passes it on, and DeviceInitHandler types and substitutes the Init values.
 * DeviceDefinitionFinder writes an extended definition with the Import files copied in. Input
 * comes from temporary files, folders and byte streams, and definition() sets the global HomePath
 * preference, so each test that calls it relies on that setting being made first.
 */
package com.hp.webapp.tablerock.devkit.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.webapp.tablerock.devkit.DeviceDefinitionFinder;
import com.hp.webapp.tablerock.devkit.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAX parsers with the attribute handler (dotted names) and the value handler as the
 * definition handlers use it (data types, substitutions, empty and invalid values), and the
 * extended definition that copies in the files its Import tags name.
 */
public class XMLParsingTest
{
    /**
     * Both Alert elements have an ID child, which the expected keys use in place of the tag's
     * position; the lang attribute on Text gives the logging test an attribute callback.
     */
    private static final String ALERTS = "<?xml version=\"1.0\"?>\n<AlertList>\n"
            + "  <Device><Status><Code>10001</Code></Status></Device>\n"
            + "  <Alert><ID>1</ID><Code>10003</Code><Text lang=\"en\">Toner low</Text></Alert>\n"
            + "  <Alert><ID>2</ID><Code>10023</Code></Alert>\n</AlertList>\n";

    private static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes());
    }

    private static File tempFile(String text) throws Exception
    {
        File file = File.createTempFile("devkit", ".xml");
        // The file is removed only when the JVM exits normally, so temporary files stay until the
        // test run ends.
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void attributeHandlerBuildsDottedNamesWithIdRenaming() throws Exception
    {
        TreeMap fromFile = new TreeMap();
        assertTrue(new XMLParser().parseDocument(new AttributeHandler(fromFile),
                tempFile(ALERTS).getAbsolutePath()));

        assertEquals("10001", fromFile.get("Device.Status.Code"));
        assertEquals("10003", fromFile.get("Alert.1.Code"));
        assertEquals("Toner low", fromFile.get("Alert.1.Text"));
        assertEquals("10023", fromFile.get("Alert.2.Code"));
        // Only four keys, because neither the ID elements nor the lang attribute adds an entry of
        // its own.
        assertEquals(4, fromFile.size());

        TreeMap fromStream = new TreeMap();
        assertTrue(new XMLStreamParser().parseDocument(new AttributeHandler(fromStream), stream(ALERTS)));
        // Both parsers must give the same map from the same text, and TreeMap equality compares
        // the entries, not how they were added.
        assertEquals(fromFile, fromStream);
    }

    @Test
    public void loggingHandlerPrintsTheCallbacksAndHandsThemOn() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        TreeMap tree = new TreeMap();
        LoggingHandler logging = new LoggingHandler(new PrintStream(log, true), new AttributeHandler(tree));
        // The parse result is not checked here; only the printed log and what reached the wrapped
        // handler are.
        new XMLStreamParser().parseDocument(logging, stream(ALERTS));

        String text = log.toString();
        assertTrue(text, text.startsWith("onDocumentStart: "));
        assertTrue(text, text.contains("onBeginTag: Alert\n"));
        assertTrue(text, text.contains("onAttribute: lang = en\n"));
        assertTrue(text, text.contains("onValue: Toner low\n"));
        assertTrue(text, text.contains("onEndTag: AlertList\n"));
        assertTrue(text, text.endsWith("onDocumentEnd\n"));
        // The key appears only if the logging handler handed each callback on to the attribute
        // handler it wraps.
        assertEquals("Toner low", tree.get("Alert.1.Text"));

        // a handler with no value yet gives null, logged as such
        assertNull(new LoggingHandler(new PrintStream(log, true), new ValueHandler("string", null)).getValue());
        // The same log is written to again, so only its ending is checked.
        assertTrue(log.toString().endsWith("getValue: null\n"));
    }

    /** the definition file the device finder gives for model M, written into HomePath */
    private static String definition(File home, String text) throws Exception
    {
        Preferences.setValue("HomePath", home.getPath() + File.separator);
        Files.write(new File(home, "M.xml").toPath(), text.getBytes());
        // With HomePath set to home, model "M" makes the finder read M.xml there; it returns
        // M_ext.xml when the definition was extended and M.xml when it was not.
        return DeviceDefinitionFinder.getDefinitionFilename("M", null);
    }

    @Test
    public void importsAreCopiedIntoTheExtendedDefinition() throws Exception
    {
        File home = Files.createTempDirectory("devkit").toFile();
        // The entities check that copied text and attributes are escaped again, so the extended
        // file still parses to the same characters.
        Files.write(new File(home, "part.xml").toPath(), ("<DeviceDefinition><Init>"
                + "<Vendor id=\"&quot;a&amp;b\">H&amp;P &lt;1&gt;</Vendor></Init></DeviceDefinition>").getBytes());
        // files without the Import's section add nothing
        String noInit = tempFile("<DeviceDefinition><Load/></DeviceDefinition>").getPath();
        // This file has an Init section, but its root is not DeviceDefinition, and nothing of it
        // is expected in the result.
        String otherRoot = tempFile("<Other><Init/></Other>").getPath();
        // a relative Import is taken from HomePath
        String name = definition(home, "<DeviceDefinition><Init><Title id=\"x&lt;y\">A&amp;B</Title>"
                + "<Import>" + noInit + "</Import><Import>" + otherRoot + "</Import>"
                + "<Import>part.xml</Import></Init></DeviceDefinition>");

        // The extended definition sits beside the plain one, for example home/M.xml gives
        // home/M_ext.xml.
        assertEquals(new File(home, "M_ext.xml").getPath(), name);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(name));
        Element vendor = (Element)doc.getElementsByTagName("Vendor").item(0);
        assertEquals("\"a&b", vendor.getAttribute("id"));
        assertEquals("H&P <1>", vendor.getTextContent());
        Element title = (Element)doc.getElementsByTagName("Title").item(0);
        assertEquals("x<y", title.getAttribute("id"));
        assertEquals("A&B", title.getTextContent());
    }

    @Test
    public void aDefinitionThatFailsToExtendIsNotExtendedLater() throws Exception
    {
        File home = Files.createTempDirectory("devkit").toFile();
        // Title is never closed, so the definition cannot be parsed, and the finder is expected to
        // give the plain file name.
        String text = "<DeviceDefinition><Init><Title>x</Init></DeviceDefinition>";
        String plain = new File(home, "M.xml").getPath();
        assertEquals(plain, definition(home, text));
        // whatever the failed run left is newer than the definition
        new File(plain).setLastModified(1000);
        // The plain file's time is set to 1000 ms after the epoch, so anything left from the first
        // call is newer, and the finder must still return the plain file.
        assertEquals(plain, DeviceDefinitionFinder.getDefinitionFilename("M", null));
    }

    @Test
    public void valuesAreTypedAndSubstituted() throws Exception
    {
        Map subs = new HashMap();
        subs.put("Count", "4");
        // This substitution holds a marker of its own, so $$Host$$ becomes $$Name$$.example and
        // then printer.example.
        subs.put("Host", "$$Name$$.example");
        subs.put("Name", "printer");
        Map values = new HashMap();
        // Unknown has no substitution, and the expected Title shows its markers dropped;
        // $$Count$$2 becomes "42" and then Integer 42; "yes" gives FALSE, not TRUE.
        String definition = "<DeviceDefinition><Init>"
                + "<Title>Device at $$Host$$ ($$Unknown$$)</Title>"
                + "<Pages dataType=\"integer\">$$Count$$2</Pages>"
                + "<Ratio dataType=\"float\">2.5</Ratio>"
                + "<On dataType=\"boolean\">TRUE</On><Off dataType=\"boolean\">yes</Off>"
                + "<Blank></Blank><Spaces dataType=\"integer\">   </Spaces>"
                + "</Init><Other><Title>not read</Title></Other></DeviceDefinition>";
        new XMLStreamParser().parseDocument(new DeviceInitHandler(null, values, "m", subs), stream(definition));

        assertEquals("Device at printer.example (Unknown)", values.get("Title"));
        assertEquals(Integer.valueOf(42), values.get("Pages"));
        assertEquals(Float.valueOf(2.5f), values.get("Ratio"));
        assertEquals(Boolean.TRUE, values.get("On"));
        assertEquals(Boolean.FALSE, values.get("Off"));
        // an empty value element is not stored
        assertFalse(values.containsKey("Blank"));
        // A value of spaces only is treated as empty, so it is neither stored nor a parse error
        // for the integer type.
        assertFalse(values.containsKey("Spaces"));
        // Title, Pages, Ratio, On and Off give five entries; the Title under Other is not read, so
        // it neither adds a key nor replaces the Init one.
        assertEquals(5, values.size());
    }

    @Test
    public void invalidValuesAndMalformedDocumentsAreParseErrors() throws Exception
    {
        XMLParser parser = new XMLParser();
        File badInteger = tempFile("<DeviceDefinition><Init><Pages dataType=\"integer\">4x</Pages></Init></DeviceDefinition>");
        try {
            parser.parseDocument(new DeviceInitHandler(null, new HashMap(), "m", null), badInteger.getPath());
            fail("an invalid integer");
        }
        catch (XMLParserException ex) {
            // After the exception the parser's getLastError() still holds the message, which names
            // the bad integer format.
            assertTrue(parser.getLastError(), parser.getLastError().contains("Invalid Integer value format"));
        }

        try {
            new XMLParser().parseDocument(new AttributeHandler(new TreeMap()),
                    tempFile("<List><Item>1</Item><List>").getPath());
            fail("a malformed file");
        }
        catch (XMLParserException ex) {
        }
        try {
            // Item is closed by the List end tag, which does not match it.
            new XMLStreamParser().parseDocument(new AttributeHandler(new TreeMap()), stream("<List><Item>1</List>"));
            fail("a malformed stream");
        }
        catch (XMLParserException ex) {
        }
        try {
            new XMLParser().parseDocument(new AttributeHandler(new TreeMap()), "/no/such/definition.xml");
            fail("a missing file");
        }
        catch (XMLParserException ex) {
            // A missing file is reported as an XMLParserException whose message contains "not
            // found", not as an IOException.
            assertTrue(ex.getMessage().contains("not found"));
        }
    }
}
