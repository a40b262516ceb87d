/*
 * Picks a client from the configured client type and runs a fixed set of crypto round trips
 * through CryptoOperationTester. It reports the outcome on standard output and through the process
 * exit code. Jobs that need keys create them first and reuse them across the encryption, MAC, HMAC
 * and signing checks.
 */
package cn.com.brivotia.neteds.sdk.test;

import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.isfj.util.encoders.Hex;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.Client;
import cn.com.brivotia.neteds.sdk.core.client.OfflineClient;
import cn.com.brivotia.neteds.sdk.core.client.OnLineClient;
import cn.com.brivotia.neteds.sdk.core.client.TestEncryptionClient;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK example: reads the settings file, makes the client it names (sdk.client = online, offline
 * or test) and runs CryptoOperationTester over that client's jobs. Exits 1 when a job fails.
 */
public class SdkExample {

    public static void main(String[] args) throws Exception {
        // Any type other than offline or test, including a missing one, falls through to the
        // online client.
        String type = BeanFactory.getBean(ClientConfiguration.class).getClientType();
        Client client;
        if ("offline".equalsIgnoreCase(type)) {
            client = new OfflineClient();
        } else if ("test".equalsIgnoreCase(type)) {
            client = new TestEncryptionClient();
        } else {
            client = new OnLineClient();
        }
        boolean passed = run(client);
        System.out.println(client.getType() + (passed ? ": all jobs passed" : ": some jobs failed"));
        System.exit(passed ? 0 : 1);
    }

    /**
     * @return true when every job gave the expected result
     */
    public static boolean run(Client client) throws Exception {
        CryptoOperationTester tester = new CryptoOperationTester(client);
        // A fixed 16-byte IV, matching the SM4 block size, is shared by every CBC job.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        String text = "hello NetEDS 你好";
        boolean ok = true;
        // The test client runs only one SM4 round trip and returns at once, so none of the jobs
        // below run for it.
        if (client instanceof TestEncryptionClient) {
            // the key id is the key itself in hex, and texts are Base64
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            String keyHex = Hex.toHexString(key);
            String b64 = Base64.toBase64String(text.getBytes(StandardCharsets.UTF_8));
            String c = tester.encrypt("SM4", iv, keyHex, "CBC", "PKCS5Padding", b64);
            return b64.equals(tester.decrypt("SM4", iv, keyHex, b64, c, "CBC", "PKCS5Padding"));
        }

        String sm4 = tester.createKey("SM4", "128");
        String c = tester.encrypt("SM4", iv, sm4, "CBC", "PKCS5Padding", text);
        // Using ok &= keeps the later jobs running after a failure, so one run reports on all of
        // them.
        ok &= text.equals(tester.decrypt("SM4", iv, sm4, text, c, "CBC", "PKCS5Padding"));
        ok &= tester.hash(text, "SM3") != null;
        String mac = tester.mac("SM3", sm4, text);
        // Boolean.TRUE.equals also counts a null verification result as a failure.
        ok &= Boolean.TRUE.equals(tester.macVerify("SM3", sm4, text, mac));
        String hmac = tester.hmac("SM3", text, sm4);
        ok &= tester.hmacVerify("SM3", sm4, text, hmac);

        String sm2 = tester.createKey("SM2", "256");
        String signature = tester.sign("SM3withSM2", sm2, text);
        ok &= tester.verify("SM3withSM2", sm2, text, signature, true);
        // The same signature over altered text must not verify, so this job passes only when
        // verify returns false.
        ok &= !tester.verify("SM3withSM2", sm2, text + "!", signature, false);

        if (client instanceof OfflineClient) {
            // batches and file hashes are the offline client's own
            Map<String, String> plain = new HashMap<>();
            plain.put("a", text);
            plain.put("b", "second");
            // ECB takes no IV, hence null. The round trip passes only when the decrypted map
            // equals the original keys and texts.
            Map<String, String> cipher = tester.encryptByBatch("SM4", null, sm4, "ECB", "PKCS5Padding", plain);
            ok &= plain.equals(tester.decryptByBatch("SM4", null, sm4, "ECB", "PKCS5Padding", cipher));
            Map<String, String> macs = tester.macByBatch("SM3", sm4, plain);
            // Each entry has its own verification result, and a single false fails the job.
            ok &= !tester.macVerifyByBatch("SM3", sm4, plain, macs).containsValue(false);
            File file = File.createTempFile("sdk-example", ".txt");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // The file holds the UTF-8 bytes of the same text, so its SM3 hash must match the
            // in-memory hash.
            ok &= tester.hash(text, "SM3").equals(tester.fileHash(file.getPath(), "SM3"));
        }
        return ok;
    }
}
