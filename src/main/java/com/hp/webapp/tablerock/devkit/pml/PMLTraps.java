package com.hp.webapp.tablerock.devkit.pml;

/**
 * Polls a PMLAttribute's traps: every ":::PollRate" milliseconds (1000 while unset) it asks the
 * native layer for changed objects, which it reports through the attribute's trapsHandler.
 */
public class PMLTraps extends Thread
{
    private PMLAttribute m_attribute;
    private volatile boolean m_stopped = false;

    public PMLTraps(PMLAttribute attribute)
    {
        m_attribute = attribute;
        setDaemon(true);
    }

    public void run()
    {
        while (!m_stopped) {
            m_attribute.PMLNativeCheckTraps();
            Integer pollRate = (Integer)m_attribute.getElement(":::PollRate");
            try {
                Thread.sleep(pollRate == null ? 1000 : pollRate.longValue());
            }
            catch (InterruptedException ex) {
            }
        }
    }

    public void stopTraps()
    {
        m_stopped = true;
        interrupt();
    }
}
