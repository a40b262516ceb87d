/*
 * Declares the key-backed crypto operations shared by the service implementations. FailoverHandler
 * holds an online and an offline instance and forwards each call to one of them by reflection, and
 * BypassKeyService implements every method with a fixed result.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;

public interface KeyService {
    /**
     * Mode and padding arrive here as enums, already resolved, unlike the client encrypt, which
     * takes them as strings.
     */
    String encrypt(String keyId,String keyVersionId,String plaintext,String algorithm,BlockCipherModeEnum blockCipherMode,byte [] iv,PaddingMethodEnum padding);

    String decrypt( String keyId,String cipherTextBlob,String algorithm,BlockCipherModeEnum blockCipherMode,byte [] iv,PaddingMethodEnum paddingMethod);

    String sign( String keyId,String plainText,String algorithm) throws Exception;

    Boolean verify(String keyId,String plaintext,String signature,String algorithm) throws Exception;


    String digest(String plaintext,String hashAlg) throws Exception;

    String cryptByKey(AoeCryptDTO aoeCrypt);

    String hmac(String hashAlg, String plaintext, String keyId, String charset) throws Exception;

    boolean hmacVerify(String hashAlg,String keyId,String plaintext, String macText, String charset) throws Exception;

    boolean columnHmacVerify (String columnUri, String columnValue, String extendColumn,String identifier) throws Exception;

    String mac(String keyId,String plainText, String alg) throws Exception;

    Boolean macVerify(String keyId,String plainText,String alg,String macText) throws Exception;
}
