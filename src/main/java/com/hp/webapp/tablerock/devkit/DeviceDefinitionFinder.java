package com.hp.webapp.tablerock.devkit;

import com.hp.webapp.tablerock.devkit.parser.ExtendedFile;

import java.io.File;

/**
 * Finds the XML definition file of a device model.
 */
public class DeviceDefinitionFinder
{
    /**
     * The definition of a model is "&lt;docPath&gt;/&lt;model&gt;.xml". A relative docPath is taken
     * from the HomePath folder, and a null one is HomePath itself. An existing definition is
     * expanded by ExtendedFile, which copies in the files its Import tags name, and the name of
     * that expanded file is returned; otherwise the plain name, which the parser then reports as
     * missing.
     */
    public static String getDefinitionFilename(String model, String docPath)
    {
        String homePath = (String)Preferences.getValue("HomePath");
        File folder = (docPath == null) ? new File(homePath) : new File(docPath);
        if (!folder.isAbsolute())
            folder = new File(homePath + docPath);

        File definition = new File(folder, model + ".xml");
        if (definition.exists()) {
            String extendedName = new ExtendedFile(definition.getPath()).createExtendedFile();
            if (extendedName != null)
                return extendedName;
        }
        return definition.getPath();
    }
}
