package com.hp.webapp.tablerock.devkit.pml;

import uk.co.westhawk.snmp.stack.SnmpContextBasisFace;

/**
 * How SNMPAttribute reaches one host: port, socket type, SNMP version, the v2c community and the
 * v3 user. The defaults are port 161, Westhawk's plain UDP socket ("Standard"), community
 * "public", version 0 (not yet known) and no authentication or privacy.
 */
public class SNMPPreferences
{
    private String m_host;
    private int m_port = SnmpContextBasisFace.DEFAULT_PORT;
    private String m_socketType = "Standard";
    private String m_community = "public";
    private int m_snmpVersion = 0;
    private boolean m_useSNMPv3 = false;
    private boolean m_useAuthentication = false;
    private int m_authentProtocol = 0;
    private String m_user = null;
    private String m_authPassword = null;
    private String m_contextName = "";
    private boolean m_usePrivacy = false;
    private String m_privacyPassword = null;

    public SNMPPreferences(String host)
    {
        m_host = host;
    }

    public String getHost() { return m_host; }
    public int getPort() { return m_port; }
    public String getSocketType() { return m_socketType; }

    public String getCommunity() { return m_community; }
    public void setCommunity(String community) { m_community = community; }

    public int getSNMPVersion() { return m_snmpVersion; }
    public void setSNMPVersion(int version) { m_snmpVersion = version; }

    public boolean getUseSNMPv3() { return m_useSNMPv3; }
    public void setUseSNMPv3(boolean useSNMPv3) { m_useSNMPv3 = useSNMPv3; }

    public boolean getUseAuthentication() { return m_useAuthentication; }
    public void setUseAuthentication(boolean use) { m_useAuthentication = use; }

    /** 0 for MD5, 1 for SHA */
    public int getAuthentProtocol() { return m_authentProtocol; }
    public void setAuthentProtocol(int protocol) { m_authentProtocol = protocol; }

    public String getUser() { return m_user; }
    public void setUser(String user) { m_user = user; }

    public String getAuthPassword() { return m_authPassword; }
    public void setAuthPassword(String password) { m_authPassword = password; }

    public String getContextName() { return m_contextName; }
    /** no name, null, is the agent's default context, "" */
    public void setContextName(String contextName) { m_contextName = (contextName == null) ? "" : contextName; }

    public boolean getUsePrivacy() { return m_usePrivacy; }
    public void setUsePrivacy(boolean use) { m_usePrivacy = use; }

    public String getPrivacyPassword() { return m_privacyPassword; }
    public void setPrivacyPassword(String password) { m_privacyPassword = password; }
}
