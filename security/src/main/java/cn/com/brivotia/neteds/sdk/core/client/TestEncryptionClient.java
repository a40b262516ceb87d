/*
 * Implements the client interface with local symmetric encryption only. encrypt and decrypt turn
 * the mode and padding names into enums, check them against the IV, build a key from the
 * hex-encoded keyId and run the cipher through the KeyServiceImpl singleton, exchanging data as
 * Base64. Key management, signing, hashing, HMAC and MAC calls throw, while columnHmacVerify and
 * aoeCryptByKey return fixed values. The configuration bean is fetched once per instance; it
 * decides whether methodDeprecated throws, and getClientConfig hands it back.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.isfj.util.encoders.Hex;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.service.KeyServiceImpl;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkCheckedException;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;

import java.util.Map;

import javax.crypto.SecretKey;

public class TestEncryptionClient implements Client {
    private static final FLogger log = FLogger.getInstance();

    /**
     * Read once from the configuration in the constructor; when false, methodDeprecated throws.
     */
    public final boolean isEnable;

    private KeyServiceImpl keyService;

    /**
     * Looked up from BeanFactory during field initialization, which runs before the constructor
     * body, so it is ready when isEnable is read there.
     */
    private final ClientConfiguration clientConfiguration = BeanFactory.getBean(ClientConfiguration.class);

    public TestEncryptionClient() {
        isEnable = clientConfiguration.isMethodEnabled();
        if (keyService != null) {
            return;
        }
        keyService = KeyServiceImpl.getInstance();
    }

    @Override
    public String getType() {
        return "TEST Encryption";
    }

    @Override
    public String createKey(String algorithm, String length) {
        // Key creation and the other management calls are not offered by this client, so callers
        // get an unchecked exception rather than a null result.
        throw new RuntimeException("not supported");
    }

    @Override
    public String createKey(String algorithm, String length, String automaticRotation, String rotationInterval) {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean createAlias(String keyId, String aliasName) throws SdkCheckedException {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean setState(String keyId, String state) {
        throw new RuntimeException("not supported");
    }

    @Override
    public String encrypt(String keyId, String plainText, String algorithm, String mode, byte[] iv, String padding) {
        try {
            // A null IV skips this length check and is left to CipherParams.validate.
            if (iv != null && (iv.length & 0x3) != 0x0) {
                throw new SdkException("IV must be Integral multiple of 8 bytes long");
            }
            // The mode is resolved first because it is passed in when the padding is resolved, so
            // the padding choice depends on it; validate then checks mode, padding and IV together
            // before any key work.
            BlockCipherModeEnum bcme = CipherParams.toBlockCipherMode(mode);
            PaddingMethodEnum pme = CipherParams.toPaddingMethod(bcme, padding);
            CipherParams.validate(bcme, pme, iv);
            // keyId is not looked up anywhere: its hex text is decoded straight into key bytes and
            // paired with the algorithm name, so a keyId of 32 hex characters yields a 16-byte
            // key.
            SecretKey key = keyService.toSecretKey(algorithm, Hex.decode(keyId));
            // plainText must itself be Base64; its decoded bytes are enciphered, and the cipher
            // bytes are Base64-encoded for the caller.
            return Base64.toBase64String(keyService.symmetricEncrypt(key, Base64.decode(plainText),
                    iv, 0, null, bcme, pme));
        } catch (Exception e) {
            // Every failure, whether a bad IV, mode, Base64 or hex, is logged and turned into a
            // null result instead of an exception.
            log.error("encrypt error: ", e);
            return null;
        }
    }


    @Override
    public Map<String, String> encryptByBatch(String keyId, Map<String, String> plaintextMap, String algorithm, String mode, byte[] iv, String padding) {
        throw new RuntimeException("not supported");
    }

    @Override
    public Map<String, String> decryptByBatch(String keyId, Map<String, String> cipherMap, String algorithm, String mode, byte[] iv, String padding) {
        throw new RuntimeException("not supported");
    }

    @Override
    public String decrypt(String keyId, String cipherTextBlob, String algorithm, String mode, byte[] iv, String padding) {
        try {
            // As in encrypt, a null IV is left to CipherParams.validate.
            if (iv != null && (iv.length & 0x3) != 0x0) {
                throw new SdkException("IV must be Integral multiple of 8 bytes long");
            }
            BlockCipherModeEnum bcme = CipherParams.toBlockCipherMode(mode);
            PaddingMethodEnum pme = CipherParams.toPaddingMethod(bcme, padding);
            CipherParams.validate(bcme, pme, iv);
            SecretKey key = keyService.toSecretKey(algorithm, Hex.decode(keyId));
            // The decrypted bytes come back Base64-encoded rather than as text, matching the
            // Base64 input that encrypt expects.
            return Base64.toBase64String(keyService.symmetricDecrypt(key, Base64.decode(cipherTextBlob),
                    iv, 0, null, bcme, pme));

        } catch (Exception e) {
            // As in encrypt, any failure yields null.
            log.error("encrypt error: ", e);
            return null;
        }
    }

    @Override
    public String sign(String keyId, String plainText, String algorithm) {
        throw new RuntimeException("not supported");
    }

    @Override
    public Boolean verify(String keyId, String plainText, String signature, String algorithm) {
        throw new RuntimeException("not supported");
    }

    @Override
    public String hash(String plaintext, String algorithm) {
        throw new RuntimeException("not supported");
    }

    @Override
    public String fileHash(String filePath, String algorithm) {
        // Unlike most unsupported calls here, which throw RuntimeException, this one and the HMAC
        // calls throw SdkException.
        throw new SdkException("not supported");
    }

    @Override
    public String logHmac(String hashAlg, String plaintext, String keyId, String charset) {
        // Delegates to hmac, so it throws the same SdkException, with the message "TEST Encryption
        // not supported".
        return hmac(hashAlg,plaintext,keyId,charset);
    }

    @Override
    public String hmac(String hashAlg, String plaintext, String keyId, String charset) {
        throw new SdkException(getType() + " not supported");

    }

    @Override
    public boolean hmacVerify(String hashAlg, String keyId, String plaintext, String macText, String charset) {
        throw new SdkException(getType() + " not supported");
    }

    @Override
    public boolean columnHmacVerify(String columnUri, String columnValue, String extendColumn, String identifier) {
        // Returns false for every input rather than throwing.
        return false;
    }

    @Override
    public void methodDeprecated() throws SdkCheckedException {
        // When the configuration disables the method, the message is both logged and carried by
        // the checked exception; when it is enabled, this returns without effect.
        if (!isEnable) {
            String s = "方法已过期";
            log.error(s);
            throw new SdkCheckedException(s);
        }
    }

    @Override
    public String aoeCryptByKey(AoeCryptDTO aoeCrypt) {
        return null;
    }

    @Override
    public ClientConfiguration getClientConfig() {
        return clientConfiguration;
    }

    @Override
    public String mac(String keyId, String plainText, String signAlg) {
        throw new RuntimeException("not supported");
    }

    @Override
    public Map<String, String> macByBatch(String hashAlg, String keyId, Map<String, String> plainTextMap) {
        throw new RuntimeException("not supported");
    }

    @Override
    public Boolean macVerify(String keyId, String plainText, String signAlg, String macText) {
        throw new RuntimeException("not supported");
    }

    @Override
    public Map<String, Boolean> macVerifyByBatch(String hashAlg, String keyId, Map<String, String> plaintextMap, Map<String, String> macTextMap) {
        throw new RuntimeException("not supported");
    }
}
