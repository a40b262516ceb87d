/*
 * Declares one contract for every data-encryption client. The key management calls (createKey,
 * createAlias, setState) and the methodDeprecated guard declare the checked SdkCheckedException,
 * while the cryptographic calls declare none. Most operations come in a single form and a batch
 * form; the batch form takes its texts as a map and one key, algorithm and settings for all
 * entries. getType and getClientConfig expose the kind of client and its settings.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.exception.SdkCheckedException;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;

import java.util.Map;

/**
 * What every data-encryption client offers: OnLineClient (through the key management server),
 * OfflineClient (local crypto on exported keys) and TestEncryptionClient (local, hex key).
 * Symmetric modes and paddings are given as strings (see CipherParams); texts and IVs as the
 * client documents them.
 */
public interface Client {

    String getType();

    /**
     * The four-argument form adds automatic rotation and a rotation interval, both passed as
     * strings.
     */
    String createKey(String algorithm, String length) throws SdkCheckedException;

    String createKey(String algorithm, String length, String automaticRotation, String rotationInterval)
            throws SdkCheckedException;

    boolean createAlias(String keyId, String aliasName) throws SdkCheckedException;

    boolean setState(String keyId, String state) throws SdkCheckedException;

    String encrypt(String keyId, String plainText, String algorithm, String mode, byte[] iv, String padding);

    /**
     * Mode, IV and padding are given once and apply to every entry of the map.
     */
    Map<String, String> encryptByBatch(String keyId, Map<String, String> plaintextMap, String algorithm, String mode,
                                       byte[] iv, String padding);

    Map<String, String> decryptByBatch(String keyId, Map<String, String> cipherMap, String algorithm, String mode,
                                       byte[] iv, String padding);

    String decrypt(String keyId, String cipherText, String algorithm, String mode, byte[] iv, String padding);

    String mac(String keyId, String plainText, String algorithm);

    /**
     * The hash algorithm comes first here, unlike mac, where the algorithm follows the text.
     */
    Map<String, String> macByBatch(String hashAlg, String keyId, Map<String, String> plainTextMap);

    Boolean macVerify(String keyId, String plainText, String algorithm, String macText);

    Map<String, Boolean> macVerifyByBatch(String hashAlg, String keyId, Map<String, String> plaintextMap,
                                          Map<String, String> macTextMap);

    String sign(String keyId, String plainText, String algorithm);

    Boolean verify(String keyId, String plainText, String signature, String algorithm);

    String hash(String plaintext, String algorithm);

    String fileHash(String filePath, String algorithm);

    String logHmac(String hashAlg, String plaintext, String keyId, String charset);

    /**
     * The argument order differs from hmacVerify: here plaintext comes before keyId, and there
     * keyId comes before plaintext.
     */
    String hmac(String hashAlg, String plaintext, String keyId, String charset);

    boolean hmacVerify(String hashAlg, String keyId, String plaintext, String macText, String charset);

    /**
     * Takes no key or algorithm, only the column URI, its value, an extend column and an
     * identifier.
     */
    boolean columnHmacVerify(String columnUri, String columnValue, String extendColumn, String identifier);

    /**
     * Throws when the key management methods are switched off.
     */
    void methodDeprecated() throws SdkCheckedException;

    String aoeCryptByKey(AoeCryptDTO aoeCrypt);

    ClientConfiguration getClientConfig();
}
