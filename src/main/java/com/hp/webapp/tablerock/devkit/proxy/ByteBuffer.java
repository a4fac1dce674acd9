package com.hp.webapp.tablerock.devkit.proxy;

import java.io.ByteArrayOutputStream;

/**
 * A byte array that grows as bytes are appended.
 */
public class ByteBuffer
{
    private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    public void appendBytes(int length, byte[] bytes)
    {
        m_bytes.write(bytes, 0, length);
    }

    public byte[] getByteArray()
    {
        return m_bytes.toByteArray();
    }
}
