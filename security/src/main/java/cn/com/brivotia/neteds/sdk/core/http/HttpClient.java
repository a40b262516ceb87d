/*
 * Sends one HTTP or HTTPS call per execute and returns the status code and body text. A request
 * body is serialized to JSON and sent as POST; with no body the call is a GET. Headers are applied
 * in layers: Content-Type first, then the default headers, then the request's own headers, so a
 * later layer overrides the same name. For HTTPS, sslSocketFactory picks the factory in a fixed
 * order, and createSslSocketFactory builds it from trust certificates and an optional client key
 * store. Built factories are kept per equal SslConfig, so each setting is built once per
 * HttpClient.
 */
package cn.com.brivotia.neteds.sdk.core.http;

import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.neteds.sdk.core.client.service.KeyServiceClient;
import cn.com.brivotia.neteds.sdk.gson.Gson;
import cn.com.brivotia.neteds.sdk.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * http(s)客户端：请求体以json发送，签名参数放在查询串中
 */
public class HttpClient {

    /**
     * These fixed timeouts apply to every request; a connect over 10 s or a read gap over 30 s
     * ends in an IOException, which execute rethrows unchecked.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * 每次请求都要带的头部（可为空）
     */
    private final Supplier<Map<String, String>> defaultHeaders;
    /**
     * Cache of built socket factories, keyed by SslConfig equality; a ConcurrentHashMap so
     * concurrent requests can read and add entries.
     */
    private final Map<SslConfig, SSLSocketFactory> factories = new ConcurrentHashMap<>();

    public HttpClient() {
        // No default headers: only Content-Type and the request's own headers are sent.
        this(null);
    }

    public HttpClient(Supplier<Map<String, String>> defaultHeaders) {
        this.defaultHeaders = defaultHeaders;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * 发送请求；传输异常以非受检异常抛出
     */
    public HttpResponse execute(HttpRequest request) {
        try {
            // The SSL factory must be set before the first call that connects (getOutputStream or
            // getResponseCode), so it is done right after opening.
            HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory(request));
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Set first so that a Content-Type in the default or request headers replaces it,
            // since setRequestProperty overwrites an existing name.
            conn.setRequestProperty("Content-Type", "application/json");
            if (defaultHeaders != null) {
                // The supplier is invoked once per request, so the map it returns may differ from
                // one call to the next.
                for (Map.Entry<String, String> e : defaultHeaders.get().entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            // An empty body map still makes a POST, with "{}" as the JSON body; only a null body
            // gives a GET.
            if (request.getBody() != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(gson.toJson(request.getBody()).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                conn.setRequestMethod("GET");
            }
            int status = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null, so the body
            // can be null; non-2xx replies are returned, not thrown.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? null : read(in);
            conn.disconnect();
            return new HttpResponse(status, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 带信任证书的请求（token）用这些证书；其余用 KeyServiceClient 按客户端配置建好的工厂，没有时按请求的ssl配置建
     */
    private SSLSocketFactory sslSocketFactory(HttpRequest request) throws GeneralSecurityException, IOException {
        SslConfig sslConfig = request.getSslConfig();
        // Trust certificates on the request win and replace its whole sslConfig, so no client key
        // store is used for such a request.
        if (request.getTrustCerts() != null && request.getTrustCerts().length > 0) {
            sslConfig = new SslConfig(request.getTrustCerts(), null, null);
        } else if (KeyServiceClient.getInstance().getSslSocketFactory() != null) {
            return KeyServiceClient.getInstance().getSslSocketFactory();
        } else if (sslConfig == null) {
            // With no setting at all, an empty SslConfig gives a factory on the JVM default trust
            // store and no client certificate.
            sslConfig = new SslConfig(null, null, null);
        }
        SSLSocketFactory factory = factories.get(sslConfig);
        if (factory == null) {
            factory = createSslSocketFactory(sslConfig);
            factories.put(sslConfig, factory);
        }
        return factory;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream and 0 only for a zero-length buffer, so with a
            // 4096-byte buffer this ends at end of stream.
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 按ssl配置创建SSLSocketFactory：信任证书为空时用JVM默认信任库，配置了keyStore时带客户端证书
     */
    public static SSLSocketFactory createSslSocketFactory(SslConfig sslConfig) throws CertificateException,
            KeyStoreException, IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
        KeyStore trustStore = null;
        String[] certs = sslConfig == null ? null : sslConfig.getTrustCerts();
        // Each certificate is trimmed, Base64-decoded and parsed as X.509, and stored under
        // aliases trust0, trust1 and so on; a bad certificate throws and no factory is made.
        if (certs != null && certs.length > 0) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certs.length; i++) {
                trustStore.setCertificateEntry("trust" + i,
                        cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certs[i].trim()))));
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null trust store makes the factory fall back to the JVM default trust store.
        tmf.init(trustStore);

        KeyManager[] keyManagers = null;
        // A blank or null key store path means no client certificate is offered.
        if (sslConfig != null && sslConfig.getKeyStorePath() != null && !sslConfig.getKeyStorePath().trim().isEmpty()) {
            String path = sslConfig.getKeyStorePath();
            // A null password becomes an empty array, and the same password opens both the store
            // and its key.
            char[] password = sslConfig.getKeyPassword() == null ? new char[0] : sslConfig.getKeyPassword().toCharArray();
            // The store type is chosen by file extension, case-insensitively: "client.JKS" is read
            // as JKS, any other name such as "client.p12" as PKCS12.
            KeyStore keyStore = KeyStore.getInstance(path.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            try {
                kmf.init(keyStore, password);
            } catch (UnrecoverableKeyException e) {
                throw new KeyStoreException(e);
            }
            keyManagers = kmf.getKeyManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the context use its default source.
        context.init(keyManagers, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
