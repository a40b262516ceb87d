/*
 * Wraps a key service behind the Client interface for local cryptography. The constructor
 * validates settings from the shared ClientConfiguration, builds a ClientConfig and initialises
 * the key service, and the crypto calls then forward to that service. Key management calls first
 * pass the isEnable gate in methodDeprecated, which throws when the configuration disables those
 * methods. Most single-item operations catch failures, log them and return null or false. The
 * batch methods build on those single calls, turn the first failure into an SdkException and drop
 * any partial results. Batches are capped at 1000 entries.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.service.ClientConfig;
import cn.com.brivotia.neteds.sdk.core.client.service.KeyServiceImpl;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.core.exception.MethodDeprecatedException;
import cn.com.brivotia.neteds.sdk.core.exception.SdkInitException;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 离线加密客户端
 */
public class OfflineClient implements Client {

    private static final FLogger log = FLogger.getInstance();

    /**
     * Key service that does the work for every crypto and key call. The constructor runs init on
     * it, and the instance comes from getInstance rather than being created by this client.
     */
    private KeyServiceImpl isfjKeyService = KeyServiceImpl.getInstance();

    /**
     * Read once from the configuration in the constructor. When false, methodDeprecated throws,
     * which blocks createKey, createAlias and setState.
     */
    public final boolean isEnable;

    /**
     * Looked up from BeanFactory as a field initializer, so it is already set when the constructor
     * body reads it.
     */
    private final ClientConfiguration clientConfiguration = BeanFactory.getBean(ClientConfiguration.class);

    /**
     * Throws SdkInitException before the key service is touched when the server address or port,
     * or the appId or secretKey, is blank. The address check runs first, so a configuration
     * missing both reports the address.
     */
    public OfflineClient() throws SdkInitException, IOException {
        isEnable = clientConfiguration.isMethodEnabled();
        log.info("离线加解密开始初始化");
        if (StringUtil.isBlank(clientConfiguration.getServerAddress()) || StringUtil.isBlank(clientConfiguration.getServerPort())) {
            log.error("未指定服务地址");
            throw new SdkInitException("未指定服务地址");
        }
        if (StringUtil.isBlank(clientConfiguration.getAppId()) || StringUtil.isBlank(clientConfiguration.getSecretKey())) {
            log.error("验证失败，appId 或 secretKey为空");
            throw new SdkInitException("验证失败，appId 或 secretKey为空");
        }

        // The proxy passed here may be replaced below when SSL is enabled.
        ClientConfig clientConfig = new ClientConfig(clientConfiguration.getServerAddress(), clientConfiguration.getServerPort(), clientConfiguration.getAppId(),
                clientConfiguration.getSecretKey(), clientConfiguration.getProxy(), clientConfiguration.getCertPath(), clientConfiguration.getCerts());
        clientConfig.setSslEnabled(clientConfiguration.isSslEnabled());
        // With SSL on, the key store setting is split on '-': for "a-b" the proxy becomes "a" and
        // the key store path "b". A setting with no '-' gives one element, so reading index 1
        // throws ArrayIndexOutOfBoundsException before init runs, outside the try below.
        if (clientConfig.isSslEnabled()) {
            // key store setting has the form "<first>-<second>"
            clientConfig.setProxy(clientConfiguration.getKeyStoreConfig().split("-")[0]);
            clientConfig.setKeyStorePath(clientConfiguration.getKeyStoreConfig().split("-")[1]);
        }
        // The key password is copied whether or not SSL is on.
        clientConfig.setKeyPassword(clientConfiguration.getKeyPassword());
        // Any exception from init is replaced by an SdkInitException that carries no cause, so the
        // underlying error is not logged here.
        try {
            isfjKeyService.init(clientConfig);
        } catch (Exception e) {
            throw new SdkInitException("初始化失败，开启SSL证书路径异常");
        }
    }


    @Override
    public String getType() {
        // Fixed label identifying this kind of client.
        return "Local Encryption";
    }

    @Override
    public String createKey(String algorithm, String length)
            throws MethodDeprecatedException {
        // The gate runs outside any try, so MethodDeprecatedException reaches the caller. The
        // four-argument overload repeats the check.
        methodDeprecated();
        // Delegates with rotation off and a 7d interval, the same values the overload uses for
        // blank input.
        return this.createKey(algorithm, length, "Disabled", "7d");
    }

