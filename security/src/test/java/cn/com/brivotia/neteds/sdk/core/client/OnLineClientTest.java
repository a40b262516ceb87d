/*
 * Drives OnLineClient against the KmsFixture server, over HTTP by default and over the socket when
 * enabled. It covers keys, encrypt and decrypt, MAC, signatures, hashes, HMACs and gateway crypt
 * through aoeCryptByKey. It also checks refusals: a disabled key, a bogus token, a body changed
 * after signing, blank arguments and disabled methods. Settings changed through KmsFixture.set
 * land in the one shared ClientConfiguration, so each test builds a fresh client and the teardown
 * restores them. Two tests read or replace private fields of TokenManager by reflection.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.bouncycastle.util.encoders.Hex;
import cn.com.brivotia.neteds.sdk.core.client.service.KeyServiceClient;
import cn.com.brivotia.neteds.sdk.core.client.service.TokenManager;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.exception.MethodDeprecatedException;
import cn.com.brivotia.neteds.sdk.core.http.HttpClient;
import cn.com.brivotia.neteds.sdk.core.http.HttpRequest;
import cn.com.brivotia.neteds.sdk.core.http.HttpResponse;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class OnLineClientTest {

    /**
     * A new instance per test, built after the fixture has set the port settings.
     */
    private OnLineClient client;

    @BeforeEach
    void connect() throws Exception {
        KmsFixture.start("kms-data.json");
        client = new OnLineClient();
    }

    @AfterEach
    void reset() throws Exception {
        // Without this reset, socket mode or disabled methods set by one test would still be in
        // force in the next, since the configuration object is shared.
        KmsFixture.set("sdk.socket.enabled", "false");
        KmsFixture.set("sdk.method.enabled", "true");
    }

    @Test
    void everyOnlineCallGivesTheRightResult() throws Exception {
        // Sixteen ASCII characters, one CBC block of IV for SM4.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        String sm4 = client.createKey("SM4", null);
        String cipher = client.encrypt(sm4, "hello 世界", "SM4", "CBC", iv, "PKCS5Padding");
        assertEquals("hello 世界", client.decrypt(sm4, cipher, "SM4", "CBC", iv, "PKCS5Padding"));
        // text that happens to be valid Base64 comes back as itself
        assertEquals("Test", client.decrypt(sm4, client.encrypt(sm4, "Test", "SM4", "CBC", iv, "PKCS5Padding"), "SM4", "CBC", iv, "PKCS5Padding"));
        // createAlias returns true once the alias is made for the new key.
        assertTrue(client.createAlias(sm4, "alias-" + sm4));

        // The RSA round trip passes null mode, IV and padding.
        String rsa = client.createKey("RSA", "2048", "Disabled", "7d");
        assertEquals("rsa text", client.decrypt(rsa, client.encrypt(rsa, "rsa text", "RSA", null, null, null),
                "RSA", null, null, null));

        // Changing one character of the data ("data" to "datA") must make the MAC check false, and
        // the same holds for the signature below.
        String mac = client.mac(sm4, "data", "SM3");
        assertTrue(client.macVerify(sm4, "data", "SM3", mac));
        assertFalse(client.macVerify(sm4, "datA", "SM3", mac));

        String sm2 = client.createKey("SM2", null);
        // A null algorithm is accepted for both sign and verify.
        String signature = client.sign(sm2, "signed text", null);
        assertTrue(client.verify(sm2, "signed text", signature, null));
        assertFalse(client.verify(sm2, "signed texT", signature, null));

        // The SM3 result is compared with a fixed hex digest of "abc". The SHA256 result is
        // compared with the JDK's SHA-256 in lowercase hex, so "SHA256" without a dash must select
        // that digest.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", client.hash("abc", "SM3"));
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8))),
                client.hash("abc", "SHA256"));

        // hmac and logHmac give the same value for the same inputs, and hmacVerify rejects one
        // changed character.
        String hmac = client.hmac("SM3", "log line", "aoh-sm4-1", null);
        assertEquals(hmac, client.logHmac("SM3", "log line", "aoh-sm4-1", null));
        assertTrue(client.hmacVerify("SM3", "aoh-sm4-1", "log line", hmac, null));
        assertFalse(client.hmacVerify("SM3", "aoh-sm4-1", "log linE", hmac, null));

        String columnMac = client.hmac("SM3", "a@b.c" + "7", "aoh-sm4-1", null);
        assertTrue(client.columnHmacVerify("T_USER.EMAIL", "a@b.c", columnMac, "7"));
        assertFalse(client.columnHmacVerify("T_USER.EMAIL", "x@b.c", columnMac, "7"));
    }

    @Test
    void gatewayCryptConvertsTheDtoOverHttp() {
        // FPE keeps the format: digits 4..7 change, the rest stays
        String fpe = client.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", "13912345678", 0, 1, 1, 3, 4, false));
        // The length stays 11 and the regex keeps "139" and "5678", so only the four middle digits
        // change, and the result must differ from the input. The decrypt call restores the
        // original number.
        assertEquals(11, fpe.length());
        assertTrue(fpe.matches("139\\d{4}5678") && !fpe.equals("13912345678"), fpe);
        assertEquals("13912345678", client.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", fpe, 1, 1, 1, 3, 4, false)));

        // The rule form of the DTO takes its key id and non-FPE setting from an AoeConfig instead
        // of positional arguments.
        AoeConfig rule = new AoeConfig();
        rule.setKeyId("aoe-sm4-1");
        rule.setIsFpe(0);
        String stored = client.aoeCryptByKey(new AoeCryptDTO(rule, true, 0, "张三"));
        assertEquals("张三", client.aoeCryptByKey(new AoeCryptDTO(rule, true, 1, stored)));
        // the trapdoor of a LIKE pattern keeps % and matches the searchable cipher text
        String trapdoor = client.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", "张%"));
        // Take the trapdoor of "张%" without its trailing %, and it is a prefix of the stored
        // cipher text of "张三". A LIKE with that trapdoor therefore matches the stored column
        // value.
        assertTrue(stored.startsWith(trapdoor.substring(0, trapdoor.length() - 1)) && trapdoor.endsWith("%"));
    }

    @Test
    void gatewayCryptGoesOverTheSocket() throws Exception {
        // Encrypts over HTTP, then switches on the socket and decrypts there, showing that both
        // transports reach the same keys.
        String overHttp = client.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", "socket text", 0, 0, null, null, null, false));
        KmsFixture.set("sdk.socket.enabled", "true");
        assertEquals("socket text", client.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", overHttp, 1, 0, null, null, null, false)));
        // A server-side failure over the socket arrives as a RuntimeException whose message
        // carries the server's "key not found".
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> client.aoeCryptByKey(new AoeCryptDTO("no-such-key", "x", 0, 0, null, null, null, false)));
        assertTrue(e.getMessage().contains("key not found"), e.getMessage());
    }

    @Test
    void disabledKeyWrongTokenAndBadSignatureAreRefused() throws Exception {
        // Once the key is disabled, the client's encrypt returns null. Calling KeyServiceClient
        // directly instead throws a message starting with the HTTP status 409. Re-enabling the key
        // makes encrypt work again.
        String aes = client.createKey("AES", null);
        assertTrue(client.setState(aes, "Disabled"));
        assertNull(client.encrypt(aes, "text", "AES", "ECB", null, "PKCS5Padding"));
        Exception e = assertThrows(Exception.class, () -> KeyServiceClient.getInstance()
                .encrypt(aes, null, "dGV4dA==", "AES", BlockCipherModeEnum.ECB, null, PaddingMethodEnum.PKCS5_PADDING));
        assertTrue(e.getMessage().startsWith("409"), e.getMessage());
        assertTrue(client.setState(aes, "Enabled"));
        assertNotNull(client.encrypt(aes, "text", "AES", "ECB", null, "PKCS5Padding"));

        // buildSignedParams signs this body. A bogus token is answered with code 401. Changing
        // plaintext after signing is answered with 403 even with a real token, so the signature
        // covers the body.
        Map<String, Object> body = new HashMap<>();
        body.put("plaintext", "abc");
        body.put("hashAlg", "SM3");
        Map<String, String> signed = KeyServiceClient.getInstance().buildSignedParams(body);
        assertTrue(post(body, signed, "bogus-token").contains("\"code\":401"));
        body.put("plaintext", "abd");
        assertTrue(post(body, signed, TokenManager.getToken()).contains("\"code\":403"));
    }

    @Test
    void tokenRequestIsSignedWithoutSendingTheSecretKey() throws Exception {
        // Replaces the static HTTP client with one that records the request headers before passing
        // the request on. Clearing the cached token forces getToken to send a request. The finally
        // block puts the original client back even if the assertion fails.
        Field field = TokenManager.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        HttpClient original = (HttpClient) field.get(null);
        Map<String, String> sent = new HashMap<>();
        field.set(null, new HttpClient() {
            @Override
            public HttpResponse execute(HttpRequest request) {
                sent.putAll(request.getHeaders());
                return original.execute(request);
            }
        });
        Field token = TokenManager.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, null);
        try {
            assertFalse(TokenManager.getToken().isEmpty());
        } finally {
            field.set(null, original);
        }
        // The token request carries the appId header but no secretKey header.
        assertEquals(client.getClientConfig().getAppId(), sent.get("appId"));
        assertFalse(sent.containsKey("secretKey"));
    }

    /**
     * Posts straight to the digest action, so a test can choose the token and signed params
     * freely. KmsFixture.start returns the running server, from which the port is read.
     */
    private static String post(Map<String, Object> body, Map<String, String> params, String token) throws Exception {
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .address("127.0.0.1", String.valueOf(KmsFixture.start("kms-data.json").getHttpPort()))
                .path(KeyServiceClient.ServiceActions.keyPath).action(KeyServiceClient.ServiceActions.digestAction)
                .params(params).body(body).header("token", token).build();
        return new HttpClient().execute(request).getBody();
    }

    @Test
    void blankArgumentsGiveNullOrFalseAndDisabledMethodsThrow() throws Exception {
        // Blank, empty or null arguments give null or false instead of throwing. The same goes for
        // a lowercase "enabled" state and an HMAC algorithm of "SHA256". An empty batch map
        // throws.
        assertNull(client.encrypt(" ", "text", "SM4", "ECB", null, null));
        assertNull(client.decrypt("k", "", "SM4", "ECB", null, null));
        assertNull(client.createKey("", null));
        assertNull(client.mac("k", "text", null));
        assertNull(client.macVerify("k", "text", "SM3", " "));
        assertNull(client.sign("k", "", null));
        assertFalse(client.verify("k", "text", "", null));
        assertNull(client.hash(null, "SM3"));
        assertFalse(client.createAlias("", "a"));
        assertFalse(client.setState("k", "enabled"));
        assertNull(client.hmac("SHA256", "text", "aoh-sm4-1", null));
        assertNull(client.logHmac("SM3", null, "aoh-sm4-1", null));
        assertThrows(RuntimeException.class, () -> client.encryptByBatch("k", new HashMap<>(), "SM4", "ECB", null, null));

        // A client built after sdk.method.enabled is set to false throws MethodDeprecatedException
        // from createKey and setState. The teardown sets the flag back to true.
        KmsFixture.set("sdk.method.enabled", "false");
        OnLineClient disabled = new OnLineClient();
        assertThrows(MethodDeprecatedException.class, () -> disabled.createKey("SM4", null));
        assertThrows(MethodDeprecatedException.class, () -> disabled.setState("k", "Enabled"));
    }
}
