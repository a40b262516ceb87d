package cn.com.brivotia.neteds.sdk.test;

import cn.com.brivotia.neteds.sdk.core.client.KmsFixture;
import cn.com.brivotia.neteds.sdk.core.client.OfflineClient;
import cn.com.brivotia.neteds.sdk.core.client.OnLineClient;
import cn.com.brivotia.neteds.sdk.core.client.TestEncryptionClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SDK example drives each client through CryptoOperationTester.
 */
class SdkExampleTest {

    @Test
    void everyClientPassesTheExampleJobs() throws Exception {
        // All three clients run against the same fixture data, and each must report true from the
        // same example.
        KmsFixture.start("kms-data.json");
        assertTrue(SdkExample.run(new OfflineClient()));
        assertTrue(SdkExample.run(new OnLineClient()));
        assertTrue(SdkExample.run(new TestEncryptionClient()));
    }
}
