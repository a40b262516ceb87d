package cn.com.brivotia.isfj.jcajce.spec;

import java.security.spec.KeySpec;

import javax.crypto.SecretKey;

/**
 * 密码卡密钥: either key bytes passed to the card (key index 0) or the index of a key held in the card.
 */
public class CardSecretKeySpec implements KeySpec, SecretKey {
    /**
     * Reads the key bytes in the raw format, or null for a key held in the card.
     */
    private static final long serialVersionUID = 1L;

    private final int keyIndex;
    private final byte[] key;
    private final String algorithm;

    public CardSecretKeySpec(byte[] key, String algorithm) {
        this.keyIndex = 0;
        // The copy keeps later changes to the caller's array out of the key. A null array throws
        // NullPointerException here.
        this.key = key.clone();
        this.algorithm = algorithm;
    }

    public CardSecretKeySpec(int keyIndex, String algorithm) {
        this.keyIndex = keyIndex;
        this.key = null;
        this.algorithm = algorithm;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    /** The key bytes, or null for a key held in the card. */
    public byte[] getEncoded() {
        // Each call returns a fresh copy, so callers cannot alter the stored key.
        return key == null ? null : key.clone();
    }
}
