/*
 * Gives checked access to a native RSA engine for key generation, raw, PKCS#1 v1.5 and OAEP
 * encryption and decryption, and PKCS#1 v1.5 and PSS signing and verification. The constructor
 * initializes the engine and stores it in a static field, so all instances share one reference,
 * and any call made before the first construction finds it null. Each method forwards its
 * arguments unchanged and turns a null result or a false verification into a CryptoException. As a
 * result the verify methods return true or throw, and never return false.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.ipp.rsa.HashAlgType;
import cn.com.brivotia.isfj.device.ipp.rsa.IPPRsa;
import cn.com.brivotia.isfj.device.ipp.rsa.IPPRsaKeyPair;
import cn.com.brivotia.isfj.device.ipp.rsa.InfosecIPPRsa;

public class IPPRsaDevice {
    
    /**
     * Shared engine reference, replaced on every construction.
     */
    static InfosecIPPRsa ippRsa;
    static boolean inited = false;
    
    /**
     * Each construction calls engine initialization (the library is loaded on the first only) and replaces the shared reference.
     */
    public IPPRsaDevice() throws CryptoException {
        try {
            IPPRsa.initialize();
            ippRsa = IPPRsa.ippRsa;
        } catch (Exception e) {
            // Any initialization failure is rewrapped with only its message.
            throw new CryptoException(e.getMessage());
        }
    }
    
    /*** generate rsa keypair */
    public IPPRsaKeyPair generateRSAKeyPair(int bits,int keyExp) throws CryptoException {
        // The bit size and public exponent go to the engine as given, with no range check here.
        IPPRsaKeyPair keypair = ippRsa.rsaKeyPair(bits,keyExp);
        if(keypair == null){
           throw new CryptoException("generate RSA keypair error");
        }
        return keypair;
    }
    
    /** rsa encrypt */ 
    public byte[] rsaEncrypt(byte[] data,int dataLen,IPPRsaKeyPair pubKey) throws CryptoException {
        // The explicit length is forwarded as given and is not checked against data.length here,
        // so the caller keeps the two consistent.
        byte[] ciphertext = ippRsa.rsaEncrypt(data, dataLen, pubKey);
        if (ciphertext == null) {
            throw new CryptoException("rsa encrypt error");
        }
        return ciphertext;
    }

    /** rsa decrypt */
    public byte[] rsaDecrypt(byte[] cipher,int cipherlen,IPPRsaKeyPair priKey) throws CryptoException {
        byte[] plaintext = ippRsa.rsaDecrypt(cipher,cipherlen, priKey);
        if(plaintext == null){
            throw new CryptoException("rsa decrypt error");
        }
        return plaintext;
    }
    
    /** rsa pkcs15 sign */
    public byte[] rsaSignPKCSv15(byte[] data,int dataLen,HashAlgType hashAlgoType,IPPRsaKeyPair priKey) throws CryptoException {
        byte[] rsaSignPKCSv15 = ippRsa.rsaSignPKCSv15(data, dataLen,hashAlgoType, priKey);
        if(rsaSignPKCSv15 == null){
            throw new CryptoException("rsa pkcs15 sign error");
        }
        return rsaSignPKCSv15;
    }
    
    /** rsa pkcs15 verify */
    public boolean rsaVerifyPKCSv15(byte[] data,int dataLen, byte[] signature,int signlen, HashAlgType hashAlgoType,IPPRsaKeyPair pubKey) throws CryptoException {
        // A false result is turned into an exception, so the return value below is always true.
        boolean rsaVerifyPKCSv15 = ippRsa.rsaVerifyPKCSv15(data, dataLen, signature, signlen, hashAlgoType, pubKey);
        if(!rsaVerifyPKCSv15){
            throw new CryptoException("rsa pkcs15 verify error");
        }
        return rsaVerifyPKCSv15;
    }
    
    /** rsa pkcs15 encrypt */
    public byte[] rsaEncryptPKCSv15(byte[] data,int dataLen,IPPRsaKeyPair pubKey) throws CryptoException {
        byte[] ciphertext = ippRsa.rsaEncryptPKCSv15(data, dataLen, pubKey);
        if(ciphertext == null){
            throw new CryptoException("rsa pkcs15 encrypt error");
        }
        return ciphertext;
    }

    /** rsa pkcs15 decrypt */
    public byte[] rsaDecryptPKCSv15(byte[] cipher,int cipherLen,IPPRsaKeyPair priKey) throws CryptoException {
        byte[] plaintext = ippRsa.rsaDecryptPKCSv15(cipher, cipherLen, priKey);
        if(plaintext == null){
            throw new CryptoException("rsa pkcs15 verify error");
        }
        return plaintext;
    }
    
    /** rsa pss sign */
    public byte[] rsaSignPSS(byte[] data,int dataLen,byte[] salt,int saltLen,HashAlgType hashAlgoType,IPPRsaKeyPair priKey) throws CryptoException {
        // The salt and its length are forwarded together, unchecked, like the data and its length.
        byte[] rsaSignPSS = ippRsa.rsaSignPSS(data, dataLen,salt,saltLen, hashAlgoType,priKey);
        if(rsaSignPSS == null){
            throw new CryptoException("rsa pss sign error");
        }
        return rsaSignPSS;
    }

    /** rsa pss verify */
    public boolean rsaVerifyPSS(byte[] data,int dataLen, byte[] signature,int signlen, HashAlgType hashAlgoType,IPPRsaKeyPair pubKey) throws CryptoException {
        // As with PKCS#1 v1.5 verification, a mismatch surfaces as an exception and not as false.
        boolean rsaVerifyPSS = ippRsa.rsaVerifyPSS(data, dataLen, signature, signlen, hashAlgoType, pubKey);
        if(!rsaVerifyPSS){
            throw new CryptoException("rsa pss verify error");
        }
        return rsaVerifyPSS;
    }
    
    /** rsa oaep encrypt */ 
    public byte[] rsaEncryptOAEP(byte[] data,int dataLen,byte[] label,int labelLen,HashAlgType hashAlgoType,IPPRsaKeyPair pubKey) throws CryptoException {
        // The label and its length go to the engine with the hash choice; the same label and hash
        // must be given to rsaDecryptOAEP.
        byte[] ciphertext = ippRsa.rsaEncryptOAEP(data, dataLen, label, labelLen, hashAlgoType, pubKey);
        if (ciphertext == null) {
            throw new CryptoException("rsa oaep encrypt error");
        }
        return ciphertext;
    }

    /** rsa oaep decrypt */
    public byte[] rsaDecryptOAEP(byte[] cipher,int cipherlen,byte[] label,int labelLen,HashAlgType hashAlgoType,IPPRsaKeyPair priKey) throws CryptoException {
        byte[] plaintext = ippRsa.rsaDecryptOAEP(cipher, cipherlen, label, labelLen, hashAlgoType, priKey);
        if(plaintext == null){
            throw new CryptoException("rsa oaep decrypt error");
        }
        return plaintext;
    }
    
}
