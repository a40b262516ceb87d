/*
 * Holds fixed 16-byte block and IV lengths for symmetric ciphers and gives subclasses a fresh IV
 * buffer of block length.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.isfj.device.crypto.CryptoException;

public class SymmAlgo {
    private int blockLen = 16;
    private int ivBlockLen = 16;

    public SymmAlgo() throws CryptoException {}

    protected byte[] newIV() {
      return new byte[blockLen];
    }
    
    public int getBlockLen() {
        return blockLen;
    }

    public int getIvBlockLen() {
        return ivBlockLen;
    }
}
