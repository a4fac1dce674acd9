/*
 * Declares a block cipher: init sets direction and key parameters, then processBlock transforms
 * one getBlockSize-sized block between offsets.
 */
package org.bouncycastle.crypto;

public interface BlockCipher
{
    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

    public String getAlgorithmName();

    public int getBlockSize();

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws IllegalStateException, DataLengthException;

    public void reset();
}
