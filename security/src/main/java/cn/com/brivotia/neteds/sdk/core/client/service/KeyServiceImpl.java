/*
 * Each operation first resolves its key through exported(), which serves the in-memory cache or
 * asks KeyServiceClient to export the key. keyData() then Base64-decodes the key material and
 * RSA-unwraps it when the export names a wrapping algorithm, and algorithm() settles the JCE
 * algorithm name. The cryptographic work is done with JCE classes on a private BouncyCastle
 * provider instance. All callers of the singleton share the key cache and the unwrapping key, both
 * set by init; wrapped keys fail with SdkException until init has loaded a key store. Key
 * management and column HMAC checks go straight to the server.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.isfj.util.encoders.Hex;
import cn.com.brivotia.neteds.sdk.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.com.brivotia.neteds.sdk.core.enums.AoeFormatEnum;
import cn.com.brivotia.neteds.sdk.core.enums.AoeOperationEnum;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.core.model.response.ExportKeyResult;
import cn.com.brivotia.neteds.sdk.core.utils.fpe.FpeCipher;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 离线密钥服务：密钥管理经 KeyServiceClient 交给密钥管理服务，加解密、MAC、签名等在本地用服务导出的密钥完成。
 * <p>
 * Keys exported from the server are kept by keyId (all the app's keys at init, others on first
 * use), so they stay usable while the server is unreachable. Key data wrapped with RSA is
 * unwrapped with the private key of the key store ClientConfig names. Plain texts are UTF-8,
 * cipher texts and signatures Base64, digests and MACs hex.
 */
public class KeyServiceImpl implements KeyService {

    private static final FLogger log = FLogger.getInstance();

    /**
     * Created eagerly with the class, so getInstance needs no locking, and every caller shares the
     * one key cache and unwrapping key.
     */
    private static final KeyServiceImpl instance = new KeyServiceImpl();

    /**
     * This instance is handed straight to each getInstance call, so the BouncyCastle algorithms
     * (SM2, SM3, SM4, RSA) are found whether or not the provider is registered.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * Width of one character's token in a searchable (trapdoor) cipher text: hex of one SM4 block.
     */
    private static final int TOKEN_WIDTH = 32;

    /**
     * Keyed by keyId, or by keyId/keyVersionId for a versioned export (see exported). init fills
     * it only with bare keyIds. Two threads that miss the same key may both export it, and the
     * later put wins.
     */
    private final Map<String, ExportKeyResult> keys = new ConcurrentHashMap<>();

    /**
     * Null when the config names no key store; keyData then rejects every export that names a
     * wrapping algorithm.
     */
    private PrivateKey unwrappingKey;

    private KeyServiceImpl() {
    }

    public static KeyServiceImpl getInstance() {
        return instance;
    }

    /**
     * Looked up on each call, so it always reaches KeyServiceClient's singleton, whose config init
     * sets.
     */
    private KeyServiceClient client() {
        return KeyServiceClient.getInstance();
    }

    /**
     * Sets the server config, loads the RSA private key of the key store (when one is named) and
     * exports the app's keys.
     */
    public void init(ClientConfig config) throws Exception {
        // Comes before the export below, which calls the server with this config.
        client().setConfig(config);
        // A blank path leaves wrapped keys unusable. A failure to load the key store propagates
        // out of init before the cache is touched.
        unwrappingKey = StringUtil.isBlank(config.getKeyStorePath()) ? null
                : loadPrivateKey(config.getKeyStorePath(), config.getKeyPassword());
        // Cleared even if the export below fails, so a repeated init never keeps the keys of an
        // earlier configuration.
        keys.clear();
        try {
            List<ExportKeyResult> exported = client().exportKeyList(null, true, null, false);
            if (exported != null) {
                for (ExportKeyResult k : exported) {
                    // Cached under the bare keyId, which is the lookup exported() makes when no
                    // version is asked for.
                    keys.put(k.getKeyId(), k);
                }
            }
        } catch (Exception e) {
            // init still succeeds; exported() then fetches each key from the server on its first
            // use.
            log.warn("exportKeyList failed, keys are exported on first use: ", e.getMessage());
        }
    }

