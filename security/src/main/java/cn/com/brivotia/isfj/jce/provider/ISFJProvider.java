/*
 * Registers Cipher services under the name ISFJ. Each service is backed by a Supplier, so every
 * Cipher.getInstance call gets a fresh CipherSpi from that lambda instead of through the
 * reflective default of Provider.Service. 3DES is built with 8-byte blocks; SMS4, SM4, AES, SM1
 * and SSF33 with 16.
 */
package cn.com.brivotia.isfj.jce.provider;

import cn.com.brivotia.isfj.jcajce.provider.symmetric.util.CardBlockCipher;
import cn.com.brivotia.isfj.jcajce.provider.symmetric.util.CbSms4BlockCipher;
import cn.com.brivotia.neteds.sdk.core.client.service.SM2Cipher;

import java.security.Provider;
import java.util.function.Supplier;

import javax.crypto.CipherSpi;

/**
 * ISFJ JCE 提供者: "SM2" (SM2Cipher), "SMS4" on the SMS4 card (CbSms4BlockCipher, ECB/CBC) and the
 * crypto card ciphers "SM4", "AES", "3DES", "SM1", "SSF33" (CardBlockCipher, ECB/CBC; "name/CTR",
 * "name/CFB", "name/OFB" for all but 3DES).
 */
public final class ISFJProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "ISFJ";

    public ISFJProvider() {
        super(PROVIDER_NAME, 1.0, "ISFJ provider (SM2, SMS4 card, crypto card ciphers)");
        add("SM2", SM2Cipher.class, SM2Cipher::new);
        add("SMS4", CbSms4BlockCipher.class, () -> new CbSms4BlockCipher("SMS4", 16));
        add("3DES", CardBlockCipher.class, () -> new CardBlockCipher("3DES", 8));
        // Each of these four algorithms gets a base entry plus NoPadding entries named like
        // AES/CTR; 3DES and SMS4 get no such mode entries.
        for (String alg : new String[] { "SM4", "AES", "SM1", "SSF33" }) {
            // alg is a new variable on each pass, so each lambda keeps its own algorithm name.
            add(alg, CardBlockCipher.class, () -> new CardBlockCipher(alg, 16));
            for (String mode : new String[] { "CTR", "CFB", "OFB" })
                add(alg + "/" + mode, CardBlockCipher.class, () -> new CardBlockCipher(alg, 16, "NoPadding", mode));
        }
    }

    private void add(String name, Class<? extends CipherSpi> type, Supplier<CipherSpi> spi) {
        // The class name is only recorded; creation goes through newInstance, which ignores
        // constructorParameter.
        putService(new Service(this, "Cipher", name, type.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return spi.get();
            }
        });
    }
}
