package cn.com.brivotia.stubs.card;

/*
 * Stand-in for the crypto card (the cipher card and its driver) behind CbSms4Factory and CardFactory.
 * It does SM4, AES and 3DES in ECB, CBC, CFB, OFB and CTR by handing on to BouncyCastle, with keys
 * passed in or held in the card by index (genInternalKey). SM1 and SSF33 exist only in the hardware:
 * they are refused with an error.
 */

import cn.com.brivotia.isfj.crypto.BlockCipher;
import cn.com.brivotia.isfj.crypto.StreamCipher;
import cn.com.brivotia.isfj.crypto.engines.AESEngine;
import cn.com.brivotia.isfj.crypto.engines.DESedeEngine;
import cn.com.brivotia.isfj.crypto.engines.SM4Engine;
import cn.com.brivotia.isfj.crypto.modes.CBCBlockCipher;
import cn.com.brivotia.isfj.crypto.modes.CFBBlockCipher;
import cn.com.brivotia.isfj.crypto.modes.OFBBlockCipher;
import cn.com.brivotia.isfj.crypto.modes.SICBlockCipher;
import cn.com.brivotia.isfj.crypto.params.KeyParameter;
import cn.com.brivotia.isfj.crypto.params.ParametersWithIV;
import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.crypto.ISDSCrypto;

import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftCard {
    private static final SoftCard INSTANCE = new SoftCard();

    private final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static SoftCard getInstance() {
        return INSTANCE;
    }

    /** Generates a key of keySize bytes and holds it in the card at keyIndex. */
    public int genInternalKey(int keyIndex, int keySize) throws CryptoException {
        if (keyIndex <= 0 || keySize <= 0)
            throw new CryptoException("card: key index " + keyIndex + " / key size " + keySize + " invalid");
        byte[] k = new byte[keySize];
        random.nextBytes(k);
        keys.put(keyIndex, k);
        return 0;
    }

    /**
     * One symmetric operation; algId is a SymmAlgType value (algorithm bits | mode bits).
     * key null: the key held at keyIndex is used.
     */
    public byte[] crypt(boolean encrypt, int algId, byte[] key, int keyIndex, byte[] iv, byte[] input)
            throws CryptoException {
        if (key == null && (key = keys.get(keyIndex)) == null)
            throw new CryptoException("card: no key at index " + keyIndex);
        BlockCipher engine;
        switch (algId & ~0xFF) {
            case 0x400: engine = new SM4Engine(); break;
            case 0x1000: engine = AESEngine.newInstance(); break;
            case 0x800: engine = new DESedeEngine(); break;
            case 0x100:
            case 0x200: throw new CryptoException("card: SM1/SSF33 (0x" + Integer.toHexString(algId) + ") only in the card hardware");
            default: throw new CryptoException("card: unknown algorithm 0x" + Integer.toHexString(algId));
        }
        int bs = engine.getBlockSize();
        BlockCipher c;
        switch (algId & 0xFF) {
            case 0x01: c = engine; break;
            case 0x02: c = CBCBlockCipher.newInstance(engine); break;
            case 0x04: c = CFBBlockCipher.newInstance(engine, bs * 8); break;
            case 0x08: c = new OFBBlockCipher(engine, bs * 8); break;
            case 0x20: c = SICBlockCipher.newInstance(engine); break;
            default: throw new CryptoException("card: unknown mode 0x" + Integer.toHexString(algId));
        }
        try {
            c.init(encrypt, c == engine ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
            byte[] out = new byte[input.length];
            if (c instanceof StreamCipher) {
                ((StreamCipher) c).processBytes(input, 0, input.length, out, 0);
            } else {
                if (input.length % bs != 0)
                    throw new CryptoException("card: input length " + input.length + " not whole blocks of " + bs);
                for (int i = 0; i < input.length; i += bs)
                    c.processBlock(input, i, out, i);
            }
            return out;
        } catch (RuntimeException e) {
            throw new CryptoException("card: " + e.getMessage());
        }
    }

    /** The card as the project's device interface; only its symmetric-key calls exist on this stand-in. */
    public ISDSCrypto asDevice() {
        return (ISDSCrypto) Proxy.newProxyInstance(ISDSCrypto.class.getClassLoader(), new Class<?>[] { ISDSCrypto.class },
                (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "externalEncrypt": return crypt(true, (Integer) a[0], (byte[]) a[1], 0, (byte[]) a[2], (byte[]) a[3]);
                        case "externalDecrypt": return crypt(false, (Integer) a[0], (byte[]) a[1], 0, (byte[]) a[2], (byte[]) a[3]);
                        case "internalEncrypt": return crypt(true, (Integer) a[0], null, (Integer) a[1], (byte[]) a[2], (byte[]) a[3]);
                        case "internalDecrypt": return crypt(false, (Integer) a[0], null, (Integer) a[1], (byte[]) a[2], (byte[]) a[3]);
                        case "genInternalKey": return genInternalKey((Integer) a[0], (Integer) a[1]);
                        case "getCryptoName": return "SoftCard";
                        default:
                            if (m.getDeclaringClass() == Object.class)
                                return m.invoke(this, a);
                            throw new UnsupportedOperationException("card stand-in: " + m.getName());
                    }
                });
    }
}
