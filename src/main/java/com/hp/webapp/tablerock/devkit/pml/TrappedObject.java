package com.hp.webapp.tablerock.devkit.pml;

/**
 * A printer object with change listeners: its element name, the last value seen and the bits of a
 * collection whose own changes are reported (bit i set in getBits() for bit i).
 */
public class TrappedObject
{
    private String m_elemName;
    private Object m_value;
    private int m_bits = 0;
    private int m_syntax;

    /**
     * @param bit the collection bit to report, or -1 for none
     */
    public TrappedObject(String elemName, Object value, int bit, int syntax)
    {
        m_elemName = elemName;
        m_value = value;
        m_syntax = syntax;
        setBit(bit);
    }

    public String getElemName()
    {
        return m_elemName;
    }

    public Object getValue()
    {
        return m_value;
    }

    public void setValue(Object value)
    {
        m_value = value;
    }

    public int getSyntax()
    {
        return m_syntax;
    }

    public int getBits()
    {
        return m_bits;
    }

    public void setBit(int bit)
    {
        if (bit >= 0)
            m_bits |= (1 << bit);
    }

    public void resetBit(int bit)
    {
        if (bit >= 0)
            m_bits &= ~(1 << bit);
    }
}
