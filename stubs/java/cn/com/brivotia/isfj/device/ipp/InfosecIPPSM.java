/*
 * STAND-IN for the IPP engine (InfosecIPPSM and its native library). The calls IPPDevice makes
 * (sm2, sm3, sm4, ecc) hand on to BouncyCastle (relocated to cn.com.brivotia.isfj): SM2 on
 * sm2p256v1, SM3, SM4 ECB/CBC (PKCS#7 padding or none) and CCM, EC keys, ECDSA and EC-NR on the
 * standard curves named by IPPECCCurveEnum. Like the engine, calls return nonzero on success and 0
 * on failure (ippSm2Exchange returns the key length); ecc objects are long handles until
 * ippFree. Keys: SM2 public 0x04||x||y (65 bytes), private d (32 bytes); SM2 signature r||s
 * (64 bytes); SM2 cipher text C1||C3||C2; SM2 signing takes the 32-byte digest e.
 */
package cn.com.brivotia.isfj.device.ipp;

import cn.com.brivotia.isfj.asn1.gm.GMNamedCurves;
import cn.com.brivotia.isfj.asn1.sec.SECNamedCurves;
import cn.com.brivotia.isfj.asn1.x9.X9ECParameters;
import cn.com.brivotia.isfj.crypto.BufferedBlockCipher;
import cn.com.brivotia.isfj.crypto.DefaultBufferedBlockCipher;
import cn.com.brivotia.isfj.crypto.agreement.SM2KeyExchange;
import cn.com.brivotia.isfj.crypto.digests.SM3Digest;
import cn.com.brivotia.isfj.crypto.engines.SM2Engine;
import cn.com.brivotia.isfj.crypto.engines.SM4Engine;
import cn.com.brivotia.isfj.crypto.generators.ECKeyPairGenerator;
import cn.com.brivotia.isfj.crypto.modes.CBCBlockCipher;
import cn.com.brivotia.isfj.crypto.modes.CCMBlockCipher;
import cn.com.brivotia.isfj.crypto.paddings.PaddedBufferedBlockCipher;
import cn.com.brivotia.isfj.crypto.params.AEADParameters;
import cn.com.brivotia.isfj.crypto.params.ECDomainParameters;
import cn.com.brivotia.isfj.crypto.params.ECKeyGenerationParameters;
import cn.com.brivotia.isfj.crypto.params.ECPrivateKeyParameters;
import cn.com.brivotia.isfj.crypto.params.ECPublicKeyParameters;
import cn.com.brivotia.isfj.crypto.params.KeyParameter;
import cn.com.brivotia.isfj.crypto.params.ParametersWithID;
import cn.com.brivotia.isfj.crypto.params.ParametersWithIV;
import cn.com.brivotia.isfj.crypto.params.ParametersWithRandom;
import cn.com.brivotia.isfj.crypto.params.SM2KeyExchangePrivateParameters;
import cn.com.brivotia.isfj.crypto.params.SM2KeyExchangePublicParameters;
import cn.com.brivotia.isfj.crypto.AsymmetricCipherKeyPair;
import cn.com.brivotia.isfj.crypto.signers.ECDSASigner;
import cn.com.brivotia.isfj.crypto.signers.ECNRSigner;
import cn.com.brivotia.isfj.device.bean.IPPECCCurveEnum;
import cn.com.brivotia.isfj.math.ec.ECAlgorithms;
import cn.com.brivotia.isfj.math.ec.ECPoint;
import cn.com.brivotia.isfj.util.Arrays;
import cn.com.brivotia.isfj.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class InfosecIPPSM {

    public static SM2 sm2;
    public static SM3 sm3;
    public static SM4 sm4;
    public static ECC ecc;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static synchronized void initialize() {
        if (sm2 == null) {
            sm2 = new SM2();
            sm3 = new SM3();
            sm4 = new SM4();
            ecc = new ECC();
        }
    }

    /** SM2 on sm2p256v1. */
    public static class SM2 {
        private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
        private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9);

        public int ippSm2Keypair(byte[] sk, byte[] pk) {
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            gen.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
            AsymmetricCipherKeyPair kp = gen.generateKeyPair();
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) kp.getPrivate()).getD()),
                    0, sk, 0, 32);
            System.arraycopy(((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false), 0, pk, 0, 65);
            return 1;
        }

        public int ippSm2Encrypt(byte[] data, int len, byte[] q, ByteArrayOutputStream out) {
            try {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(true, new ParametersWithRandom(pub(q), RANDOM));
                byte[] c = engine.processBlock(data, 0, len);
                out.write(c, 0, c.length);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        public int ippSm2Decrypt(byte[] cipher, int len, byte[] d, ByteArrayOutputStream out) {
            try {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(false, prv(d));
                byte[] p = engine.processBlock(cipher, 0, len);
                out.write(p, 0, p.length);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        /** SM2 signature of the digest e: r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n. */
        public int ippSm2Sign(byte[] digest, byte[] d, ByteArrayOutputStream sigOut) {
            BigInteger n = X9.getN();
            BigInteger e = new BigInteger(1, digest);
            BigInteger dk = new BigInteger(1, d);
            if (dk.signum() == 0 || dk.compareTo(n.subtract(BigInteger.ONE)) >= 0) {
                return 0;
            }
            BigInteger r, s;
            do {
                BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
                BigInteger x1 = X9.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
                r = e.add(x1).mod(n);
                if (r.signum() == 0 || r.add(k).equals(n)) {
                    continue;
                }
                s = BigIntegers.modOddInverse(n, dk.add(BigInteger.ONE)).multiply(k.subtract(r.multiply(dk))).mod(n);
                if (s.signum() != 0) {
                    break;
                }
            } while (true);
            sigOut.write(BigIntegers.asUnsignedByteArray(32, r), 0, 32);
            sigOut.write(BigIntegers.asUnsignedByteArray(32, s), 0, 32);
            return 1;
        }

        /** Checks r||s over the digest e: t = r + s, x1 of sG + tQ, (e + x1) mod n == r. */
        public int ippSm2Verify(byte[] digest, byte[] q, byte[] sig, int sigLen) {
            try {
                if (sigLen != 64) {
                    return 0;
                }
                BigInteger n = X9.getN();
                BigInteger r = new BigInteger(1, Arrays.copyOfRange(sig, 0, 32));
                BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
                if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
                    return 0;
                }
                BigInteger t = r.add(s).mod(n);
                if (t.signum() == 0) {
                    return 0;
                }
                ECPoint p = ECAlgorithms.sumOfTwoMultiplies(X9.getG(), s, pub(q).getQ(), t).normalize();
                if (p.isInfinity()) {
                    return 0;
                }
                BigInteger rr = new BigInteger(1, digest).add(p.getAffineXCoord().toBigInteger()).mod(n);
                return rr.equals(r) ? 1 : 0;
            } catch (Exception e) {
                return 0;
            }
        }

        /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
        public int ippSm2GetZ(byte[] id, int idLen, byte[] pubkey, int pubkeyLen, byte[] z) {
            try {
                ECPoint q = pub(Arrays.copyOf(pubkey, pubkeyLen)).getQ();
                SM3Digest dg = new SM3Digest();
                int bits = idLen * 8;
                dg.update((byte) (bits >> 8));
                dg.update((byte) bits);
                dg.update(id, 0, idLen);
                for (BigInteger v : new BigInteger[] { X9.getCurve().getA().toBigInteger(),
                        X9.getCurve().getB().toBigInteger(), X9.getG().getAffineXCoord().toBigInteger(),
                        X9.getG().getAffineYCoord().toBigInteger(), q.getAffineXCoord().toBigInteger(),
                        q.getAffineYCoord().toBigInteger() }) {
                    dg.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
                }
                dg.doFinal(z, 0);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        public int ippSm2DerivePubkey(byte[] prvkey, int prvkeyLen, byte[] pubkey) {
            BigInteger d = new BigInteger(1, Arrays.copyOf(prvkey, prvkeyLen));
            if (d.signum() == 0 || d.compareTo(X9.getN()) >= 0) {
                return 0;
            }
            System.arraycopy(X9.getG().multiply(d).normalize().getEncoded(false), 0, pubkey, 0, 65);
            return 1;
        }

        /** SM2 key exchange (GB/T 32918.3); the server side is the responder. */
        public int ippSm2Exchange(byte[] selfId, int selfIdLen, byte[] selfTmpPrv, int selfTmpPrvLen,
                byte[] selfTmpPub, int selfTmpPubLen, byte[] selfEncPrv, int selfEncPrvLen, byte[] selfEncPub,
                int selfEncPubLen, byte[] peerId, int peerIdLen, byte[] peerTmpPub, int peerTmpPubLen,
                byte[] peerEncPub, int peerEncPubLen, byte[] key, int keyLen, boolean isServer) {
            try {
                SM2KeyExchange exch = new SM2KeyExchange();
                exch.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(!isServer,
                        prv(Arrays.copyOf(selfEncPrv, selfEncPrvLen)), prv(Arrays.copyOf(selfTmpPrv, selfTmpPrvLen))),
                        Arrays.copyOf(selfId, selfIdLen)));
                byte[] k = exch.calculateKey(keyLen * 8,
                        new ParametersWithID(new SM2KeyExchangePublicParameters(
                                pub(Arrays.copyOf(peerEncPub, peerEncPubLen)),
                                pub(Arrays.copyOf(peerTmpPub, peerTmpPubLen))), Arrays.copyOf(peerId, peerIdLen)));
                System.arraycopy(k, 0, key, 0, keyLen);
                return k.length;
            } catch (Exception e) {
                return 0;
            }
        }

        private static ECPublicKeyParameters pub(byte[] q) {
            return new ECPublicKeyParameters(X9.getCurve().decodePoint(q), DOMAIN);
        }

        private static ECPrivateKeyParameters prv(byte[] d) {
            return new ECPrivateKeyParameters(new BigInteger(1, d), DOMAIN);
        }
    }

    /** SM3. */
    public static class SM3 {
        /** Writes the digest of input[0..len) into dgst and returns it. */
        public byte[] ippSm3Hash(byte[] input, int len, byte[] dgst) {
            SM3Digest d = new SM3Digest();
            if (dgst == null || dgst.length < d.getDigestSize()) {
                return null;
            }
            d.update(input, 0, len);
            d.doFinal(dgst, 0);
            return dgst;
        }
    }

    /** SM4 ECB/CBC with PKCS#7 padding or none, and CCM. */
    public static class SM4 {
        public int ippSms4EcbEncrypt(byte[] in, int len, byte[] key, ByteArrayOutputStream out, boolean pad) {
            return run(true, null, in, len, key, out, pad);
        }

        public int ippSms4EcbDecrypt(byte[] in, int len, byte[] key, ByteArrayOutputStream out, boolean pad) {
            return run(false, null, in, len, key, out, pad);
        }

        public int ippSms4CbcEncrypt(byte[] in, int len, byte[] key, byte[] iv, ByteArrayOutputStream out,
                boolean pad) {
            return run(true, iv, in, len, key, out, pad);
        }

        public int ippSms4CbcDecrypt(byte[] in, int len, byte[] key, byte[] iv, ByteArrayOutputStream out,
                boolean pad) {
            return run(false, iv, in, len, key, out, pad);
        }

        /** CCM: the cipher text goes to dataOut and the macSize-byte tag to macOut. */
        public int sslSms4CcmEncrypt(byte[] in, int len, byte[] key, byte[] iv, int ivLen, byte[] ad, int adLen,
                ByteArrayOutputStream dataOut, ByteArrayOutputStream macOut, int macSize) {
            try {
                byte[] c = ccm(true, in, len, key, iv, ivLen, ad, adLen, macSize);
                dataOut.write(c, 0, c.length - macSize);
                macOut.write(c, c.length - macSize, macSize);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        /** CCM: returns 0 when the tag does not match. */
        public int sslSms4CcmDecrypt(byte[] in, int len, byte[] key, byte[] iv, int ivLen, byte[] ad, int adLen,
                ByteArrayOutputStream dataOut, byte[] tag, int macSize) {
            try {
                byte[] p = ccm(false, Arrays.concatenate(Arrays.copyOf(in, len), Arrays.copyOf(tag, macSize)),
                        len + macSize, key, iv, ivLen, ad, adLen, macSize);
                dataOut.write(p, 0, p.length);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        private static byte[] ccm(boolean enc, byte[] in, int len, byte[] key, byte[] iv, int ivLen, byte[] ad,
                int adLen, int macSize) throws Exception {
            CCMBlockCipher c = (CCMBlockCipher) CCMBlockCipher.newInstance(new SM4Engine());
            c.init(enc, new AEADParameters(new KeyParameter(key), macSize * 8, Arrays.copyOf(iv, ivLen),
                    ad == null ? null : Arrays.copyOf(ad, adLen)));
            byte[] out = new byte[c.getOutputSize(len)];
            int n = c.processBytes(in, 0, len, out, 0);
            n += c.doFinal(out, n);
            return Arrays.copyOf(out, n);
        }

        private static int run(boolean enc, byte[] iv, byte[] in, int len, byte[] key, ByteArrayOutputStream out,
                boolean pad) {
            try {
                BufferedBlockCipher c;
                if (iv == null) {
                    c = pad ? new PaddedBufferedBlockCipher(new SM4Engine()) : new DefaultBufferedBlockCipher(new SM4Engine());
                } else {
                    c = pad ? new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()))
                            : new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
                }
                c.init(enc, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
                byte[] o = new byte[c.getOutputSize(len)];
                int n = c.processBytes(in, 0, len, o, 0);
                n += c.doFinal(o, n);
                out.write(o, 0, n);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * ECC on the standard curves: curve contexts, points and big numbers are long handles into a
     * table, freed by ippFree.
     */
    public static class ECC {
        private final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();
        private final AtomicLong next = new AtomicLong();

        /** A big number or point slot. */
        private static class Slot {
            final int bits;
            Object value;

            Slot(int bits) {
                this.bits = bits;
            }
        }

        private long put(Object o) {
            long h = next.incrementAndGet();
            handles.put(h, o);
            return h;
        }

        private Slot slot(long h) {
            return (Slot) handles.get(h);
        }

        private BigInteger bn(long h) {
            return (BigInteger) slot(h).value;
        }

        private ECDomainParameters curve(long h) {
            return (ECDomainParameters) handles.get(h);
        }

        /** A curve context for a curve type, or 0 for an unknown type. */
        public long ippEccNew(int curveType, int bits) {
            IPPECCCurveEnum c = IPPECCCurveEnum.fromType(curveType);
            if (c == null) {
                return 0;
            }
            return put(new ECDomainParameters(SECNamedCurves.getByName(c.getCurveName())));
        }

        public long ippPointNew(int bits) {
            return put(new Slot(bits));
        }

        public long ippBnNew(int bits) {
            return put(new Slot(bits));
        }

        /** A digest number as bytes of the length it was made for. */
        private byte[] digestBytes(long h) {
            return BigIntegers.asUnsignedByteArray((slot(h).bits + 7) / 8, bn(h));
        }

        public void ippFree(long h) {
            handles.remove(h);
        }

        public int ippEccKeypair(long ecc, int bits, long point, long prvKey) {
            ECDomainParameters dp = curve(ecc);
            if (dp == null) {
                return 0;
            }
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            gen.init(new ECKeyGenerationParameters(dp, RANDOM));
            AsymmetricCipherKeyPair kp = gen.generateKeyPair();
            slot(point).value = ((ECPublicKeyParameters) kp.getPublic()).getQ();
            slot(prvKey).value = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
            return 1;
        }

        public int ippPointGet(long ecc, long point, long x, long y) {
            ECPoint p = (ECPoint) slot(point).value;
            if (p == null) {
                return 0;
            }
            p = p.normalize();
            slot(x).value = p.getAffineXCoord().toBigInteger();
            slot(y).value = p.getAffineYCoord().toBigInteger();
            return 1;
        }

        /** Sets the point from x and y; 0 when it is not on the curve. */
        public int ippPointSet(long ecc, long point, long x, long y) {
            try {
                ECDomainParameters dp = curve(ecc);
                ECPoint p = dp.getCurve().validatePoint(bn(x), bn(y));
                slot(point).value = dp.validatePublicPoint(p);
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        /** Sets the number from len big-endian bytes; returns len. */
        public int ippBnSet(long bn, byte[] data, int len) {
            if (data == null || len <= 0) {
                return 0;
            }
            slot(bn).value = new BigInteger(1, Arrays.copyOf(data, len));
            return len;
        }

        /** Writes the number as len big-endian bytes; returns len, or 0 when it does not fit. */
        public int ippBnGet(long bn, byte[] out, int len) {
            BigInteger v = bn(bn);
            if (v == null || v.bitLength() > len * 8) {
                return 0;
            }
            System.arraycopy(BigIntegers.asUnsignedByteArray(len, v), 0, out, 0, len);
            return len;
        }

        public int ippEccDsaSign(long ecc, int bits, long digest, long prvKey, long r, long s) {
            return sign(new ECDSASigner(), ecc, digest, prvKey, r, s);
        }

        public int ippEccDsaVerify(long ecc, int bits, long digest, long point, long r, long s) {
            return verify(new ECDSASigner(), ecc, digest, point, r, s);
        }

        public int ippEccNrSign(long ecc, int bits, long digest, long prvKey, long r, long s) {
            return sign(new ECNRSigner(), ecc, digest, prvKey, r, s);
        }

        public int ippEccNrVerify(long ecc, int bits, long digest, long point, long r, long s) {
            return verify(new ECNRSigner(), ecc, digest, point, r, s);
        }

        private int sign(cn.com.brivotia.isfj.crypto.DSA signer, long ecc, long digest, long prvKey, long r, long s) {
            try {
                signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(bn(prvKey), curve(ecc)), RANDOM));
                BigInteger[] rs = signer.generateSignature(digestBytes(digest));
                slot(r).value = rs[0];
                slot(s).value = rs[1];
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }

        private int verify(cn.com.brivotia.isfj.crypto.DSA signer, long ecc, long digest, long point, long r,
                long s) {
            try {
                signer.init(false, new ECPublicKeyParameters((ECPoint) slot(point).value, curve(ecc)));
                return signer.verifySignature(digestBytes(digest), bn(r), bn(s)) ? 1 : 0;
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
