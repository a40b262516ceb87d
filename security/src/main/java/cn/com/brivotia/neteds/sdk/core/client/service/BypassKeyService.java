/*
 * Supplies a KeyService whose operations do no work: each method returns null, or false for
 * hmacVerify, without reading its arguments, except columnHmacVerify, which throws SdkException.
 * One instance is built eagerly and shared through getInstance, and the private constructor keeps
 * others from being made.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;

public class BypassKeyService implements KeyService{

    /**
     * Created when the class is initialized, so getInstance never returns null and needs no
     * locking.
     */
    private static BypassKeyService instance = new BypassKeyService();

    private BypassKeyService(){
    }

    public static BypassKeyService getInstance(){
        return instance;
    }

    @Override
    public String encrypt(String keyId, String keyVersionId, String plaintext, String algorithm, BlockCipherModeEnum blockCipherMode, byte[] iv, PaddingMethodEnum padding) {
        // Callers cannot tell this null from a failed call, so wherever this service may be in
        // use, null results need handling.
        return null;
    }

    @Override
    public String decrypt(String keyId, String cipherTextBlob, String algorithm, BlockCipherModeEnum blockCipherMode, byte[] iv, PaddingMethodEnum paddingMethod) {
        return null;
    }

    @Override
    public String sign(String keyId, String plainText, String algorithm) throws Exception {
        return null;
    }

    @Override
    public Boolean verify(String keyId,String plaintext,String signature,String algorithm) throws Exception{
        return null;
    }

    @Override
    public String digest(String plaintext, String hashAlg) throws Exception {
        return null;
    }

    @Override
    public String cryptByKey(AoeCryptDTO aoeCrypt) {
        return null;
    }

    @Override
    public String hmac(String hashAlg, String plaintext, String keyId, String charset){
        return null;
    }

    @Override
    public boolean hmacVerify(String hashAlg,String keyId,String plaintext, String macText, String charset){
        return false;
    }

    @Override
    public boolean columnHmacVerify(String columnUri, String columnValue, String extendColumn, String identifier) throws Exception {
        // This is the only method here that fails loudly; its message tells the caller to switch
        // to online mode and retry.
        throw new SdkException("该方法不支持ByPass模式、请切换成在线模式再尝试!");
    }

    @Override
    public String mac(String keyId, String plainText, String alg) throws Exception {
        return null;
    }

    @Override
    public Boolean macVerify(String keyId, String plainText, String alg, String macText) throws Exception {
        return null;
    }
}
