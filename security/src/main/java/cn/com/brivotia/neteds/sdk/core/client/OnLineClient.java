/*
 * Implements the Client operations by handing each one to the shared KeyServiceClient singleton,
 * which the constructor configures from the ClientConfiguration bean. A client must therefore be
 * constructed before any call, and each new instance replaces the singleton's configuration. Most
 * operations check their string arguments for blank values, fill in a default algorithm or key
 * length where one exists, forward the call to the service, and turn any exception into a log
 * entry plus a null or false result. The key management methods are gated by methodDeprecated,
 * which reads the isEnable flag fixed at construction. Batch operations and file hashing throw
 * instead of delegating.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.service.ClientConfig;
import cn.com.brivotia.neteds.sdk.core.client.service.KeyServiceClient;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.MethodDeprecatedException;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.core.exception.SdkInitException;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public class OnLineClient implements Client {

    private static final FLogger log = FLogger.getInstance();
    public final boolean isEnable;// when false, the key management methods throw
    /**
     * Held as obtained from BeanFactory and returned by getClientConfig without copying.
     */
    private final ClientConfiguration clientConfiguration;


    public OnLineClient() throws SdkInitException, IOException {
        clientConfiguration = BeanFactory.getBean(ClientConfiguration.class);

        log.info("在线加解密开始初始化");
        // Address and port are both required. A blank value in either aborts construction before
        // anything on KeyServiceClient is touched.
        if (StringUtil.isBlank(clientConfiguration.getServerAddress())
                || StringUtil.isBlank(clientConfiguration.getServerPort())) {
            log.error("未指定服务地址");
            throw new SdkInitException("未指定服务地址");
        }
        // Same early abort for missing credentials, again before the singleton is configured.
        if (StringUtil.isBlank(clientConfiguration.getAppId()) || StringUtil.isBlank(clientConfiguration.getSecretKey())) {
            log.error("验证失败，appId 或 secretKey为空");
            throw new SdkInitException("验证失败，appId 或 secretKey为空");
        }
        // SSL mode, certificate path and password are passed through unchecked here.
        ClientConfig config = new ClientConfig(clientConfiguration.getServerAddress(), clientConfiguration.getServerPort(),
                clientConfiguration.getAppId(), clientConfiguration.getSecretKey(), clientConfiguration.getSslMode(),
                clientConfiguration.getCertPath(), clientConfiguration.getCertPassword());
        config.setRangeEnabled(clientConfiguration.isRangeEnabled());
        if (config.isRangeEnabled()) {
            // range is given as "start-end"
            config.setRangeStart(clientConfiguration.getRange().split("-")[0]);
            config.setRangeEnd(clientConfiguration.getRange().split("-")[1]);
        }
        config.setExtendedOption(clientConfiguration.getExtendedOption());
        // Read once into a final field, so later changes to the configuration bean do not enable
        // or disable the gated methods on this instance.
        this.isEnable = clientConfiguration.isMethodEnabled();
        try {
            // The singleton receives the config only after every check above passes, so a
            // constructor that fails earlier leaves the singleton's previous configuration in
            // place. Any exception from setConfig is replaced by SdkInitException, and the
            // original is not attached as its cause.
            KeyServiceClient.getInstance().setConfig(config);
        } catch (Exception e) {
            throw new SdkInitException("初始化失败，开启SSL证书路径异常");
        }
    }

    @Override
    public String getType() {
        // Fixed label that identifies this client variant.
        return "Online Encryption";
    }

    @Override
    public String createKey(String algorithm, String length) throws MethodDeprecatedException {
        // Checked before delegating so a disabled client fails here. The four-argument overload
        // checks again, with no further effect. The defaults "Disabled" and "7d" are forwarded
        // without being interpreted on this side.
        methodDeprecated();
        return this.createKey(algorithm, length, "Disabled", "7d");
    }

    @Override
    public String createKey(String algorithm, String length, String automaticRotation, String rotationInterval)
            throws MethodDeprecatedException {

        // The check sits outside the try block, so MethodDeprecatedException reaches the caller.
        // Every other failure is only logged and yields null.
        methodDeprecated();
        try {
            if (StringUtil.isBlank(algorithm)) {
                throw new SdkException("create CMK failed, algorithm is invalid");
            }

            // A blank length gets a per-algorithm default, matched case-insensitively: SM4 gets
            // 128, SM2 and AES get 256, DESede gets 192 and RSA gets 2048. For any other algorithm
            // a blank length is left as it is.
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
            // The alias joins algorithm and length with an underscore and keeps the caller's
            // casing. For example, algorithm "sm4" with a blank length gives "sm4_128". The key is
            // always requested for ENCRYPT/DECRYPT use, and only its id is returned.
            String alias = algorithm + "_" + length;
            return KeyServiceClient.getInstance().createKey(alias, automaticRotation, rotationInterval, "ENCRYPT/DECRYPT")
                    .getKeyId();
        } catch (Exception ex) {
            log.error("createKey error: ", ex);
        }
        return null;
    }

    @Override
    public boolean createAlias(String keyId, String aliasName) throws MethodDeprecatedException {
        methodDeprecated();
        // false doubles as the failure result, so a caller cannot tell a rejected argument or a
        // thrown error from the service returning false.
        boolean result = false;
        try {
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("createAlias error : keyId is invalid");
            }
            if (StringUtil.isBlank(aliasName)) {
                throw new SdkException("createAlias error : aliasName is empty string");
            }
            result = KeyServiceClient.getInstance().createAlias(keyId, aliasName);
            return result;
        } catch (Exception ex) {
            log.error("createAlias error: ", ex);
        }
        return result;
    }

    @Override
    public boolean setState(String keyId, String state) throws MethodDeprecatedException {
        methodDeprecated();
        boolean result = false;
        try {

            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("setState error : keyId is invalid");
            }
            if (StringUtil.isBlank(state)) {
                throw new SdkException("setState error : state is empty string");
            }
            // State names are compared case-sensitively. Only an exact "Disabled" or "Enabled"
            // reaches the service; anything else, such as "disabled", is logged as invalid and
            // false is returned.
            if ("Disabled".equals(state)) {
                result = KeyServiceClient.getInstance().disableKey(keyId);
            } else if ("Enabled".equals(state)) {
                result = KeyServiceClient.getInstance().enableKey(keyId);
            } else {
                throw new SdkException(String.format("setState error : %s state is invalid", state));
            }
            return result;
        } catch (Exception ex) {
            log.error("setState error: ", ex);
        }
        return result;
    }


    @Override
    public String encrypt(String keyId, String plainText, String algorithm, String mode, byte[] iv, String padding) {
        // null is returned for a blank keyId or plaintext, for a mode, padding or iv rejected
        // during validation, and for any service error. Each of these is logged.
        String result = null;
        try {

            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("encrypt text with key error, key is invalid");
            }
            if (StringUtil.isBlank(plainText)) {
                throw new SdkException("encrypt text with plainText error, plainText is invalid");
            }
            // The text is always UTF-8 encoded and then Base64 encoded, as decrypt gives back the
            // UTF-8 text of the decrypted bytes; text that happens to look like Base64 included.
            plainText = Base64.toBase64String(plainText.getBytes(Charset.forName("utf-8")));
            // Mode and padding strings are turned into enums, with the padding conversion
            // depending on the chosen mode. All three values are validated together before any
            // remote call.
            BlockCipherModeEnum cipherModeEnum = CipherParams.toBlockCipherMode(mode);
            PaddingMethodEnum paddingMethodEnum = CipherParams.toPaddingMethod(cipherModeEnum, padding);

            CipherParams.validate(cipherModeEnum, paddingMethodEnum, iv);

            // The algorithm is forwarded unchecked, whether blank or not.
            result = KeyServiceClient.getInstance()
                    .encrypt(keyId, null, plainText, algorithm, cipherModeEnum, iv, paddingMethodEnum);
        } catch (Exception ex) {
            log.error("encrypt error: ", ex);
        }
        return result;
    }

    @Override
    public Map<String, String> encryptByBatch(String keyId, Map<String, String> plaintextMap, String algorithm, String mode, byte[] iv, String padding) {
        // Thrown unchecked and outside any try block, unlike the single-item methods, so it
        // reaches the caller.
        throw new RuntimeException("not supported");
    }

    @Override
    public Map<String, String> decryptByBatch(String keyId, Map<String, String> cipherMap, String algorithm, String mode, byte[] iv, String padding) {
        throw new RuntimeException("not supported");
    }

    @Override
    public String decrypt(String keyId, String cipherText, String algorithm, String mode, byte[] iv, String padding) {
        String result = null;
        try {
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("encrypt text with key error, key is invalid");
            }
            if (StringUtil.isBlank(cipherText)) {
                throw new SdkException("encrypt text with key error, cipherText is invalid");
            }
            // Same conversion and validation as encrypt. The cipherText is forwarded as given,
            // with no Base64 step on this side.
            BlockCipherModeEnum cipherModeEnum = CipherParams.toBlockCipherMode(mode);
            PaddingMethodEnum paddingMethodEnum = CipherParams.toPaddingMethod(cipherModeEnum, padding);

            CipherParams.validate(cipherModeEnum, paddingMethodEnum, iv);

            result = KeyServiceClient.getInstance()
                    .decrypt(keyId, cipherText, algorithm, cipherModeEnum, iv, paddingMethodEnum);
        } catch (Exception ex) {
            log.error("decrypt error: ", ex);
        }
        return result;
    }

    @Override
    public String mac(String keyId, String plaintext, String algorithm) {
        String mac = null;
        try {
            // The algorithm is checked first and has no default here, unlike sign and hash.
            if (StringUtil.isBlank(algorithm)) {
                throw new SdkException("hmac text with key error, algorithm is invalid");
            }
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("hmac text with key error, key is invalid");
            }
            if (StringUtil.isBlank(plaintext)) {
                throw new SdkException("hmac text with key error, plaintext is invalid");
            }
            mac = KeyServiceClient.getInstance().mac(keyId, plaintext, algorithm);
        } catch (Exception ex) {
            log.error("hmac error: ", ex);
        }
        return mac;
    }

    @Override
    public Map<String, String> macByBatch(String hashAlg, String keyId, Map<String, String> plainTextMap) {
        throw new RuntimeException("not supported");
    }

    @Override
    public Boolean macVerify(String keyId, String plaintext, String algorithm, String macText) {
        // null, not false, is the failure result, so callers can tell an error from a failed
        // verification. verify below starts at false instead.
        Boolean verified = null;
        try {
            if (StringUtil.isBlank(algorithm)) {
                throw new SdkException("hmac verify text with key error, algorithm is invalid");
            }
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("hmac verify text with key error, key is invalid");
            }
            if (StringUtil.isBlank(plaintext)) {
                throw new SdkException("hmac verify text with key error, plaintext is invalid");
            }
            if (StringUtil.isBlank(macText)) {
                throw new SdkException("hmac verify text with key error, macText is invalid");
            }

            verified = KeyServiceClient.getInstance()
                    .macVerify(keyId, plaintext, algorithm, macText);
        } catch (Exception ex) {
            log.error("hmac error: ", ex);
        }
        return verified;
    }


    @Override
    public Map<String, Boolean> macVerifyByBatch(String hashAlg, String keyId, Map<String, String> plaintextMap, Map<String, String> macTextMap) {
        throw new RuntimeException("not supported");
    }

    @Override
    public String sign(String keyId, String plaintext, String algorithm) {
        String sign = null;
        try {
            if (StringUtil.isBlank(algorithm)) {
                // Defaulting happens before the other checks, so a blank algorithm always becomes
                // SM3withSM2, even when keyId or plaintext is then rejected.
                algorithm = "SM3withSM2";
            }
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("sign text with key error, key is invalid");
            }
            if (StringUtil.isBlank(plaintext)) {
                throw new SdkException("sign text with key error, plaintext is invalid");
            }
            sign = KeyServiceClient.getInstance().sign(keyId, plaintext, algorithm);
        } catch (Exception ex) {
            log.error("sign error: ", ex);
        }
        return sign;
    }

    @Override
    public Boolean verify(String keyId, String plaintext, String signature, String algorithm) {
        // Starts as false, so a blank keyId, plaintext or signature, or a service error, reads the
        // same as a signature that did not verify.
        Boolean signVerified = false;
        try {
            if (StringUtil.isBlank(algorithm)) {
                algorithm = "SM3withSM2";
            }
            if (StringUtil.isBlank(keyId)) {
                throw new SdkException("sign text with key error, key is invalid");
            }
            if (StringUtil.isBlank(plaintext)) {
                throw new SdkException("sign text with plaintext error, plaintext is invalid");
            }
            if (StringUtil.isBlank(signature)) {
                throw new SdkException("sign text with signature error, signature is invalid");
            }
            signVerified = KeyServiceClient.getInstance()
                    .verify(keyId, plaintext, signature, algorithm);
        } catch (Exception ex) {
            log.error("verify error: ", ex);
        }
        return signVerified;
    }

    @Override
    public String hash(String plaintext, String algorithm) {
        String digest = null;
        try {
            if (StringUtil.isBlank(algorithm)) {
                // A blank algorithm becomes SM3. Only plaintext is required, since digesting uses
                // no key.
                algorithm = "SM3";
            }
            if (StringUtil.isBlank(plaintext)) {
                throw new SdkException("digest text  error, plaintext is invalid");
            }

            digest = KeyServiceClient.getInstance().digest(plaintext, algorithm);
        } catch (Exception ex) {
            log.error("hash error: ", ex);
        }
        return digest;
    }

    @Override
    public String fileHash(String filePath, String algorithm) {
        // SdkException is thrown without a throws clause, so it must be unchecked. With no try
        // block, it reaches the caller directly.
        throw new SdkException("not supported");
    }


    @Override
    public String logHmac(String hashAlg, String plaintext, String keyId, String charset) {

        String logHmac = null;
        try {
            // No argument checks are made on this side. hashAlg, plaintext, keyId and charset go
            // straight to the service, and any exception becomes a logged null.
            logHmac = KeyServiceClient.getInstance().logHmac(hashAlg, plaintext, keyId, charset);
        } catch (Exception e) {
            log.error("logHmac error", e);
        }
        return logHmac;
    }

    @Override
    public String hmac(String hashAlg, String plaintext, String keyId, String charset) {
        String hmac = null;
        try {
            // Same pass-through as logHmac: no local checks, and a logged null on failure.
            hmac = KeyServiceClient.getInstance().hmac(hashAlg, plaintext, keyId, charset);
        } catch (Exception e) {
            log.error("hmac error", e);
        }
        return hmac;
    }

    @Override
    public boolean hmacVerify(String hashAlg, String keyId, String plaintext, String macText, String charset) {
        boolean verified = false;
        try {
            // Pass-through with no local checks. Any exception is logged and reported as false,
            // the same as a mismatch.
            verified = KeyServiceClient.getInstance().hmacVerify(hashAlg, keyId, plaintext, macText, charset);
        } catch (Exception e) {
            log.error("hmac error", e);
        }
        return verified;
    }

    @Override
    public boolean columnHmacVerify(String columnUri, String columnValue, String extendColumn, String identifier) {
        boolean verified = false;
        try {
            // The column arguments are forwarded unchecked. Failure and mismatch both come back as
            // false.
            verified = KeyServiceClient.getInstance().columnHmacVerify(columnUri, columnValue, extendColumn, identifier);
        } catch (Exception e) {
            log.error("hmac error", e);
        }
        return verified;
    }

    @Override
    public void methodDeprecated() throws MethodDeprecatedException {
        // Gate for key management. When isEnable is false, every caller is stopped with
        // MethodDeprecatedException; when it is true, the method returns and does nothing.
        if (!this.isEnable) {
            String message = "方法已过期";
            log.error(message);
            throw new MethodDeprecatedException(message);
        }
    }

    @Override
    public String aoeCryptByKey(AoeCryptDTO aoeCrypt) {
        // Not wrapped in a try block, so exceptions from the service propagate to the caller
        // instead of being logged as in the other operations.
        return KeyServiceClient.getInstance().cryptByKey(aoeCrypt);
    }

    @Override
    public ClientConfiguration getClientConfig() {
        return this.clientConfiguration;
    }
}
