/*
 * Declares what a crypto device offers: SM2 keys, encryption, signing, key agreement and Z values;
 * SM3 and generic hashing; symmetric ciphers and MACs; ECDSA and NR signatures; RSA; and random
 * bytes. SM2, RSA, symmetric ciphers and MACs each come in two forms: one takes key objects or key
 * bytes from the caller, and one names a key stored in the device by keyIndex (with a keyType for
 * SM2, RSA and MAC). Keys travel either as bean classes or as raw byte arrays with explicit
 * lengths. keyAgreement_SM2 may throw any Exception, and getCryptoName and hash declare none.
 */
package cn.com.brivotia.isfj.device.crypto;

import cn.com.brivotia.device.card.ccore.CardRSArefKeyPair;
import cn.com.brivotia.device.card.ccore.RSArefPublicKey;
import cn.com.brivotia.isfj.device.bean.ECCrefKeyPair;
import cn.com.brivotia.isfj.device.bean.ECCrefPrivateKey;
import cn.com.brivotia.isfj.device.bean.ECCrefPublicKey;
import cn.com.brivotia.isfj.device.bean.SM2refKeyPair;
import cn.com.brivotia.isfj.device.bean.SM2refPrivateKey;
import cn.com.brivotia.isfj.device.bean.SM2refPublicKey;

/**
 * Operations of a crypto device (software engine or crypto card): SM2, SM3, SM4, ECC, RSA, MAC,
 * keys held inside the device (by index) and keys passed in from outside.
 */
public interface ISDSCrypto {

    SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException;

    byte[] sm2Encrypt(SM2refPublicKey publicKey, byte[] data) throws CryptoException;

    byte[] sm2Decrypt(SM2refPrivateKey privateKey, byte[] cipher) throws CryptoException;

    /** Signs a 32-byte digest. */
    byte[] sm2Sign(SM2refPrivateKey privateKey, byte[] data) throws CryptoException;

    /**
     * Counterpart of sm2Sign, so data is expected to be the digest that was signed.
     */
    boolean sm2Verify(SM2refPublicKey publicKey, byte[] data, byte[] signature) throws CryptoException;

    /** Symmetric encryption with a key passed in (mode ECB/CBC/CCM; ad and macSize for CCM). */
    byte[] encrypt(String mode, String padding, byte[] key, byte[] iv, byte[] ad, int adlen, int macSize,
            byte[] input) throws CryptoException;

    /**
     * Inverse of encrypt: the input is recovered only when mode, padding, key, iv and the CCM
     * parameters match those used to encrypt.
     */
    byte[] decrypt(String mode, String padding, byte[] key, byte[] iv, byte[] ad, int adlen, int macSize,
            byte[] input) throws CryptoException;

    byte[] calculateExtMAC(int algId, byte[] key, byte[] macParam, byte[] data) throws CryptoException;

    /**
     * Counterpart of calculateExtMAC that uses the device key at keyIndex and keyType instead of
     * key bytes.
     */
    byte[] calculateIntMAC(int keyIndex, int keyType, byte[] macParam, byte[] data) throws CryptoException;

    /**
     * Declares a plain Exception, unlike its neighbours, so callers must catch more than
     * CryptoException.
     */
    byte[] keyAgreement_SM2(int phase, int agreementMode, SM2refPublicKey selfPublicKey,
            SM2refPrivateKey selfPrivateKey, SM2refPublicKey selfTmpPublicKey, SM2refPublicKey peerPublicKey,
            int keyLen, byte[] selfId, byte[] peerId) throws Exception;

    /** SM2 Z value of an id and a 65-byte public key. */
    byte[] getZa(byte[] id, byte[] pubkey) throws CryptoException;

    byte[] Sm2DerivePubkey(byte[] prvkey, int prvkeylen) throws CryptoException;