    @Override
    public String createKey(String algorithm, String length, String automaticRotation, String rotationInterval)
            throws MethodDeprecatedException {
        // Checked before the try, so a disabled configuration throws rather than returning null.
        methodDeprecated();
        try {
            // A blank algorithm raises SdkException, which the catch below turns into a logged
            // null return.
            if (StringUtil.isBlank(algorithm)) {
                throw new SdkException("create CMK failed, algorithm cannot be null");
            }
            // Defaults apply only when length is blank, and they compare the algorithm ignoring
            // case. For example, "aes" with "" becomes 256, and "RSA" with null becomes 2048. An
            // algorithm outside these five keeps its blank length.
            if (StringUtil.isBlank(length) && "SM4".equalsIgnoreCase(algorithm)) {
                length = "128";
            }
            if (StringUtil.isBlank(length) && "SM2".equalsIgnoreCase(algorithm)) {
                length = "256";
            }
            if (StringUtil.isBlank(length) && "AES".equalsIgnoreCase(algorithm)) {
                length = "256";
            }
            if (StringUtil.isBlank(length) && "DESede".equalsIgnoreCase(algorithm)) {
                length = "192";
            }
            if (StringUtil.isBlank(length) && "RSA".equalsIgnoreCase(algorithm)) {
                length = "2048";
            }
            if (StringUtil.isBlank(automaticRotation)) {
                automaticRotation = "Disabled";
            }
            if (StringUtil.isBlank(rotationInterval)) {
                rotationInterval = "7d";
            }
            return isfjKeyService.createKey(algorithm, length, automaticRotation, rotationInterval);
        } catch (Exception e) {
            log.error("createKey error: ", e);
        }
        return null;
    }

