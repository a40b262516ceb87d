package cn.com.brivotia.isfj.jcajce.provider.symmetric.util;

import cn.com.brivotia.isfj.crypto.BlockCipher;

/**
 * Lets callers defer building the underlying block cipher until needed.
 */
public interface BlockCipherProvider
{
    /**
     * Create a new instance of the base cipher.
     * 
     * @return a BlockCipher
     */
    BlockCipher get();
}
