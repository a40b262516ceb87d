/*
 * Gets BypassKeyService twice to check it is one shared instance. It then calls a sample of
 * KeyService operations with ordinary arguments and checks that none needs a server.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The bypass KeyService touches no key: results are null or false, and only column HMAC
 * verification fails loudly.
 */
class BypassKeyServiceTest {

    @Test
    void bypassReturnsNothingAndRefusesColumnVerification() throws Exception {
        KeyService service = BypassKeyService.getInstance();
        // The same instance must come back from every getInstance call.
        assertSame(service, BypassKeyService.getInstance());

        // Encrypt returns null even with a valid mode, a 16-byte IV and PKCS7 padding. Callers
        // must therefore treat null as "no result" and not as a failure signal.
        assertNull(service.encrypt("key-1", null, "dGV4dA==", "SM4", BlockCipherModeEnum.CBC, new byte[16],
                PaddingMethodEnum.PKCS7_PADDING));
        assertNull(service.sign("key-1", "text", "SM3withSM2"));
        assertNull(service.macVerify("key-1", "text", "HmacSM3", "00"));
        assertFalse(service.hmacVerify("HmacSM3", "key-1", "text", "00", "UTF-8"));
        // columnHmacVerify is the only call here that throws, with an SdkException.
        assertThrows(SdkException.class, () -> service.columnHmacVerify("db.t.c", "v", null, null));
    }
}