    private static PrivateKey loadPrivateKey(String path, String password) throws Exception {
        // A null password becomes an empty array, used both to open the store and to read every
        // entry's key.
        char[] pass = password == null ? new char[0] : password.toCharArray();
        // The store's type is the JVM default, so the file must be in that format.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        // The first RSA private key in alias order wins. Certificate entries give null and keys of
        // other algorithms are passed over, but an entry whose key needs another password makes
        // getKey throw and ends the search.
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            Key key = ks.getKey(aliases.nextElement(), pass);
            if (key instanceof PrivateKey && "RSA".equals(key.getAlgorithm())) {
                return (PrivateKey) key;
            }
        }
        throw new SdkException("no RSA private key in key store " + path);
    }

    // ---------------------------------------------------------------- key management (server)

    public String createKey(String algorithm, String length, String automaticRotation, String rotationInterval) {
        // same request the online client makes: the alias names algorithm and length
        return client().createKey(algorithm + "_" + length, automaticRotation, rotationInterval, "ENCRYPT/DECRYPT")
                .getKeyId();
    }

    public boolean createAlias(String keyId, String aliasName) {
        return client().createAlias(keyId, aliasName);
    }

    public boolean enableKey(String keyId) {
        return client().enableKey(keyId);
    }

    public boolean disableKey(String keyId) {
        // Only the bare keyId entry is dropped, whether or not the server reported success;
        // entries cached as keyId/keyVersionId stay.
        boolean result = client().disableKey(keyId);
        // a disabled key must not stay usable from the local copy
        keys.remove(keyId);
        return result;
    }

    /**
     * The path picks the server endpoint (keyPath for ordinary keys, aoeKeyPath for gateway keys),
     * but the cache key does not include it.
     */
    private ExportKeyResult exported(String keyId, String keyVersionId, String path) {
        if (StringUtil.isBlank(keyId)) {
            throw new SdkException("keyId is invalid");
        }
        // For example, key "k1" with version "3" is cached as "k1/3", and "k1" alone without a
        // version.
        String cacheKey = keyVersionId == null ? keyId : keyId + "/" + keyVersionId;
        ExportKeyResult k = keys.get(cacheKey);
        if (k == null) {
            k = client().exportKey(keyId, keyVersionId, null, path);
            // A missing or blank export is never cached, so the next call asks the server again.
            if (k == null || StringUtil.isBlank(k.getKeyData())) {
                throw new SdkException("export key failed: " + keyId);
            }
            keys.put(cacheKey, k);
        }
        return k;
    }

    /**
     * Runs on every use, because only the exported form is cached. Whatever wrapping algorithm the
     * export names, RSA/ECB/PKCS1Padding with the key-store key is applied.
     */
    private byte[] keyData(ExportKeyResult k) throws GeneralSecurityException {
        byte[] data = Base64.decode(k.getKeyData());
        if (StringUtil.isBlank(k.getWrappingAlgorithm())) {
            return data;
        }
        if (unwrappingKey == null) {
            throw new SdkException("key " + k.getKeyId() + " is wrapped with RSA but no key store is set");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
        rsa.init(Cipher.DECRYPT_MODE, unwrappingKey);
        return rsa.doFinal(data);
    }

    /**
     * The exported key's own algorithm wins over the caller's. Names starting with DES map to the
     * JCE name DESede and others are upper-cased; a caller's "sm4", used only when the key names
     * none, becomes "SM4".
     */
    private static String algorithm(ExportKeyResult k, String algorithm) {
        String alg = StringUtil.isBlank(k.getKeyAlgorithm()) ? algorithm : k.getKeyAlgorithm();
        if (StringUtil.isBlank(alg)) {
            throw new SdkException("key algorithm unknown: " + k.getKeyId());
        }
        return alg.toUpperCase().startsWith("DES") ? "DESede" : alg.toUpperCase();
    }

    /**
     * Only these two names take the public/private key path; any other name is handled as a
     * symmetric key.
     */
    private static boolean asymmetric(String alg) {
        return "SM2".equals(alg) || "RSA".equals(alg);
    }

    /**
     * BC's KeyFactory knows SM2 keys as EC keys. The private key is the unwrapped export data read
     * as PKCS#8.
     */
    private PrivateKey privateKey(ExportKeyResult k, String alg) throws GeneralSecurityException {
        return KeyFactory.getInstance("SM2".equals(alg) ? "EC" : alg, BC)
                .generatePrivate(new PKCS8EncodedKeySpec(keyData(k)));
    }

    /**
     * Read from the export's own publicKey field as X.509 SubjectPublicKeyInfo, not from keyData,
     * so it is never unwrapped.
     */
    private static PublicKey publicKey(ExportKeyResult k, String alg) throws GeneralSecurityException {
        if (StringUtil.isBlank(k.getPublicKey())) {
            throw new SdkException("key " + k.getKeyId() + " has no public key");
        }
        return KeyFactory.getInstance("SM2".equals(alg) ? "EC" : alg, BC)
                .generatePublic(new X509EncodedKeySpec(Base64.decode(k.getPublicKey())));
    }

    /**
     * The only other asymmetric name, RSA, gets PKCS#1 v1.5 padding.
     */
    private static Cipher asymmetricCipher(String alg) throws GeneralSecurityException {
        return Cipher.getInstance("SM2".equals(alg) ? "SM2" : "RSA/ECB/PKCS1Padding", BC);
    }

    // ---------------------------------------------------------------- symmetric

    public SecretKey toSecretKey(String algorithm, byte[] key) {
        if (StringUtil.isBlank(algorithm)) {
            throw new SdkException("algorithm is invalid");
        }
        // Same DES to DESede mapping as algorithm(), because symmetric() builds its transformation
        // from this key's algorithm name. A wrong key length is left for Cipher.init to reject.
        String alg = algorithm.toUpperCase().startsWith("DES") ? "DESede" : algorithm.toUpperCase();
        return new SecretKeySpec(key, alg);
    }

    /**
     * @param tagLength GCM tag length in bits, 0 for 128
     * @param aad       GCM additional data, or null
     */
    public byte[] symmetricEncrypt(SecretKey key, byte[] data, byte[] iv, int tagLength, byte[] aad,
                                   BlockCipherModeEnum mode, PaddingMethodEnum padding) throws GeneralSecurityException {
        return symmetric(Cipher.ENCRYPT_MODE, key, data, iv, tagLength, aad, mode, padding);
    }

    public byte[] symmetricDecrypt(SecretKey key, byte[] data, byte[] iv, int tagLength, byte[] aad,
                                   BlockCipherModeEnum mode, PaddingMethodEnum padding) throws GeneralSecurityException {
        return symmetric(Cipher.DECRYPT_MODE, key, data, iv, tagLength, aad, mode, padding);
    }

    private static byte[] symmetric(int op, SecretKey key, byte[] data, byte[] iv, int tagLength, byte[] aad,
                                    BlockCipherModeEnum mode, PaddingMethodEnum padding) throws GeneralSecurityException {
        // For example, an SM4 key with CBC and PKCS7Padding gives the transformation
        // "SM4/CBC/PKCS7Padding".
        Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/" + mode.getValue() + "/" + padding.getValue(), BC);
        // ECB ignores any IV passed in. A null IV means no parameters even for CBC or CTR; on
        // encrypt the provider then makes its own IV, which this method does not return.
        if (mode == BlockCipherModeEnum.ECB || iv == null) {
            cipher.init(op, key);
        } else if (mode == BlockCipherModeEnum.GCM) {
            // A tag length of 0 means 128 bits, and the IV serves as the GCM nonce.
            cipher.init(op, key, new GCMParameterSpec(tagLength > 0 ? tagLength : 128, iv));
        } else {
            cipher.init(op, key, new IvParameterSpec(iv));
        }
        // AAD must be added after init and before doFinal, which this order keeps.
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(data);
    }

    @Override
    public String encrypt(String keyId, String keyVersionId, String plaintext, String algorithm,
                          BlockCipherModeEnum blockCipherMode, byte[] iv, PaddingMethodEnum padding) {
        // Null is rejected, but an empty string is encrypted.
        if (plaintext == null) {
            throw new SdkException("plaintext is invalid");
        }
        try {
            // Only encrypt honours keyVersionId; decrypt, sign and MAC always use the unversioned
            // cache entry.
            ExportKeyResult k = exported(keyId, keyVersionId, KeyServiceClient.ServiceActions.keyPath);
            String alg = algorithm(k, algorithm);
            byte[] data = plaintext.getBytes(StandardCharsets.UTF_8);
            // Asymmetric keys ignore mode, IV and padding and encrypt under the export's public
            // key.
            if (asymmetric(alg)) {
                Cipher cipher = asymmetricCipher(alg);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey(k, alg));
                return Base64.toBase64String(cipher.doFinal(data));
            }
            // No AAD and a tag length of 0, so GCM runs with a 128-bit tag.
            return Base64.toBase64String(
                    symmetricEncrypt(toSecretKey(alg, keyData(k)), data, iv, 0, null, blockCipherMode, padding));
        } catch (GeneralSecurityException e) {
            throw new SdkException("encrypt error: " + e.getMessage(), e);
        }
    }

    @Override
    public String decrypt(String keyId, String cipherTextBlob, String algorithm, BlockCipherModeEnum blockCipherMode,
                          byte[] iv, PaddingMethodEnum paddingMethod) {
        if (StringUtil.isBlank(cipherTextBlob)) {
            throw new SdkException("cipherText is invalid");
        }
        try {
            ExportKeyResult k = exported(keyId, null, KeyServiceClient.ServiceActions.keyPath);
            String alg = algorithm(k, algorithm);
            byte[] data = Base64.decode(cipherTextBlob);
            byte[] plain;
            if (asymmetric(alg)) {
                Cipher cipher = asymmetricCipher(alg);
                cipher.init(Cipher.DECRYPT_MODE, privateKey(k, alg));
                plain = cipher.doFinal(data);
            } else {
                plain = symmetricDecrypt(toSecretKey(alg, keyData(k)), data, iv, 0, null, blockCipherMode,
                        paddingMethod);
            }
            // Decoded as UTF-8 to mirror encrypt; mode, IV and padding must match those used to
            // encrypt.
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SdkException("decrypt error: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- sign, digest, mac

    @Override
    public String sign(String keyId, String plainText, String algorithm) throws Exception {
        ExportKeyResult k = exported(keyId, null, KeyServiceClient.ServiceActions.keyPath);
        // The key type comes from the export alone, so a key with no keyAlgorithm fails here; the
        // caller's algorithm only picks the signature scheme.
        String alg = algorithm(k, null);
        Signature signature = Signature.getInstance(signAlgorithm(alg, algorithm), BC);
        signature.initSign(privateKey(k, alg));
        signature.update(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.toBase64String(signature.sign());
    }

    @Override
    public Boolean verify(String keyId, String plaintext, String signature, String algorithm) throws Exception {
        ExportKeyResult k = exported(keyId, null, KeyServiceClient.ServiceActions.keyPath);
        String alg = algorithm(k, null);
        Signature verifier = Signature.getInstance(signAlgorithm(alg, algorithm), BC);
        verifier.initVerify(publicKey(k, alg));
        verifier.update(plaintext.getBytes(StandardCharsets.UTF_8));
        // A signature that does not match gives false rather than an exception.
        return verifier.verify(Base64.decode(signature));
    }

    /**
     * An explicit name goes to BC unchanged. Otherwise SM2 keys get SM3withSM2 and every other key
     * SHA256withRSA.
     */
    private static String signAlgorithm(String keyAlg, String algorithm) {
        if (!StringUtil.isBlank(algorithm)) {
            return algorithm;
        }
        return "SM2".equals(keyAlg) ? "SM3withSM2" : "SHA256withRSA";
    }

    /**
     * @return hex of the digest of the UTF-8 text
     */
    @Override
    public String digest(String plaintext, String hashAlg) throws Exception {
        if (plaintext == null) {
            throw new SdkException("plaintext is invalid");
        }
        return Hex.toHexString(messageDigest(hashAlg).digest(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return hex of the digest of the file's bytes
     */
    public String fileHash(String filePath, String hashAlg) throws Exception {
        MessageDigest md = messageDigest(hashAlg);
        // Reads the file in 8 KiB chunks, so it is never held in memory at once; the loop ends
        // when read returns -1.
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(filePath)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        return Hex.toHexString(md.digest());
    }

    private static MessageDigest messageDigest(String hashAlg) throws GeneralSecurityException {
        // For example, "sha256" becomes "SHA-256". "SHA1" (only 4 characters), "SHA-1" and "SM3"
        // are looked up as given.
        String alg = hashAlg.toUpperCase();
        // SHA256 and SHA-256 both name the JCE "SHA-256"
        if (alg.startsWith("SHA") && !alg.contains("-") && alg.length() > 4) {
            alg = "SHA-" + alg.substring(3);
        }
        return MessageDigest.getInstance(alg, BC);
    }

    private byte[] hmacBytes(String keyId, String hashAlg, byte[] data) throws GeneralSecurityException {
        ExportKeyResult k = exported(keyId, null, KeyServiceClient.ServiceActions.keyPath);
        // For example, "SM3" becomes "HMACSM3" and "HMAC-SHA256" becomes "HMACSHA256".
        String alg = hashAlg.toUpperCase().replace("-", "");
        if (!alg.startsWith("HMAC")) {
            alg = "HMAC" + alg;
        }
        Mac mac = Mac.getInstance(alg, BC);
        // The raw key bytes become the MAC key.
        mac.init(new SecretKeySpec(keyData(k), alg));
        return mac.doFinal(data);
    }

    @Override
    public String mac(String keyId, String plainText, String alg) throws Exception {
        // A null plaintext is rejected here, while hmac treats it as empty.
        if (StringUtil.isBlank(alg) || plainText == null) {
            throw new SdkException("mac error: algorithm or plaintext is invalid");
        }
        return Hex.toHexString(hmacBytes(keyId, alg, plainText.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Boolean macVerify(String keyId, String plainText, String alg, String macText) throws Exception {
        if (StringUtil.isBlank(macText)) {
            throw new SdkException("macVerify error: macText is invalid");
        }
        // Both MACs are compared as bytes, so hex case does not matter; isEqual checks every byte.
        return MessageDigest.isEqual(Hex.decode(mac(keyId, plainText, alg)), Hex.decode(macText));
    }

    /**
     * Same rules as the server's: null plaintext hashes as "", only SM3, charset default UTF-8.
     */
    @Override
    public String hmac(String hashAlg, String plaintext, String keyId, String charset) throws Exception {
        if (plaintext == null) {
            // So a null plaintext yields the same HMAC as "".
            plaintext = "";
        }
        if (StringUtil.isEmpty(hashAlg)) {
            throw new Exception("hashAlg参数不能为空");
        }
        if (!"SM3".equalsIgnoreCase(hashAlg)) {
            throw new Exception("不支持的算法类型");
        }
        // Only null falls back to UTF-8; an unknown charset name makes getBytes throw.
        charset = charset == null ? StandardCharsets.UTF_8.name() : charset;
        return Hex.toHexString(hmacBytes(keyId, hashAlg, plaintext.getBytes(charset)));
    }

    @Override
    public boolean hmacVerify(String hashAlg, String keyId, String plaintext, String macText, String charset)
            throws Exception {
        // A blank MAC is a plain mismatch here, whereas macVerify throws for it.
        if (StringUtil.isBlank(macText)) {
            return false;
        }
        return MessageDigest.isEqual(Hex.decode(hmac(hashAlg, plaintext, keyId, charset)), Hex.decode(macText));
    }

    /**
     * Column rules live on the server, so the check is the server's.
     */
    @Override
    public boolean columnHmacVerify(String columnUri, String columnValue, String extendColumn, String identifier)
            throws Exception {
        return client().columnHmacVerify(columnUri, columnValue, extendColumn, identifier);
    }

    // ---------------------------------------------------------------- gateway crypt

    /**
     * Gateway crypt with the SM4 key of aoeCrypt's key (its keyInfo when that carries key data):
     * FPE keeps the text's format; SM4 gives Base64 of SM4/ECB, or with searchableEncryption one
     * hex token per character, so that the trapdoor of a LIKE pattern (tokens, with % kept and _
     * widened to a token) matches the stored value.
     */
    @Override
    public String cryptByKey(AoeCryptDTO aoeCrypt) {
        String text = aoeCrypt.getText();
        if (text == null) {
            // Returned before any key is fetched.
            return null;
        }
        try {
            byte[] key;
            // Key data carried in keyInfo is used as given and never RSA-unwrapped; otherwise the
            // export from the gateway key path goes through keyData.
            if (aoeCrypt.getKeyInfo() != null && !StringUtil.isBlank(aoeCrypt.getKeyInfo().getKeyData())) {
                key = Base64.decode(aoeCrypt.getKeyInfo().getKeyData());
            } else {
                key = keyData(exported(aoeCrypt.getKeyId(), null, KeyServiceClient.ServiceActions.aoeKeyPath));
            }
            AoeOperationEnum operation = aoeCrypt.getOperation();
            if (aoeCrypt.getFormat() == AoeFormatEnum.FPE) {
                // Every operation other than DECRYPT, TRAP_DOOR included, runs FPE in the encrypt
                // direction.
                return FpeCipher.crypt(key, text, aoeCrypt.getFpeModel(), aoeCrypt.getStartEncIndex(),
                        aoeCrypt.getEncLength(), operation != AoeOperationEnum.DECRYPT);
            }
            // The key is used as SM4 whatever algorithm the export names.
            SecretKey sm4 = new SecretKeySpec(key, "SM4");
            boolean searchable = Boolean.TRUE.equals(aoeCrypt.getSearchableEncryption());
            // A trapdoor is always tokenised, whatever searchableEncryption says.
            if (operation == AoeOperationEnum.TRAP_DOOR) {
                return tokens(sm4, text, true);
            }
            if (operation == AoeOperationEnum.ENCRYPT) {
                // The non-searchable form is one ECB call over the whole UTF-8 text; 5 bytes pad
                // to one 16-byte block, which is 24 Base64 characters.
                return searchable ? tokens(sm4, text, false) : Base64.toBase64String(symmetricEncrypt(sm4,
                        text.getBytes(StandardCharsets.UTF_8), null, 0, null, BlockCipherModeEnum.ECB,
                        PaddingMethodEnum.PKCS5_PADDING));
            }
            // Any other operation, null included, decrypts. The searchable form reads whole
            // tokens: a 64-character text gives 2 characters, and a tail shorter than 32
            // characters is dropped.
            if (searchable) {
                StringBuilder out = new StringBuilder();
                for (int i = 0; i + TOKEN_WIDTH <= text.length(); i += TOKEN_WIDTH) {
                    out.append(new String(symmetricDecrypt(sm4, Hex.decode(text.substring(i, i + TOKEN_WIDTH)), null,
                            0, null, BlockCipherModeEnum.ECB, PaddingMethodEnum.PKCS5_PADDING), StandardCharsets.UTF_8));
                }
                return out.toString();
            }
            return new String(symmetricDecrypt(sm4, Base64.decode(text), null, 0, null, BlockCipherModeEnum.ECB,
                    PaddingMethodEnum.PKCS5_PADDING), StandardCharsets.UTF_8);
        } catch (SdkException e) {
            // Rethrown as is, so its message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new SdkException("cryptByKey error: " + e.getMessage(), e);
        }
    }

    /**
     * Each code point, surrogate pairs included, is UTF-8 encoded and encrypted alone. At most 4
     * bytes always pad to one 16-byte block, so "ab" gives two tokens, 64 hex characters.
     */
    private String tokens(SecretKey sm4, String text, boolean pattern) throws GeneralSecurityException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int cp = text.codePointAt(i);
            // Only in a pattern is % kept as a wildcard for any run of tokens; in stored values it
            // is encrypted like any character.
            if (pattern && cp == '%') {
                out.append('%');
            } else if (pattern && cp == '_') {
                // Each _ becomes 32 single-character wildcards, so it matches exactly one token.
                for (int j = 0; j < TOKEN_WIDTH; j++) {
                    out.append('_');
                }
            } else {
                // Upper-case hex for every token; the decrypt loop's Hex.decode reads it back.
                out.append(Hex.toHexString(symmetricEncrypt(sm4,
                        new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8), null, 0, null,
                        BlockCipherModeEnum.ECB, PaddingMethodEnum.PKCS5_PADDING)).toUpperCase());
            }
        }
        return out.toString();
    }
}
