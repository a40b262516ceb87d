/*
 * Wraps a native SM9 identity-based engine for master and user key generation, encryption,
 * decryption, signing and verification. The constructor loads the engine and stores it and its
 * handle in static fields, so every instance shares the handle obtained by the most recent
 * construction. Each operation passes that handle to the engine, sizes its output buffer from
 * fixed constants, and turns a zero return code into a CryptoException. An instance must be
 * constructed before any operation, because the engine reference is null until then.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.isfj.asn1.gm.SM9CurveParameters;
import cn.com.brivotia.isfj.common.logging.Logger;
import cn.com.brivotia.isfj.common.logging.LoggerFactory;
import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.ibe.Ibe;
import cn.com.brivotia.isfj.device.ibe.InfosecIbeSM9;
import cn.com.brivotia.isfj.device.ibe.SM9MasterKeyPair;
import cn.com.brivotia.isfj.device.ibe.SM9UserKeyPair;
import cn.com.brivotia.isfj.device.ibe.UserPublicKey;
import cn.com.brivotia.isfj.util.ByteArrayUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

public class IBEDevice {

    private static final Logger log = LoggerFactory.getLogger(IBEDevice.class);

    /**
     * Curve order from the SM9 parameters, used as the exclusive upper bound when drawing random
     * key seeds.
     */
    static BigInteger n = SM9CurveParameters.N;
    /**
     * Shared by all instances; it is set by each construction and read by every operation.
     */
    static Ibe ibe;
    static boolean inited = false;
    /**
     * Engine handle passed to every native call; each construction replaces it, and init() does
     * not.
     */
    static long handler;

    public IBEDevice() throws CryptoException {
        try {
            InfosecIbeSM9.initialize();
            ibe = InfosecIbeSM9.ibe;
            handler = ibe.ibeInit();
            // A zero handle means native init failed; the error is logged and the constructor
            // throws.
            if (handler != 0) {
                inited = true;
                log.info("handler : " + handler);
            } else {
                inited = false;
                log.error("[ErrorLog] : initialize ibe handler error");
                throw new CryptoException("initialize ibe handler error");
            }
        } catch (Exception e) {
            // Every failure is rewrapped with its message only, including the zero-handle
            // exception thrown just above, so callers see one exception type.
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * 生成IBE私钥：取 (0, n) 范围内的随机数
     */
    private byte[] genSM9PrivateKey(int keysize) {
        // Rejection sampling: the draw is uniform over [0, 2^keysize - 1], and zero or any value
        // at or above n is discarded and redrawn. toByteArray gives two's-complement big-endian
        // bytes, so a 256-bit value with its top bit set comes back as 33 bytes with a leading
        // zero, and a small value comes back shorter.
        BigInteger k;
        do {
            k = new BigInteger(keysize, new SecureRandom());
        } while (k.equals(BigInteger.ZERO) || k.compareTo(n) >= 0);

        return k.toByteArray();
    }

    public byte[] sm3(byte[] input) {
        return null;
    }

    /**
     * Returns a fresh engine handle without storing it; the operations below keep using the handle
     * from construction.
     */
    public long init() throws CryptoException {
        return ibe.ibeInit();
    }

    public SM9MasterKeyPair generateMasterKeyPair(int keysize) throws CryptoException {
        // Only 256 is accepted, which matches the bit length passed to genSM9PrivateKey below.
        if (keysize != 256) {
            throw new CryptoException("sm9 user key length error( " + keysize + " )");
        }

        // Three independent seeds, each in (0, n).
        byte[][] keySeeds = new byte[3][];
        keySeeds[0] = genSM9PrivateKey(keysize);
        keySeeds[1] = genSM9PrivateKey(keysize);
        keySeeds[2] = genSM9PrivateKey(keysize);

        // Parallel to keySeeds: seedTypes[i] is the type code the engine receives for keySeeds[i],
        // so the two arrays must stay in the same order.
        int[] seedTypes = new int[3];
        seedTypes[0] = 1;
        seedTypes[1] = 2;
        seedTypes[2] = 3;

        byte[] pubKeyBytes = new byte[384];
        byte[] privKeyBytes = new byte[384];
        int[] privKeyInts = new int[256];
        int[] pubKeyInts = new int[256];
        // The engine fills both the int arrays and the 384-byte arrays; the key pair keeps all
        // four.
        int result = ibe.ibeGenMasterKeys(handler, keySeeds, seedTypes, pubKeyInts, privKeyInts, pubKeyBytes,
                privKeyBytes);
        if (result == 0) {
            throw new CryptoException("generate sm9 master keypair error: ");
        }

        // Only the first 25 ints of the public key and 92 of the private key are converted, and
        // the rest of each 256-int buffer is ignored.
        byte[] pubKeyEncoded = ByteArrayUtil.intArrayToByteArray(pubKeyInts, 0, 25);
        byte[] privKeyEncoded = ByteArrayUtil.intArrayToByteArray(privKeyInts, 0, 92);

        return new SM9MasterKeyPair(pubKeyEncoded, privKeyEncoded, pubKeyBytes, privKeyBytes);
    }

    public SM9UserKeyPair generateUserKeyPair(int keysize, int[] mpk, int[] msk, byte[] uid) throws CryptoException {
        if (keysize != 256) {
            throw new CryptoException("sm9 user key length error( " + keysize + " )");
        }

        // Output sizes are fixed and do not depend on the identity length.
        byte[] userKey = new byte[488];
        byte[] userKeyExt = new byte[360];
        int result = ibe.ibeGenUserKeys(handler, mpk, msk, uid, uid.length, userKey, userKeyExt);
        if (result == 0) {
            throw new CryptoException("generate sm9 user keypair error: ");
        }

        // The pair keeps the identity and its length beside the two engine outputs.
        return new SM9UserKeyPair(uid.length, uid, userKey, userKeyExt);
    }

    public byte[] sm9Encrypt(byte[] encParam, UserPublicKey refPublicKey, byte[] msg, byte[] rand)
            throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("the public key is null");
        }
        if (msg == null || msg.length == 0) {
            throw new CryptoException("the input data size is 0");
        }
        // The ciphertext is the message length plus 109 bytes; a 20-byte message gives a 129-byte
        // buffer, which is returned whole.
        byte[] cipher = new byte[msg.length + 109];
        int rv = ibe.ibeEncrypt(handler, encParam, refPublicKey, msg, msg.length, rand, cipher);
        if (rv == 0) {
            throw new CryptoException("SM9 encrypt error ");
        }
        return cipher;
    }

    public byte[] sm9Decrypt(UserPublicKey refPublicKey, byte[] refPrivateKey, byte[] refCipher) throws CryptoException {
        if (refPrivateKey == null || refPublicKey == null) {
            throw new CryptoException("the private key is null");
        }
        if (refCipher == null || refCipher.length == 0) {
            throw new CryptoException("the input data size is 0");
        }
        // The inverse of the encrypt sizing: a ciphertext shorter than 109 bytes is rejected
        // before it makes a negative size.
        if (refCipher.length < 109) {
            throw new CryptoException("the input data size error( " + refCipher.length + " )");
        }
        // Example: a 129-byte ciphertext yields a 20-byte plaintext, and an exactly 109-byte
        // ciphertext yields an empty one.
        byte[] plain = new byte[refCipher.length - 109];
        int rv = ibe.ibeDecrypt(handler, refPublicKey, refPrivateKey, refCipher, refCipher.length, plain);
        if (rv == 0) {
            throw new CryptoException("SM9 decrypt error ");
        }
        return plain;
    }

    public byte[] sm9Sign(byte[] signParam, byte[] refPrivateKey, byte[] msg, byte[] rand) throws CryptoException {
        if (refPrivateKey == null) {
            throw new CryptoException("the private key is null");
        }
        if (msg == null || msg.length == 0) {
            throw new CryptoException("the input data size is 0");
        }

        // The signature buffer is always 104 bytes, whatever the message length.
        byte[] signature = new byte[104];
        int rv = ibe.ibeSignature(handler, signParam, refPrivateKey, msg, msg.length, rand, signature);
        if (rv == 0) {
            throw new CryptoException("SM9 sign error: ");
        }

        return signature;
    }

    public boolean sm9Verify(byte[] signParam, UserPublicKey refPublicKey, byte[] msg,
            byte[] refSig) throws CryptoException {
        if (refPublicKey == null) {
            throw new CryptoException("the public key is null");
        }
        if (msg == null || msg.length == 0) {
            throw new CryptoException("the input data size is 0");
        }
        if (refSig == null || refSig.length == 0) {
            throw new CryptoException("the signature size is 0");
        }
        // A failed check throws rather than returning false, so this method either returns true or
        // throws.
        int rv = ibe.ibeVerify(handler, signParam, refPublicKey, msg, msg.length, refSig);
        if (rv == 0) {
            throw new CryptoException("SM9 verify error ");
        }
        return true;
    }
}
