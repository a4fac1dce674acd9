package com.hp.webapp.tablerock.devkit;

/**
 * Asks a client's print agent for the printers it knows.
 */
public class EnumerationData
{
    /**
     * @return the agent's reply: one "Response:Enumerate" packet of name=value lines per printer
     */
    public static String getEnumeration(String clientName) throws EnumerationException
    {
        return new ClientConnection(clientName).SendRequest("Request:Enumerate\r\n");
    }
}
