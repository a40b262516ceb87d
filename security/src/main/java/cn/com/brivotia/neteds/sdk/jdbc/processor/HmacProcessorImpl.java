/*
 * Builds the tamper-check suffix by hashing the value joined with the identifier value through the
 * client's hmac call. It keeps a fixed-length prefix of the hash and appends the rule's flag or
 * the default flag. Verification recomputes the suffix and compares it exactly, so it fails
 * whenever the client gives no usable HMAC.
 */
package cn.com.brivotia.neteds.sdk.jdbc.processor;

import cn.com.brivotia.neteds.sdk.constant.ConfigConstants;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

/**
 * Column HMAC through the gateway database hash (hmac, SM3) of the configured client, keyed by the
 * rule's hmacConfig key.
 */
public class HmacProcessorImpl implements HmacProcessor {

    private final CipherProcessorImpl cipherProcessor = BeanFactory.getBean(CipherProcessorImpl.class);

    @Override
    public String computeHmac(AoeConfig config, String value, String identifierValue) {
        // Nulls count as empty text, so value "ab" with identifier "7" hashes "ab7", the same
        // input as value "a" with identifier "b7".
        String plaintext = (value == null ? "" : value) + (identifierValue == null ? "" : identifierValue);
        String hmac = cipherProcessor.getClient().hmac(ConfigConstants.HMAC_ALGORITHM, plaintext,
                config.getHmacConfig(), cipherProcessor.getClientConfig().getCharset().name());
        if (hmac == null || hmac.length() < ConfigConstants.HMAC_SUFFIX_LENGTH) {
            return null;
        }
        String flag = StringUtil.isBlank(config.getHmacSuffixFlag())
                ? ConfigConstants.HMAC_DEFAULT_SUFFIX_FLAG : config.getHmacSuffixFlag();
        return hmac.substring(0, ConfigConstants.HMAC_SUFFIX_LENGTH) + flag;
    }

    @Override
    public boolean verifyHmac(AoeConfig config, String value, String identifierValue, String suffix) {
        String expected = computeHmac(config, value, identifierValue);
        return expected != null && expected.equals(suffix);
    }
}
