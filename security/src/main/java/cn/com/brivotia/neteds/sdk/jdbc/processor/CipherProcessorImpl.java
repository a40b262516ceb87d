/*
 * Routes column encryption and decryption to the client chosen by the client type setting, which
 * is picked lazily on first use. The byte overloads decode with the configured charset, call the
 * string versions and encode the result again. crypt returns the input unchanged when there is no
 * rule, no key id or no text. Otherwise it builds an AoeCryptDTO with the searchable-encryption
 * flag and the operation, and throws SdkException when the client returns null.
 */
package cn.com.brivotia.neteds.sdk.jdbc.processor;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.Client;
import cn.com.brivotia.neteds.sdk.core.client.OfflineClient;
import cn.com.brivotia.neteds.sdk.core.client.OnLineClient;
import cn.com.brivotia.neteds.sdk.core.client.TestEncryptionClient;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.enums.AoeOperationEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

/**
 * Column crypt through the gateway crypt (aoeCryptByKey) of the configured client (sdk.client).
 */
public class CipherProcessorImpl implements CipherProcessor {

    private final ClientConfiguration clientConfig = BeanFactory.getBean(ClientConfiguration.class);
    private volatile Client client;

    /**
     * The client sdk.client names: offline, test, else online.
     */
    public Client getClient() {
        // Selection takes no lock, so concurrent first calls may each look up a bean; the volatile
        // field makes whichever value is written visible to every thread.
        if (client == null) {
            String type = clientConfig.getClientType();
            // Matching ignores case, and a null or unrecognized type selects the online client.
            if ("offline".equalsIgnoreCase(type)) {
                client = BeanFactory.getBean(OfflineClient.class);
            } else if ("test".equalsIgnoreCase(type)) {
                client = BeanFactory.getBean(TestEncryptionClient.class);
            } else {
                client = BeanFactory.getBean(OnLineClient.class);
            }
        }
        return client;
    }

    @Override
    public String encrypt(AoeConfig config, String mode, String text) {
        // Only the exact, case-sensitive mode "trapdoor_encrypt" selects the trapdoor operation;
        // null and every other mode encrypt normally.
        AoeOperationEnum operation = "trapdoor_encrypt".equals(mode) ? AoeOperationEnum.TRAP_DOOR : AoeOperationEnum.ENCRYPT;
        return crypt(config, operation, text);
    }

    @Override
    public byte[] encrypt(AoeConfig config, String mode, byte[] data) {
        if (data == null) {
            return null;
        }
        // The result is never null here, because crypt either returns the non-null input or
        // throws, so encoding it back with the same charset cannot fail on null.
        String result = encrypt(config, mode, new String(data, clientConfig.getCharset()));
        return result.getBytes(clientConfig.getCharset());
    }

    @Override
    public String decrypt(AoeConfig config, String text) {
        return crypt(config, AoeOperationEnum.DECRYPT, text);
    }

    @Override
    public byte[] decrypt(AoeConfig config, byte[] data) {
        if (data == null) {
            return null;
        }
        String result = decrypt(config, new String(data, clientConfig.getCharset()));
        return result.getBytes(clientConfig.getCharset());
    }

    private String crypt(AoeConfig config, AoeOperationEnum operation, String text) {
        if (config == null || StringUtil.isBlank(config.getKeyId()) || text == null) {
            return text;
        }
        AoeCryptDTO dto = new AoeCryptDTO(config, Boolean.TRUE.equals(config.getSearchableEncryption()),
                operation.getValue(), text);
        String result = getClient().aoeCryptByKey(dto);
        if (result == null) {
            throw new SdkException("aoe crypt failed, column: " + config.getTable() + "." + config.getColumn());
        }
        return result;
    }

    @Override
    public ClientConfiguration getClientConfig() {
        return clientConfig;
    }
}
