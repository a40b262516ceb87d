package cn.com.brivotia.neteds.sdk.jdbc.processor;

import cn.com.brivotia.neteds.sdk.constant.ConfigConstants;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.KmsFixture;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.jdbc.CipherContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HMAC suffix: HMAC_SUFFIX_LENGTH characters then the rule's flag; an altered value or, in bind
 * mode, another identifier value fails the check; columns with a key are encrypted, HMAC-only
 * columns are not.
 */
class HmacProcessorImplTest {

    /**
     * The fixture must start before any bean is fetched, since keys and column rules come from
     * odbc-kms-data.json through it.
     */
    @Test
    void suffixChecksValueAndIdentifier() throws Exception {
        KmsFixture.start("odbc-kms-data.json");
        CipherContext context = BeanFactory.getBean(CipherContext.class);
        AoeConfig code = context.getAoeDataSourceConfigByName("TEST", null).getColumnConfig("ORDERS.CODE");
        HmacProcessor hmac = BeanFactory.getBean(HmacProcessorImpl.class);

        // The third argument is the identifier value. ORDERS.CODE is bound to the row's ID, so "7"
        // plays the ID here.
        String suffix = hmac.computeHmac(code, "A-100", "7");
        // The length is the fixed suffix plus the flag, whatever the length of the value.
        assertEquals(ConfigConstants.HMAC_SUFFIX_LENGTH + ConfigConstants.HMAC_SUFFIX_FLAG_LENGTH, suffix.length());
        assertTrue(suffix.endsWith("02"));
        assertTrue(hmac.verifyHmac(code, "A-100", "7", suffix));
        // Changing either the value or the identifier must make the same suffix fail.
        assertFalse(hmac.verifyHmac(code, "A-101", "7", suffix));
        assertFalse(hmac.verifyHmac(code, "A-100", "8", suffix));

        CipherProcessor cipher = BeanFactory.getBean(CipherProcessorImpl.class);
        AoeConfig card = context.getAoeDataSourceConfigByName("TEST", null).getColumnConfig("ORDERS.CARD");
        String encrypted = cipher.encrypt(card, "normal_encrypt", "6222");
        assertFalse("6222".equals(encrypted));
        assertEquals("6222", cipher.decrypt(card, encrypted));
        // CODE has no key, so encrypting it gives back the plain value.
        assertEquals("A-100", cipher.encrypt(code, "normal_encrypt", "A-100"));
    }
}
