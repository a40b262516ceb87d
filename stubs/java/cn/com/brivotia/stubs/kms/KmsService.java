/*
 * Stand-in for the key management server the online client (KeyServiceClient, TokenManager, SyncWrite)
 * talks to: issues app tokens, checks token, parameter signature and disabled keys, keeps the keys it
 * creates by keyId and does the crypto with BouncyCastle (relocated) and the project's own
 * KeyServiceImpl (gateway crypt: SM4, FPE, trapdoor). Column configs, log configs, table columns,
 * secrets and apps come from a JSON data file (stubs/kms-data.json).
 */
package cn.com.brivotia.stubs.kms;

import cn.com.brivotia.neteds.sdk.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.com.brivotia.neteds.sdk.bouncycastle.util.encoders.Base64;
import cn.com.brivotia.neteds.sdk.bouncycastle.util.encoders.Hex;
import cn.com.brivotia.neteds.sdk.core.client.service.KeyServiceImpl;
import cn.com.brivotia.neteds.sdk.core.enums.AoeFormatEnum;
import cn.com.brivotia.neteds.sdk.core.enums.AoeOperationEnum;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.model.KeyInfo;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import cn.com.brivotia.neteds.sdk.gson.Gson;
import cn.com.brivotia.neteds.sdk.gson.GsonBuilder;
import cn.com.brivotia.neteds.sdk.gson.JsonArray;
import cn.com.brivotia.neteds.sdk.gson.JsonElement;
import cn.com.brivotia.neteds.sdk.gson.JsonObject;
import cn.com.brivotia.neteds.sdk.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KmsService {

    static final Provider BC = new BouncyCastleProvider();

    /** A refused request: its business code and message go back in the reply. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One key held by keyId. */
    static class Key {
        String keyId;
        String algorithm;
        boolean enabled = true;
        final List<String> aliases = new ArrayList<>();
        byte[] secret;
        KeyPair pair;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    /** token -> appId */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public KmsService(String dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement e : array("keys")) {
            JsonObject o = e.getAsJsonObject();
            Key k = new Key();
            k.keyId = o.get("keyId").getAsString();
            k.algorithm = o.get("keyAlgorithm").getAsString();
            k.secret = Base64.decode(o.get("keyData").getAsString());
            keys.put(k.keyId, k);
        }
    }

    private JsonArray array(String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    /** Secret key of an app, or null for an unknown app. */
    String secretOf(String appId) {
        for (JsonElement e : array("apps")) {
            if (e.getAsJsonObject().get("appId").getAsString().equals(appId)) {
                return e.getAsJsonObject().get("secretKey").getAsString();
            }
        }
        return null;
    }

    /**
     * Handles one request. path is normalised ("//" folded), query holds the signed parameters,
     * headers are lower-case, body is the JSON body or null.
     *
     * @return the reply JSON, or null for an unknown path
     */
    public String handle(String path, Map<String, String> query, Map<String, String> headers, String body) {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            JsonObject params = body == null || body.trim().isEmpty() ? new JsonObject()
                    : JsonParser.parseString(body).getAsJsonObject();
            Object result;
            if ("/appToken/v1/getAppToken".equals(path)) {
                result = issueToken(headers, params);
            } else if ("/key/v3/test/testService".equals(path)) {
                result = "ok";
            } else {
                String appId = authenticate(query, headers, params);
                result = dispatch(path, appId, params);
                if (result == NOT_FOUND) {
                    return null;
                }
            }
            reply.put("code", 0);
            reply.put("message", "success");
            reply.put("result", result);
        } catch (Refused e) {
            reply.put("code", e.code);
            reply.put("message", e.getMessage());
        } catch (Exception e) {
            reply.put("code", 500);
            reply.put("message", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return gson.toJson(reply);
    }

    private static final Object NOT_FOUND = new Object();

    private Object issueToken(Map<String, String> headers, JsonObject params) throws Exception {
        String appId = headers.get("appid");
        String secret = secretOf(appId);
        if (secret == null) {
            throw new Refused(401, "unknown app");
        }
        String data = appId + "||" + str(params, "timestamp") + "||" + secret;
        String expected = Base64.toBase64String(hmac("HmacSHA256", secret.getBytes(StandardCharsets.UTF_8),
                data.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(str(params, "sign"))) {
            throw new Refused(401, "token sign mismatch");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, appId);
        Map<String, Object> appToken = new LinkedHashMap<>();
        appToken.put("token", token);
        return appToken;
    }

    /**
     * Checks the token header and the HMAC-SHA256 signature over the body values plus appId, random
     * and nonce in key order (blank values left out), keyed with the app's secret.
     */
    private String authenticate(Map<String, String> query, Map<String, String> headers, JsonObject params)
            throws Exception {
        String appId = query.get("appId");
        String secret = secretOf(appId);
        if (secret == null) {
            throw new Refused(401, "unknown app");
        }
        String token = headers.get("token");
        if (token == null || !appId.equals(tokens.get(token))) {
            throw new Refused(401, "invalid token");
        }
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            if (!e.getValue().isJsonNull()) {
                signed.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString()
                        : e.getValue().toString());
            }
        }
        signed.put("appId", appId);
        signed.put("random", query.get("random"));
        signed.put("nonce", query.get("nonce"));
        StringBuilder pre = new StringBuilder();
        for (String v : signed.values()) {
            if (v != null && !v.trim().isEmpty()) {
                pre.append(v);
            }
        }
        String expected = Base64.toBase64String(hmac("HmacSHA256", secret.getBytes(StandardCharsets.UTF_8),
                pre.toString().getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(query.get("sign"))) {
            throw new Refused(403, "signature mismatch");
        }
        return appId;
    }

    private Object dispatch(String path, String appId, JsonObject p) throws Exception {
        switch (path) {
            case "/key/v3/createKey":
                return createKey(p);
            case "/key/v3/createAlias":
                key(p, false).aliases.add(str(p, "aliasName"));
                return keyResult(p);
            case "/key/v3/enableKey":
            case "/key/v3/disableKey":
                key(p, false).enabled = path.endsWith("/enableKey");
                return keyResult(p);
            case "/key/v3/encrypt":
                return encrypt(p);
            case "/key/v3/decrypt":
                return decrypt(p);
            case "/key/v3/sign":
                return sign(p);
            case "/key/v3/verify":
                return verify(p);
            case "/key/v3/hmac":
                return Hex.toHexString(mac(p, str(p, "hashAlg"), str(p, "plaintext").getBytes(StandardCharsets.UTF_8)));
            case "/key/v3/hmacVerify":
                return verified(Hex.toHexString(mac(p, str(p, "hashAlg"),
                        str(p, "plaintext").getBytes(StandardCharsets.UTF_8))), str(p, "macText"));
            case "/key/v3/digest":
                return Hex.toHexString(MessageDigest.getInstance(digestName(str(p, "hashAlg")), BC)
                        .digest(str(p, "plaintext").getBytes(StandardCharsets.UTF_8)));
            case "/key/v3/exportKey":
            case "/key/aoe/v3/exportKey":
                return export(key(p, true), p, true);
            case "/key/v3/exportKey/list":
            case "/key/aoe/v3/exportKey/list":
                return exportList(p);
            case "/key/aoe/v3/getAOEConfig":
                return array("aoeConfigs");
            case "/key/aoe/v3/getAoeTableColumns":
                return aoeTableColumns(p);
            case "/key/aoe/v3/getTableColumns":
                return tableColumns(p);
            case "/key/aoe/v3/cryptByKey":
                return cryptByKey(p);
            case "/key/aoh/v3/getLogConfig":
                return array("logConfigs");
            case "/key/aoh/v3/hmac":
            case "/key/aoh/v3/log/hmac":
                return aohHmac(p, path.endsWith("/log/hmac"));
            case "/key/aoh/v3/hmacVerify":
                return verified(aohHmac(p, false), str(p, "macText"));
            case "/key/aoh/v3/hmac/verify":
                return columnHmacVerify(p);
            case "/secret/getSecretConfig":
                return secretConfig();
            case "/secret/exportSecretValue":
                return exportSecretValue(p);
            default:
                return NOT_FOUND;
        }
    }

    static String str(JsonObject p, String name) {
        JsonElement e = p.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The key named by keyId (or by one of its aliases); refused when unknown, or disabled when use is meant. */
    private Key key(JsonObject p, boolean use) {
        String keyId = str(p, "keyId");
        Key k = keyId == null ? null : keys.get(keyId);
        if (k == null && keyId != null) {
            for (Key each : keys.values()) {
                if (each.aliases.contains(keyId)) {
                    k = each;
                }
            }
        }
        if (k == null) {
            throw new Refused(404, "key not found: " + keyId);
        }
        if (use && !k.enabled) {
            throw new Refused(409, "key is disabled: " + k.keyId);
        }
        return k;
    }

    private Map<String, Object> keyResult(JsonObject p) {
        Key k = key(p, false);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("keyId", k.keyId);
        r.put("keyState", k.enabled ? "Enabled" : "Disabled");
        return r;
    }

    /** The key type and size come from keyAlgorithm when it names one, else from the alias "ALG_BITS". */
    private Map<String, Object> createKey(JsonObject p) throws Exception {
        String alias = str(p, "alias");
        String spec = str(p, "keyAlgorithm");
        if (canonical(spec) == null && alias != null) {
            spec = alias;
        }
        String[] parts = spec == null ? new String[0] : spec.split("_");
        String alg = parts.length == 0 ? null : canonical(parts[0]);
        if (alg == null) {
            throw new Refused(400, "unsupported key algorithm: " + spec);
        }
        int bits = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 0;
        Key k = new Key();
        k.keyId = UUID.randomUUID().toString();
        k.algorithm = alg;
        if ("SM2".equals(alg)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            g.initialize(new ECGenParameterSpec("sm2p256v1"), random);
            k.pair = g.generateKeyPair();
        } else if ("RSA".equals(alg)) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
            g.initialize(bits > 0 ? bits : 2048, random);
            k.pair = g.generateKeyPair();
        } else {
            KeyGenerator g = KeyGenerator.getInstance(alg, BC);
            if ("DESede".equals(alg)) {
                g.init(bits == 128 ? 112 : 168, random);
            } else {
                g.init(bits > 0 ? bits : "AES".equals(alg) ? 256 : 128, random);
            }
            k.secret = g.generateKey().getEncoded();
        }
        if (alias != null) {
            k.aliases.add(alias);
        }
        keys.put(k.keyId, k);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("keyId", k.keyId);
        r.put("alias", alias);
        r.put("keyAlgorithm", alg);
        return r;
    }

    private static String canonical(String alg) {
        if (alg == null) {
            return null;
        }
        String a = alg.toUpperCase();
        if (a.startsWith("DES")) {
            return "DESede";
        }
        return "SM4".equals(a) || "AES".equals(a) || "SM2".equals(a) || "RSA".equals(a) ? a : null;
    }

    private static boolean asymmetric(Key k) {
        return k.pair != null;
    }

    private static Cipher asymmetricCipher(Key k) throws Exception {
        return Cipher.getInstance("SM2".equals(k.algorithm) ? "SM2" : "RSA/ECB/PKCS1Padding", BC);
    }

    private static BlockCipherModeEnum mode(String value) {
        for (BlockCipherModeEnum m : BlockCipherModeEnum.values()) {
            if (m.getValue().equalsIgnoreCase(value)) {
                return m;
            }
        }
        throw new Refused(400, "unsupported mode: " + value);
    }

    private static PaddingMethodEnum padding(String value) {
        for (PaddingMethodEnum m : PaddingMethodEnum.values()) {
            if (m.getValue().equalsIgnoreCase(value)) {
                return m;
            }
        }
        throw new Refused(400, "unsupported padding: " + value);
    }

    private byte[] symmetric(boolean encrypt, Key k, JsonObject p, byte[] in) throws Exception {
        KeyServiceImpl impl = KeyServiceImpl.getInstance();
        byte[] iv = blank(str(p, "iv")) ? null : Base64.decode(str(p, "iv"));
        SecretKeySpec key = new SecretKeySpec(k.secret, k.algorithm);
        BlockCipherModeEnum m = mode(str(p, "blockCipherMode"));
        PaddingMethodEnum pad = padding(str(p, "paddingMethod"));
        return encrypt ? impl.symmetricEncrypt(key, in, iv, 0, null, m, pad)
                : impl.symmetricDecrypt(key, in, iv, 0, null, m, pad);
    }

    /** plaintext arrives Base64; the cipher text goes back Base64. */
    private Map<String, Object> encrypt(JsonObject p) throws Exception {
        Key k = key(p, true);
        byte[] plain = Base64.decode(str(p, "plaintext"));
        byte[] out;
        if (asymmetric(k)) {
            Cipher c = asymmetricCipher(k);
            c.init(Cipher.ENCRYPT_MODE, k.pair.getPublic());
            out = c.doFinal(plain);
        } else {
            out = symmetric(true, k, p, plain);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("keyId", k.keyId);
        r.put("cipherTextBlob", Base64.toBase64String(out));
        return r;
    }

    /** The plain text goes back as the UTF-8 text of the decrypted bytes. */
    private Map<String, Object> decrypt(JsonObject p) throws Exception {
        Key k = key(p, true);
        byte[] in = Base64.decode(str(p, "cipherTextBlob"));
        byte[] out;
        if (asymmetric(k)) {
            Cipher c = asymmetricCipher(k);
            c.init(Cipher.DECRYPT_MODE, k.pair.getPrivate());
            out = c.doFinal(in);
        } else {
            out = symmetric(false, k, p, in);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("keyId", k.keyId);
        r.put("plaintext", new String(out, StandardCharsets.UTF_8));
        return r;
    }

    private static String signAlgorithm(Key k, String algorithm) {
        if (!blank(algorithm) && ("SM2".equals(k.algorithm) == algorithm.toUpperCase().contains("SM2"))) {
            return algorithm;
        }
        return "SM2".equals(k.algorithm) ? "SM3withSM2" : "SHA256withRSA";
    }

    private Map<String, Object> sign(JsonObject p) throws Exception {
        Key k = key(p, true);
        if (!asymmetric(k)) {
            throw new Refused(400, "not a signing key: " + k.keyId);
        }
        Signature s = Signature.getInstance(signAlgorithm(k, str(p, "algorithm")), BC);
        s.initSign(k.pair.getPrivate());
        s.update(str(p, "plaintext").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("keyId", k.keyId);
        r.put("signature", Base64.toBase64String(s.sign()));
        return r;
    }

    private Map<String, Object> verify(JsonObject p) throws Exception {
        Key k = key(p, true);
        if (!asymmetric(k)) {
            throw new Refused(400, "not a signing key: " + k.keyId);
        }
        Signature s = Signature.getInstance(signAlgorithm(k, str(p, "algorithm")), BC);
        s.initVerify(k.pair.getPublic());
        s.update(str(p, "plaintext").getBytes(StandardCharsets.UTF_8));
        boolean ok;
        try {
            ok = s.verify(Base64.decode(str(p, "signTextBlob")));
        } catch (Exception e) {
            ok = false;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("keyId", k.keyId);
        r.put("verifyResult", ok);
        return r;
    }

    static byte[] hmac(String alg, byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(alg, BC);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data);
    }

    /** HMAC with the data key of keyId; hashAlg "SM3", "HmacSM3", "SHA-256"... */
    private byte[] mac(JsonObject p, String hashAlg, byte[] data) throws Exception {
        Key k = key(p, true);
        if (asymmetric(k) || blank(hashAlg)) {
            throw new Refused(400, "no mac with key " + k.keyId + " and algorithm " + hashAlg);
        }
        String alg = hashAlg.toUpperCase().replace("-", "");
        return hmac(alg.startsWith("HMAC") ? alg : "HMAC" + alg, k.secret, data);
    }

    private static Map<String, Object> verified(String mac, String macText) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("macVerifyResult", macText != null && mac.equalsIgnoreCase(macText.trim()));
        return r;
    }

    private static String digestName(String hashAlg) {
        String alg = hashAlg.toUpperCase();
        return alg.startsWith("SHA") && !alg.contains("-") && alg.length() > 4 ? "SHA-" + alg.substring(3) : alg;
    }

    /** aoh HMAC: plaintext arrives Base64 of the charset bytes; hmac takes SM3 only. */
    private String aohHmac(JsonObject p, boolean log) throws Exception {
        String hashAlg = str(p, "hashAlg");
        if (!log && !"SM3".equalsIgnoreCase(hashAlg)) {
            throw new Refused(400, "unsupported hash algorithm: " + hashAlg);
        }
        String text = str(p, "plaintext");
        return Hex.toHexString(mac(p, hashAlg, text == null ? new byte[0] : Base64.decode(text)));
    }

    /**
     * Tamper check of a column value: the column rule whose "table.column" (or
     * "databaseName.table.column") is columnUri names the HMAC key in hmacConfig (else its keyId);
     * extendColumn must be the hex HMAC-SM3 of columnValue followed by identifier.
     */
    private String columnHmacVerify(JsonObject p) throws Exception {
        String uri = str(p, "columnUri");
        for (JsonElement e : array("aoeConfigs")) {
            JsonObject c = e.getAsJsonObject();
            String path = str(c, "table") + "." + str(c, "column");
            if (uri != null && (uri.equalsIgnoreCase(path) || uri.equalsIgnoreCase(str(c, "databaseName") + "." + path))) {
                String keyId = blank(str(c, "hmacConfig")) ? str(c, "keyId") : str(c, "hmacConfig");
                JsonObject q = new JsonObject();
                q.addProperty("keyId", keyId);
                String data = (str(p, "columnValue") == null ? "" : str(p, "columnValue"))
                        + (str(p, "identifier") == null ? "" : str(p, "identifier"));
                String mac = Hex.toHexString(mac(q, "SM3", data.getBytes(StandardCharsets.UTF_8)));
                if (!mac.equalsIgnoreCase(String.valueOf(str(p, "extendColumn")).trim())) {
                    throw new Refused(460, "column " + uri + " has been tampered with");
                }
                return "column " + uri + " verified";
            }
        }
        throw new Refused(404, "no column rule for " + uri);
    }

    private PublicKey wrappingKey() throws Exception {
        String pub = data.has("wrappingPublicKey") && !data.get("wrappingPublicKey").isJsonNull()
                ? data.get("wrappingPublicKey").getAsString() : null;
        if (blank(pub)) {
            throw new Refused(400, "no RSA wrapping key is set on the server");
        }
        return KeyFactory.getInstance("RSA", BC).generatePublic(new X509EncodedKeySpec(Base64.decode(pub)));
    }

    /** keyData: the secret key or PKCS#8 private key, Base64, wrapped with RSA when asked; publicKey Base64 X.509. */
    private Map<String, Object> export(Key k, JsonObject p, boolean withData) throws Exception {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("keyId", k.keyId);
        r.put("keyVersionId", str(p, "keyVersionId"));
        r.put("keyAlgorithm", k.algorithm);
        r.put("keyState", k.enabled ? "Enabled" : "Disabled");
        if (asymmetric(k)) {
            r.put("publicKey", Base64.toBase64String(k.pair.getPublic().getEncoded()));
        }
        if (withData) {
            byte[] keyData = asymmetric(k) ? k.pair.getPrivate().getEncoded() : k.secret;
            if ("RSA".equalsIgnoreCase(str(p, "wrappingAlgorithm"))) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
                rsa.init(Cipher.ENCRYPT_MODE, wrappingKey());
                keyData = rsa.doFinal(keyData);
                r.put("wrappingAlgorithm", "RSA");
            }
            r.put("keyData", Base64.toBase64String(keyData));
        }
        return r;
    }

    /** keyIds comma separated, or blank for every enabled key. */
    private List<Map<String, Object>> exportList(JsonObject p) throws Exception {
        boolean withData = !"false".equalsIgnoreCase(str(p, "containKeyData"));
        List<Map<String, Object>> list = new ArrayList<>();
        String ids = str(p, "keyIds");
        if (blank(ids)) {
            for (Key k : keys.values()) {
                if (k.enabled) {
                    list.add(export(k, p, withData));
                }
            }
        } else {
            for (String id : ids.split(",")) {
                JsonObject q = p.deepCopy();
                q.addProperty("keyId", id.trim());
                list.add(export(key(q, true), p, withData));
            }
        }
        return list;
    }

    /** Tables and their encrypted columns, from the column configs (databaseName filters when given). */
    private Map<String, List<String>> aoeTableColumns(JsonObject p) {
        String db = str(p, "databaseName");
        Map<String, List<String>> r = new TreeMap<>();
        for (JsonElement e : array("aoeConfigs")) {
            JsonObject c = e.getAsJsonObject();
            if (blank(db) || db.equalsIgnoreCase(str(c, "databaseName"))) {
                List<String> cols = r.get(str(c, "table"));
                if (cols == null) {
                    cols = new ArrayList<>();
                    r.put(str(c, "table"), cols);
                }
                cols.add(str(c, "column"));
            }
        }
        return r;
    }

    /** Every table's columns from the data file's tableColumns (databaseName filters when given). */
    private JsonObject tableColumns(JsonObject p) {
        String db = str(p, "databaseName");
        JsonObject all = data.has("tableColumns") ? data.getAsJsonObject("tableColumns") : new JsonObject();
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            if (blank(db) || db.equalsIgnoreCase(e.getKey())) {
                for (Map.Entry<String, JsonElement> t : e.getValue().getAsJsonObject().entrySet()) {
                    r.add(t.getKey(), t.getValue());
                }
            }
        }
        return r;
    }

    /** Gateway crypt of an AoeCryptVO's fields, done by the project's KeyServiceImpl with this key's data. */
    String cryptByKey(JsonObject p) {
        Key k = key(p, true);
        AoeCryptDTO dto = new AoeCryptDTO();
        dto.setKeyId(k.keyId);
        KeyInfo info = new KeyInfo();
        info.setKeyId(k.keyId);
        info.setKeyAlgorithm(k.algorithm);
        info.setKeyData(Base64.toBase64String(k.secret));
        dto.setKeyInfo(info);
        dto.setText(str(p, "text"));
        dto.setFormat("fpe".equalsIgnoreCase(str(p, "format")) ? AoeFormatEnum.FPE : AoeFormatEnum.SM4);
        dto.setOperation(AoeOperationEnum.valueOf(p.has("operation") ? Integer.valueOf(p.get("operation").getAsInt()) : null));
        if (dto.getOperation() == null) {
            throw new Refused(400, "unknown operation");
        }
        dto.setSearchableEncryption(p.has("searchableEncryption") && p.get("searchableEncryption").getAsBoolean());
        dto.setFpeModel(p.has("fpeModel") ? Integer.valueOf(p.get("fpeModel").getAsInt()) : null);
        dto.setStartEncIndex(p.has("startEncIndex") ? Integer.valueOf(p.get("startEncIndex").getAsInt()) : null);
        dto.setEncLength(p.has("encLength") ? Integer.valueOf(p.get("encLength").getAsInt()) : null);
        return KeyServiceImpl.getInstance().cryptByKey(dto);
    }

    private List<Map<String, Object>> secretConfig() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : array("secrets")) {
            JsonObject s = e.getAsJsonObject();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("secretName", str(s, "secretName"));
            r.put("secretVersionId", str(s, "secretVersionId"));
            r.put("description", str(s, "description"));
            list.add(r);
        }
        return list;
    }

    /** The secret's value encrypted with the caller's public key (Base64 X.509 or PEM; RSA or SM2), Base64. */
    private String exportSecretValue(JsonObject p) throws Exception {
        for (JsonElement e : array("secrets")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("secretName").getAsString().equals(str(p, "secretName"))
                    && (blank(str(p, "secretVersionId")) || str(p, "secretVersionId").equals(str(s, "secretVersionId")))) {
                String alg = "SM2".equalsIgnoreCase(str(p, "keyAlgorithm")) ? "SM2" : "RSA";
                String pem = str(p, "publicKey").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                PublicKey pub = KeyFactory.getInstance("SM2".equals(alg) ? "EC" : "RSA", BC)
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(pem)));
                Cipher c = Cipher.getInstance("SM2".equals(alg) ? "SM2" : "RSA/ECB/PKCS1Padding", BC);
                c.init(Cipher.ENCRYPT_MODE, pub);
                return Base64.toBase64String(c.doFinal(str(s, "value").getBytes(StandardCharsets.UTF_8)));
            }
        }
        throw new Refused(404, "secret not found: " + str(p, "secretName"));
    }

    /** Socket gateway crypt: the request body is an AoeCryptVO as JSON. */
    String socketCrypt(String body) {
        return cryptByKey(JsonParser.parseString(body).getAsJsonObject());
    }
}