    /**
     * Flat form of SM2 key exchange, with every key and id passed as bytes plus a length; isServer
     * tells the side the caller plays, because the two sides of an SM2 exchange feed their values
     * into the shared key in mirrored order.
     */
    byte[] sm2KeyExchange(byte[] self_id, int self_id_len, byte[] self_tmp_prvkey, int self_tmp_prvkey_len,
            byte[] self_tmp_pubkey, int self_tmp_pubkey_len, byte[] self_enc_prvkey, int self_enc_prvkey_len,
            byte[] self_enc_pubkey, int self_enc_pubkey_len, byte[] peer_id, int peer_id_len,
            byte[] peer_tmp_pubkey, int peer_tmp_pubkey_len, byte[] peer_enc_pubkey, int peer_enc_pubkey_len,
            boolean isServer) throws CryptoException;

    int[] getKeyStatus(int keyIndex) throws CryptoException;

    byte[] genKCV(int keyIndex) throws CryptoException;

    String getCryptoName();

    byte[] sm3Hash(byte[] input, int len, byte[] dgst) throws CryptoException;

    ECCrefKeyPair generateECCKeyPair(int keysize) throws CryptoException;

    /**
     * Returns the signature as two arrays, matching the separate r and s taken by eccDsaVerify.
     */
    byte[][] ecDsaSign(ECCrefPrivateKey privateKey, byte[] data) throws CryptoException;

    boolean eccDsaVerify(ECCrefPublicKey publicKey, byte[] data, byte[] r, byte[] s) throws CryptoException;

    /**
     * Same two-array shape as ecDsaSign, matching the r and s of eccNrVerify.
     */
    byte[][] ecNrSign(ECCrefPrivateKey privateKey, byte[] data) throws CryptoException;

    boolean eccNrVerify(ECCrefPublicKey publicKey, byte[] data, byte[] r, byte[] s) throws CryptoException;

    CardRSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException;

    /**
     * Takes the whole key pair; RSA encryption uses its public part and rsaDecrypt its private
     * part.
     */
    byte[] rsaEncrypt(byte[] plain, int plainlen, CardRSArefKeyPair keyPair) throws CryptoException;

    byte[] rsaDecrypt(byte[] cipher, int cipherlen, CardRSArefKeyPair keyPair) throws CryptoException;

    /**
     * Only the public key comes back; the private key of the stored pair is not returned.
     */
    SM2refPublicKey sm2GenIntenalKeyPair(int keyIndex, int keyType) throws CryptoException;

    byte[] sm2InternalSign(int keyIndex, int keyType, byte[] dataInput) throws CryptoException;

    boolean sm2InternalVerify(int keyIndex, int keyType, byte[] hash, byte[] signature) throws CryptoException;

    byte[] sm2InternalEncrypt(int keyIndex, int keyType, byte[] dataInput) throws CryptoException;

    byte[] sm2InternalDecrypt(int keyIndex, int keyType, byte[] dataInput) throws CryptoException;

    /**
     * Like sm2GenIntenalKeyPair but for RSA, with keyBits setting the modulus size; only the
     * public key is returned.
     */
    RSArefPublicKey rsaGenIntenalKeyPair(int keyIndex, int keyType, int keyBits) throws CryptoException;

    byte[] rsaInternalPublicKeyOperation(int keyIndex, int keyType, byte[] dataInput) throws CryptoException;

    byte[] rsaInternalPrivateKeyOperation(int keyIndex, int keyType, byte[] dataInput) throws CryptoException;

    byte[] generateRandom(int numBytes) throws CryptoException;

    /** Symmetric encryption with key bytes passed in; algId is a SymmAlgType value. */
    byte[] externalEncrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException;

    /** Symmetric encryption with the key held in the device at keyIndex. */
    byte[] internalEncrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException;

    /**
     * Inverse of externalEncrypt, given the same algId, key and iv.
     */
    byte[] externalDecrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException;

    /**
     * Inverse of internalEncrypt, given the same algId, keyIndex and iv.
     */
    byte[] internalDecrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException;

    int genInternalKey(int keyIndex, int defaultKeySize) throws CryptoException;

    /**
     * Declares no checked exception, so it cannot raise CryptoException to its caller.
     */
    byte[] hash(int hashAlg, byte[] dataInput, int dataLen, byte[] dgst);
}
