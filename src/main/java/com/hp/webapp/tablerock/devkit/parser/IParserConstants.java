/*
 * Handlers match incoming names against these with equals, so case must match the files exactly.
 */
package com.hp.webapp.tablerock.devkit.parser;

/**
 * Tag and XML attribute names shared by the definition file handlers.
 */
public interface IParserConstants
{
    /**
     * DeviceInitHandler's default section, which ClientDefinitionHandler replaces with
     * ClientDefinitionTag.
     */
    public static final String InitTag = "Init";
    public static final String LoadTag = "Load";
    public static final String ClientDefinitionTag = "ClientDefinition";
    public static final String DependencyListTag = "DependencyList";
    public static final String DependencyTag = "Dependency";
    public static final String ComponentAttr = "component";
    public static final String ClassAttr = "class";
    public static final String ObjectTag = "Object";
    /**
     * Type given to each ValueHandler the init and load handlers create.
     */
    public static final String StringType = "string";
}
