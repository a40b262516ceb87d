/*
 * Wraps KeyServiceClient in a FailoverHandler proxy, then reads the private "opened" flag of the
 * handler's breaker by reflection to see which path serves each call. Building an OfflineClient
 * first lets the offline side export its keys while the server is still up. The first test
 * encrypts online, stops the server and decrypts offline. It then restarts the server on the same
 * HTTP port and waits before checking that calls go online again.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.neteds.sdk.core.client.KmsFixture;
import cn.com.brivotia.neteds.sdk.core.client.OfflineClient;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Online while the server is up, offline once it is down, online again after the probe.
 */
class FailoverHandlerTest {

    @Test
    void switchesOfflineAndProbesBack() throws Exception {
        KmsFixture.start("kms-data.json");
        new OfflineClient();
        FailoverHandler<KeyService> handler = new FailoverHandler<>();
        KeyService service = handler.createProxy(KeyServiceClient.getInstance());
        // The breaker's class is not named here, so its "opened" field is found through the
        // runtime class of the value held in "breaker".
        Field breakerField = FailoverHandler.class.getDeclaredField("breaker");
        breakerField.setAccessible(true);
        Object breaker = breakerField.get(handler);
        Field openedField = breaker.getClass().getDeclaredField("opened");
        openedField.setAccessible(true);
        AtomicBoolean opened = (AtomicBoolean) openedField.get(breaker);

        String key = "aoe-sm4-1";
        // With the server up, the call succeeds and the breaker stays closed.
        String cipher = service.encrypt(key, null, "aGVsbG8=", "SM4", BlockCipherModeEnum.ECB, null, PaddingMethodEnum.PKCS7_PADDING);
        assertFalse(opened.get());
        // the offline service keeps the key it exported at init
        int port = KmsFixture.stop();
        try {
            assertEquals("hello", service.decrypt(key, cipher, "SM4", BlockCipherModeEnum.ECB, null, PaddingMethodEnum.PKCS7_PADDING));
            assertTrue(opened.get());
        } finally {
            KmsFixture.restart(port);
        }
        // Waits 10.1 seconds after the restart. After that, the next call succeeds and the breaker
        // reads closed again.
        Thread.sleep(10100);
        assertEquals("hello", service.decrypt(key, cipher, "SM4", BlockCipherModeEnum.ECB, null, PaddingMethodEnum.PKCS7_PADDING));
        assertFalse(opened.get());
    }

    @Test
    void offlineErrorReachesTheCallerAsItself() throws Exception {
        KmsFixture.start("kms-data.json");
        new OfflineClient();
        KeyService service = new FailoverHandler<KeyService>().createProxy(KeyServiceClient.getInstance());
        // the server refuses the blank cipher text, then the offline service does
        SdkException e = assertThrows(SdkException.class, () -> service.decrypt("aoe-sm4-1", "", "SM4",
                BlockCipherModeEnum.ECB, null, PaddingMethodEnum.PKCS7_PADDING));
        // The offline service's SdkException reaches the caller with its own message, not wrapped
        // by the proxy.
        assertEquals("cipherText is invalid", e.getMessage());
    }
}
