/*
 * Runs OfflineClient against the key server that KmsFixture starts, and cross-checks it with
 * OnLineClient. Keys are created offline, and each cipher text, MAC, HMAC and signature made by
 * one client is decrypted or verified by the other. It also covers format-preserving encryption
 * and LIKE trapdoors through aoeCryptByKey, and how failures surface. In a batch, one bad entry or
 * a 1001-entry map throws, while a bad single call returns null. Both clients are built once,
 * after the server is up, so every test shares that server and its keys.
 */
package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.core.exception.SdkException;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Offline client against the key management stand-in, FPE through aoeCryptByKey.
 */
class OfflineClientTest {

    /**
     * Mixing ASCII with CJK characters makes each round trip also prove that multi-byte UTF-8 text
     * survives.
     */
    private static final String TEXT = "hello 你好";
    /**
     * Sixteen ASCII characters give a 16-byte IV, used for both the CBC and the GCM calls below.
     */
    private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private static OfflineClient offline;
    private static OnLineClient online;

    @BeforeAll
    static void server() throws Exception {
        // The fixture writes the server's ports into the shared configuration before the clients
        // are constructed.
        KmsFixture.start("kms-data.json");
        offline = new OfflineClient();
        online = new OnLineClient();
    }

    @Test
    void worksOnExportedKeysAndAgreesWithTheServer() throws Exception {
        // The key is created offline and then used by the online client, so both clients must
        // address the same server-side key.
        String sm4 = offline.createKey("SM4", null);
        String c = online.encrypt(sm4, TEXT, "SM4", "CBC", IV, "PKCS5Padding");
        assertEquals(TEXT, offline.decrypt(sm4, c, "SM4", "CBC", IV, "PKCS5Padding"));
        // Same check in reverse: offline encrypts and online decrypts, in GCM with null padding.
        assertEquals(TEXT, online.decrypt(sm4, offline.encrypt(sm4, TEXT, "SM4", "GCM", IV, null), "SM4", "GCM", IV, null));

        // Each verify is paired with a MAC from the other client. Appending "x" to the text must
        // turn the result false.
        assertTrue(online.macVerify(sm4, TEXT, "SM3", offline.mac(sm4, TEXT, "SM3")));
        assertFalse(offline.macVerify(sm4, TEXT + "x", "SM3", online.mac(sm4, TEXT, "SM3")));
        // A value from logHmac passes hmacVerify, so logHmac must produce the same HMAC as hmac
        // for equal inputs.
        assertTrue(online.hmacVerify("SM3", sm4, TEXT, offline.logHmac("SM3", TEXT, sm4, null), null));
        assertFalse(offline.hmacVerify("SM3", sm4, TEXT + "x", online.hmac("SM3", TEXT, sm4, null), null));

        String sm2 = offline.createKey("SM2", null);
        String signature = offline.sign(sm2, TEXT, "SM3withSM2");
        assertTrue(online.verify(sm2, TEXT, signature, "SM3withSM2"));
        // Online signing with a null algorithm still verifies offline under SM3withSM2.
        assertTrue(offline.verify(sm2, TEXT, online.sign(sm2, TEXT, null), "SM3withSM2"));
        assertFalse(offline.verify(sm2, TEXT + "x", signature, "SM3withSM2"));

        // Offline hashing with a null algorithm must equal online SM3, so a null algorithm selects
        // SM3 offline.
        assertEquals(online.hash(TEXT, "SM3"), offline.hash(TEXT, null));
        File file = File.createTempFile("offline", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        // Builds the expected value with the JDK digest. "%02x" gives two lowercase hex digits per
        // byte (byte 0x0a becomes "0a"), which is the form fileHash must return.
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes(StandardCharsets.UTF_8))) {
            sha.append(String.format("%02x", b));
        }
        assertEquals(sha.toString(), offline.fileHash(file.getPath(), "SHA-256"));

