package cn.com.brivotia.neteds.sdk.jdbc.processor;

import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;

/**
 * The tamper check suffix of protected column values: HMAC_SUFFIX_LENGTH characters of the HMAC
 * of the value (and of the identifier column value in bind mode), then the flag.
 */
public interface HmacProcessor {

    /**
     * @return the suffix to append to the value, null when the server gives no HMAC
     */
    String computeHmac(AoeConfig config, String value, String identifierValue);

    /**
     * True only when the suffix computed again from value and identifierValue equals the given
     * suffix, flag included. A null from computeHmac always gives false.
     */
    boolean verifyHmac(AoeConfig config, String value, String identifierValue, String suffix);
}
