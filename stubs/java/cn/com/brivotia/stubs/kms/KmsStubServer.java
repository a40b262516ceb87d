/*
 * Stand-in for the key management server (see KmsService): serves it over HTTP and HTTPS with the
 * JDK's com.sun.net.httpserver, and the gateway crypt socket SyncWrite talks to (4-byte length +
 * JSON Message frames, bean "aoeHandler") on a plain ServerSocket. The HTTPS certificate is made at
 * start-up with BouncyCastle (relocated) for 127.0.0.1/localhost; writeCert puts it, as PEM, into
 * the folder ClientConfig reads trust certificates from.
 *
 * Run: java -cp <security classes and dependencies> cn.com.brivotia.stubs.kms.KmsStubServer
 *      [httpPort=8080] [httpsPort=8443] [socketPort=9090] [dataFile=stubs/kms-data.json] [certFolder]
 * Binds 127.0.0.1 only; port 0 picks a free port.
 */
package cn.com.brivotia.stubs.kms;

import cn.com.brivotia.neteds.sdk.bouncycastle.asn1.x500.X500Name;
import cn.com.brivotia.neteds.sdk.bouncycastle.asn1.x509.Extension;
import cn.com.brivotia.neteds.sdk.bouncycastle.asn1.x509.GeneralName;
import cn.com.brivotia.neteds.sdk.bouncycastle.asn1.x509.GeneralNames;
import cn.com.brivotia.neteds.sdk.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import cn.com.brivotia.neteds.sdk.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import cn.com.brivotia.neteds.sdk.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.brivotia.neteds.sdk.bouncycastle.util.encoders.Base64;
import cn.com.brivotia.neteds.sdk.gson.Gson;
import cn.com.brivotia.neteds.sdk.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KmsStubServer {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final KmsService service;
    private final Gson gson = new Gson();
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket socket;
    private X509Certificate certificate;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kms-stub");
        t.setDaemon(true);
        return t;
    });

    public KmsStubServer(String dataFile) throws IOException {
        this.service = new KmsService(dataFile);
    }

    /** Starts HTTP, HTTPS and the socket on 127.0.0.1; 0 for a free port. */
    public KmsStubServer start(int httpPort, int httpsPort, int socketPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPort), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();

        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext("/", this::exchange);
        https.setExecutor(pool);
        https.start();

        socket = new ServerSocket(socketPort, 50, LOOPBACK);
        pool.execute(this::acceptLoop);
        return this;
    }

    public void stop() throws IOException {
        http.stop(0);
        https.stop(0);
        socket.close();
        pool.shutdownNow();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public int getSocketPort() {
        return socket.getLocalPort();
    }

    /** Writes the HTTPS certificate as PEM into folder (made when missing). */
    public File writeCert(File folder) throws Exception {
        folder.mkdirs();
        File file = new File(folder, "kms-stub-server.pem");
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.toBase64String(certificate.getEncoded()).replaceAll("(.{64})", "$1\n")
                + "\n-----END CERTIFICATE-----\n";
        Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Self-signed RSA certificate for 127.0.0.1 and localhost, in a key store for the HTTPS server. */
    private SSLContext serverContext() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair pair = g.generateKeyPair();
        X500Name name = new X500Name("CN=kms-stub");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000L), new Date(now + 365L * 24 * 3600 * 1000), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        certificate = new JcaX509CertificateConverter().setProvider(KmsService.BC)
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        char[] password = "kms-stub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", pair.getPrivate(), password, new X509Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                                URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                    }
                }
            }
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            String reply = service.handle(path, query, headers, read(ex.getRequestBody()));
            byte[] out = (reply == null ? "{\"code\":404,\"message\":\"not found\"}" : reply)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: frames in, one reply frame per request with the same requestId. */
    @SuppressWarnings("unchecked")
    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                JsonObject request = gson.fromJson(new String(frame, StandardCharsets.UTF_8), JsonObject.class);
                Map<String, String> attachments = request.has("attachments")
                        ? gson.fromJson(request.get("attachments"), Map.class) : new HashMap<String, String>();
                Map<String, String> replyAttachments = new HashMap<>();
                JsonObject reply = new JsonObject();
                reply.addProperty("requestId", KmsService.str(request, "requestId"));
                try {
                    if (service.secretOf(attachments.get("appId")) == null) {
                        throw new KmsService.Refused(401, "unknown app");
                    }
                    if (!"aoeHandler".equals(attachments.get("beanName"))) {
                        throw new KmsService.Refused(404, "no handler " + attachments.get("beanName"));
                    }
                    reply.addProperty("body", service.socketCrypt(KmsService.str(request, "body")));
                    replyAttachments.put("code", "0");
                } catch (KmsService.Refused e) {
                    replyAttachments.put("code", String.valueOf(e.code));
                    replyAttachments.put("msg", e.getMessage());
                } catch (Exception e) {
                    replyAttachments.put("code", "500");
                    replyAttachments.put("msg", e.getClass().getSimpleName() + ": " + e.getMessage());
                }
                reply.add("attachments", gson.toJsonTree(replyAttachments));
                byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            // connection closed by the client
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        int socketPort = args.length > 2 ? Integer.parseInt(args[2]) : 9090;
        String dataFile = args.length > 3 ? args[3] : "stubs/kms-data.json";
        KmsStubServer server = new KmsStubServer(dataFile).start(httpPort, httpsPort, socketPort);
        if (args.length > 4) {
            System.out.println("certificate written to " + server.writeCert(new File(args[4])));
        }
        System.out.println("key management stand-in on 127.0.0.1: http " + server.getHttpPort() + ", https "
                + server.getHttpsPort() + ", socket " + server.getSocketPort());
        Thread.currentThread().join();
    }
}