    @Override
    public boolean createAlias(String keyId, String aliasName)
            throws MethodDeprecatedException {
        methodDeprecated();
        try {
            // Blank inputs are rejected by exceptions that the catch below absorbs, so the caller
            // gets false.
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("createAlias error : keyId is invalid");
            }
            if (StringUtil.isBlank(aliasName)) {
                throw new SdkException("createAlias error : aliasName is empty string");
            }
            return isfjKeyService.createAlias(keyId, aliasName);
        } catch (Exception e) {
            log.error("createAlias error: ", e);
        }
        return false;
    }

    @Override
    public boolean setState(String keyId, String state) throws MethodDeprecatedException {
        methodDeprecated();
        try {
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("setState error : keyId is invalid");
            }
            if (StringUtil.isBlank(state)) {
                throw new SdkException("setState error : state is empty string");
            }
            boolean result;
            // State is matched case-sensitively: "Enabled" enables and "Disabled" disables.
            // "enabled" or any other value ends in the catch and returns false.
            if ("Disabled".equals(state)) {
                result = isfjKeyService.disableKey(keyId);
            } else if ("Enabled".equals(state)) {
                result = isfjKeyService.enableKey(keyId);
            } else {
                throw new SdkException(String.format("setState error : %s state is invalid", state));
            }
            return result;
        } catch (Exception e) {
            log.error("setState error: ", e);
        }
        return false;
    }


    @Override
    public String encrypt(String keyId, String plainText, String algorithm, String mode, byte[] iv, String padding) {
        try {
            // The IV is optional. A non-null IV has its length checked first, and a rejection,
            // like every failure in this method, becomes a logged null return.
            if (iv != null && (iv.length & 3) != 0) {
                throw new SdkException("IV must be Integral multiple of 8 bytes long");
            }
            // Mode is resolved first because the padding lookup takes the resolved mode. validate
            // then checks mode, padding and IV together.
            BlockCipherModeEnum bcme = CipherParams.toBlockCipherMode(mode);
            PaddingMethodEnum pme = CipherParams.toPaddingMethod(bcme, padding);
            CipherParams.validate(bcme, pme, iv);
            // No key version is given (null keyVersionId), so the key is looked up by keyId alone.
            return isfjKeyService.encrypt(keyId, null, plainText, algorithm, bcme, iv, pme);

        } catch (Exception e) {
            log.error("encrypt error: ", e);
        }
        return null;
    }


    @Override
    public Map<String, String> encryptByBatch(String keyId, Map<String, String> plaintextMap, String algorithm, String mode, byte[] iv,
                                              String padding) {
        // Nothing in this method catches exceptions, so limit and entry errors go straight to the
        // caller. 1000 entries pass; 1001 throw SdkException before any encryption. A null map
        // throws NullPointerException here.
        if (plaintextMap.size() > 1000) {
            throw new SdkException("parameter map out of range:1000.");
        }
        // ConcurrentHashMap rejects null values, which the null-result check below keeps out.
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : plaintextMap.entrySet()) {
            if (StringUtil.isBlank(entry.getKey())) {
                throw new SdkException("Invalid parameter");
            }
            // Each value goes through encrypt with the same key, mode, IV and padding. encrypt
            // signals failure only by null, so the first null aborts the batch and the results
            // already produced are dropped.
            String s = this.encrypt(keyId, entry.getValue(), algorithm, mode, iv, padding);
            if (s == null) {
                log.error("[" + entry.getKey() + "] encrypt error");
                throw new SdkException("[" + entry.getKey() + "] encrypt error");
            } else {
                map.put(entry.getKey(), s);
            }
        }
        // Compares counts so the returned map holds one ciphertext per input key.
        if (plaintextMap.size() != map.size()) {
            log.error("加密前后数量不匹配");
            throw new SdkException("加密前后数量不匹配");
        }
        return map;
    }


    @Override
    public Map<String, String> decryptByBatch(String keyId, Map<String, String> cipherMap, String algorithm, String mode, byte[] iv,
                                              String padding) {
        // Same 1000-entry limit as encryptByBatch, checked before any decryption.
        if (cipherMap.size() > 1000) {
            throw new SdkException("parameter map out of range:1000.");
        }

        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : cipherMap.entrySet()) {
            if (StringUtil.isBlank(entry.getKey())) {
                throw new SdkException("Invalid parameter");
            }
            // Mirrors encryptByBatch: decrypt returns null on any failure, and that null becomes
            // an SdkException naming the key. Both the log line and the exception message include
            // the input value.
            String s = this.decrypt(keyId, entry.getValue(), algorithm, mode, iv, padding);
            if (s == null) {
                log.error("[" + entry.getKey() + "] decrypt error ，plainText:" + entry.getValue());
                throw new SdkException("[" + entry.getKey() + "] decrypt error，plainText:" + entry.getValue());
            } else {
                map.put(entry.getKey(), s);
            }
        }
        if (cipherMap.size() != map.size()) {
            log.error("解密前后数量不匹配");
            throw new SdkException("解密前后数量不匹配");
        }
        return map;
    }

    @Override
    public String decrypt(final String keyId, String cipherText, String algorithm, String mode, byte[] iv, String padding) {
        try {
            // Same IV, mode and padding checks as encrypt, in the same order.
            if (iv != null && (iv.length & 3) != 0) {
                throw new SdkException("IV must be Integral multiple of 8 bytes long");
            }
            BlockCipherModeEnum bcme = CipherParams.toBlockCipherMode(mode);
            PaddingMethodEnum pme = CipherParams.toPaddingMethod(bcme, padding);
            CipherParams.validate(bcme, pme, iv);
            // Unlike encrypt, no key version argument is passed.
            return isfjKeyService.decrypt(keyId, cipherText, algorithm, bcme, iv, pme);

        } catch (Exception e) {
            log.error("decrypt error: ", e);
        }
        return null;
    }


    @Override
    public String mac(String keyId, String plainText, String alg) {
        try {
            // Failures are logged and reported as null, which macByBatch relies on to detect a
            // failed entry.
            return isfjKeyService.mac(keyId, plainText, alg);
        } catch (Exception e) {
            log.error("hmac error: ", e);
        }
        return null;
    }

    @Override
    public Map<String, String> macByBatch(String hashAlg, String keyId, Map<String, String> plainTextMap) {

        // The limit and blank-key checks throw straight to the caller. The algorithm is the first
        // parameter here but is passed last to mac.
        if (plainTextMap.size() > 1000) {
            throw new SdkException("parameter map out of range:1000.");
        }
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : plainTextMap.entrySet()) {
            if (StringUtil.isBlank(entry.getKey())) {
                throw new SdkException("Invalid parameter");
            }
            String s = this.mac(keyId, entry.getValue(), hashAlg);
            if (s == null) {
                log.error("[" + entry.getKey() + "]hmac失败");
                throw new SdkException("[" + entry.getKey() + "]hmac失败");
            } else {
                map.put(entry.getKey(), s);
            }
        }

        if (plainTextMap.size() != map.size()) {
            throw new SdkException("hmac前后数量不匹配");
        }
        return map;
    }

    @Override
    public Boolean macVerify(String keyId, String plainText, String alg, String macText) {
        try {
            // Returns null, not false, when the check itself throws, so callers can tell an error
            // from a mismatch. macVerifyByBatch depends on that.
            return isfjKeyService.macVerify(keyId, plainText, alg, macText);
        } catch (Exception e) {
            log.error("hmac error: ", e);
        }
        return null;
    }

    @Override
    public Map<String, Boolean> macVerifyByBatch(String hashAlg, String keyId, Map<String, String> plaintextMap,
                                                 Map<String, String> macTextMap) {
        // The limit is checked on macTextMap, and the two maps must have equal sizes. Each mac key
        // is then looked up in plaintextMap, so a key absent there gives a blank plaintext and
        // throws.
        if (macTextMap.size() > 1000) {
            throw new SdkException("parameter map out of range:1000.");
        }

        if (macTextMap.size() != plaintextMap.size()) {
            throw new SdkException("plainTextMap size not match macTextMap.");
        }

        ConcurrentHashMap<String, Boolean> map = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : macTextMap.entrySet()) {
            if (StringUtil.isBlank(entry.getKey()) || StringUtil.isBlank(plaintextMap.get(entry.getKey()))) {
                throw new SdkException("Invalid parameter");
            }
            String plainText = plaintextMap.get(entry.getKey());
            if (StringUtil.isBlank(plainText)) {
                throw new SdkException("Invalid parameter");
            }
            // Failed verifications are not turned into exceptions here: true or false is stored for
            // that key. A check that could not be done (null) fails the batch, as in the others.
            Boolean macResult = this.macVerify(keyId, plainText, hashAlg, entry.getValue());
            if (macResult == null) {
                throw new SdkException("[" + entry.getKey() + "]hmac校验失败");
            }
            map.put(entry.getKey(), macResult);
        }
        return map;
    }


    @Override
    public String sign(String keyId, String plainText, String algorithm) {
        try {
            // Any failure is logged and gives null.
            return isfjKeyService.sign(keyId, plainText, algorithm);
        } catch (Exception e) {
            log.error("sign error: ", e);
        }
        return null;
    }

    @Override
    public Boolean verify(String keyId, String plainText, String signature, String algorithm) {
        try {
            // Unlike macVerify, a failure returns false, so an error looks the same as a signature
            // that does not verify.
            return isfjKeyService.verify(keyId, plainText, signature, algorithm);
        } catch (Exception e) {
            log.error("verify error: ", e);
        }
        return false;
    }

    @Override
    public String hash(String plaintext, String algorithm) {
        try {
            // A blank algorithm falls back to SM3, as in fileHash.
            if (StringUtil.isBlank(algorithm)) {
                algorithm = "SM3";
            }
            return isfjKeyService.digest(plaintext, algorithm);
        } catch (Exception e) {
            log.error("hash error: ", e);
        }
        return null;
    }


    @Override
    public String fileHash(String filePath, String algorithm) {
        // A blank path is rejected before the try. Service failures are rethrown as SdkException
        // with the cause kept, so errors are thrown rather than returned as null.
        if (StringUtil.isBlank(filePath)) {
            throw new SdkException("fileHash error:filePath不能为空");
        }
        if (StringUtil.isBlank(algorithm)) {
            algorithm = "SM3";
        }
        try {
            return isfjKeyService.fileHash(filePath, algorithm);
        } catch (Exception e) {
            log.error("fileHash error: ", e);
            throw new SdkException("fileHash error:", e);
        }
    }

    @Override
    public void methodDeprecated() throws MethodDeprecatedException {
        // Gate used by the key-management methods. When isEnable is false it logs and throws
        // MethodDeprecatedException; otherwise it does nothing.
        if (!isEnable) {
            String s = "方法已过期";
            log.error(s);
            throw new MethodDeprecatedException(s);
        }
    }

    @Override
    public String aoeCryptByKey(AoeCryptDTO aoeCrypt) {
        // There is no try here, so exceptions from cryptByKey reach the caller unchanged.
        return isfjKeyService.cryptByKey(aoeCrypt);
    }

    @Override
    public ClientConfiguration getClientConfig() {
        // Returns the configuration instance obtained from BeanFactory itself.
        return clientConfiguration;
    }

    @Override
    public String logHmac(String hashAlg, String plaintext, String keyId, String charset) {
        // Pure delegation to hmac, so it returns null on failure in the same way.
        return this.hmac(hashAlg, plaintext, keyId, charset);
    }

    @Override
    public String hmac(String hashAlg, String plaintext, String keyId, String charset) {
        try {
            // Parameter order differs from mac: the algorithm comes first and the key id third,
            // plus a charset.
            return isfjKeyService.hmac(hashAlg, plaintext, keyId, charset);
        } catch (Exception e) {
            log.error("mac error: ", e);
        }
        return null;
    }

    @Override
    public boolean hmacVerify(String hashAlg, String keyId, String plaintext, String macText, String charset) {
        try {
            // Errors are logged and reported as false, the same result as a failed check.
            return isfjKeyService.hmacVerify(hashAlg, keyId, plaintext, macText, charset);
        } catch (Exception e) {
            log.error("macVerify error: ", e);
        }
        return false;
    }

    @Override
    public boolean columnHmacVerify(String columnUri, String columnValue, String extendColumn, String identifier) {
        try {
            // Same false-on-error handling as hmacVerify.
            return isfjKeyService.columnHmacVerify(columnUri, columnValue, extendColumn, identifier);
        } catch (Exception e) {
            log.error("macVerify error: ", e);
        }
        return false;
    }
}
