/*
 * Round-trips Base64 data through TestEncryptionClient with keys given as hex strings, and checks
 * that wrong IV lengths give null instead of an exception.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.isfj.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Local symmetric crypt with the key given as hex.
 */
class TestEncryptionClientTest {

    @Test
    void roundTripWithHexKeyAndNullOnWrongIv() {
        TestEncryptionClient client = new TestEncryptionClient();
        // Thirty-two hex digits make a 16-byte key for SM4. Doubling the string gives 64 digits, a
        // 32-byte key, for the AES-CTR call below.
        String key = "0123456789abcdeffedcba9876543210";
        byte[] iv = "abcdef0123456789".getBytes(StandardCharsets.UTF_8);
        // The client takes and returns plain text as Base64, so decrypt is compared with this
        // Base64 string, not with "secret data".
        String plain = Base64.toBase64String("secret data".getBytes(StandardCharsets.UTF_8));
        String cipher = client.encrypt(key, plain, "SM4", "CBC", iv, "PKCS5Padding");
        assertNotEquals(plain, cipher);
        assertEquals(plain, client.decrypt(key, cipher, "SM4", "CBC", iv, "PKCS5Padding"));
        assertEquals(plain, client.decrypt(key + key, client.encrypt(key + key, plain, "AES", "CTR", iv, null), "AES", "CTR", iv, null));
        // A 12-byte IV on encrypt and a 10-byte IV on decrypt both make CBC return null.
        assertNull(client.encrypt(key, plain, "SM4", "CBC", new byte[12], "PKCS5Padding"));
        assertNull(client.decrypt(key, cipher, "SM4", "CBC", new byte[10], "PKCS5Padding"));
    }
}