        Map<String, String> plain = new HashMap<>();
        plain.put("a", TEXT);
        plain.put("b", "2");
        // ECB with null IV and padding round-trips the whole map, keys included.
        Map<String, String> cipher = offline.encryptByBatch(sm4, plain, "SM4", "ECB", null, null);
        assertEquals(plain, offline.decryptByBatch(sm4, cipher, "SM4", "ECB", null, null));
        Map<String, String> macs = offline.macByBatch("SM3", sm4, plain);
        // Putting the verification results into a set and comparing it with {true} checks that
        // every entry passed. For example, {a=true, b=true} collapses to {true}, but one false
        // would add false to the set.
        assertEquals(Collections.singleton(true), new java.util.HashSet<>(offline.macVerifyByBatch("SM3", sm4, plain, macs).values()));
    }

    @Test
    void fpeKeepsTheFormatAndTrapdoorMatchesLike() throws Exception {
        // digits 3..6 of the phone number change, and stay digits
        String phone = "13800138000";
        // The regex keeps "138" and "8000" and requires four digits between them, so only the
        // middle four characters may change, and they stay digits. The online client returns the
        // same result, so the mapping is deterministic across clients. The same DTO with 1 in the
        // third argument restores the number.
        String enc = offline.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", phone, 0, 1, 1, 3, 4, false));
        assertTrue(enc.matches("138\\d{4}8000"), enc);
        assertNotEquals(phone, enc);
        assertEquals(enc, online.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", phone, 0, 1, 1, 3, 4, false)));
        assertEquals(phone, offline.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", enc, 1, 1, 1, 3, 4, false)));

        // With the last argument true, the cipher text round-trips. The two-argument DTO below
        // turns a LIKE pattern into a trapdoor.
        String stored = offline.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", "Alice Smith", 0, 0, null, null, null, true));
        assertEquals("Alice Smith", offline.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", stored, 1, 0, null, null, null, true)));
        // An in-memory H2 database evaluates "? LIKE ?", so trapdoors are tested with real SQL
        // LIKE rules. "%Smith" and "Al_ce%" must match the stored text, and "%Bob%" must not.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:trapdoor");
             PreparedStatement st = h2.prepareStatement("SELECT ? LIKE ?")) {
            for (String pattern : new String[]{"%Smith", "Al_ce%", "%Bob%"}) {
                st.setString(1, stored);
                st.setString(2, offline.aoeCryptByKey(new AoeCryptDTO("aoe-sm4-1", pattern)));
                try (ResultSet rs = st.executeQuery()) {
                    rs.next();
                    assertEquals(!pattern.contains("Bob"), rs.getBoolean(1), pattern);
                }
            }
        }
    }

    @Test
    void batchesAreCappedAndRefuseBlankKeys() throws Exception {
        Map<String, String> big = new HashMap<>();
        // Indices 0 through 1000 inclusive make 1001 entries, which both batch calls refuse.
        for (int i = 0; i <= 1000; i++) {
            big.put("k" + i, "v");
        }
        String sm4 = offline.createKey("SM4", "128");
        assertThrows(SdkException.class, () -> offline.encryptByBatch(sm4, big, "SM4", null, null, null));
        assertThrows(SdkException.class, () -> offline.macByBatch("SM3", sm4, big));
        // A whitespace-only map key is refused by decryptByBatch and macVerifyByBatch.
        // macVerifyByBatch also throws when the plain map is the 1001-entry one.
        Map<String, String> blank = Collections.singletonMap(" ", "v");
        assertThrows(SdkException.class, () -> offline.decryptByBatch(sm4, blank, "SM4", null, null, null));
        assertThrows(SdkException.class, () -> offline.macVerifyByBatch("SM3", sm4, blank, blank));
        assertThrows(SdkException.class, () -> offline.macVerifyByBatch("SM3", sm4, big, blank));
        // a failed entry fails the batch; a bad IV or unknown key gives null
        assertThrows(SdkException.class, () -> offline.decryptByBatch(sm4, Collections.singletonMap("a", "bm90IGNpcGhlcg=="), "SM4", null, null, null));
        // A 10-byte CBC IV and an unknown key id each make a single encrypt return null instead of
        // throwing.
        assertNull(offline.encrypt(sm4, TEXT, "SM4", "CBC", new byte[10], null));
        assertNull(offline.encrypt("no-such-key", TEXT, "SM4", null, null, null));
        // A blank file path throws rather than returning null.
        assertThrows(SdkException.class, () -> offline.fileHash(" ", null));
    }

    @Test
    void aFailedBatchEntryFailsTheBatchWithoutItsText() throws Exception {
        String sm4 = offline.createKey("SM4", null);
        // The 10-byte IV makes the lone entry fail. The assertion checks that the thrown message
        // does not contain the entry's plain text.
        SdkException e = assertThrows(SdkException.class, () -> offline.encryptByBatch(sm4,
                Collections.singletonMap("a", "card 6222 0001"), "SM4", "CBC", new byte[10], null));
        assertFalse(e.getMessage().contains("card 6222 0001"), e.getMessage());
        // a MAC check that cannot be done (unknown key) fails the batch too
        Map<String, String> plain = Collections.singletonMap("a", TEXT);
        // The MACs are valid for sm4. Checking them under an unknown key throws instead of
        // reporting false entries.
        assertThrows(SdkException.class, () -> offline.macVerifyByBatch("SM3", "no-such-key", plain, offline.macByBatch("SM3", sm4, plain)));
    }
}
