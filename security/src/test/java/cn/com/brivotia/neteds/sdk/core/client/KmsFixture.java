package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.service.TokenManager;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.stubs.kms.KmsStubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The key management stand-in in-process on free loopback ports, serving a data file of stubs/,
 * with the SDK settings pointed at it.
 */
public final class KmsFixture {

    private static KmsStubServer server;
    private static String dataFile;
    private static File certFolder;

    private KmsFixture() {
    }

    /** Starts the server once per JVM on the data file stubs/name. */
    public static synchronized KmsStubServer start(String name) throws Exception {
        if (server == null) {
            File data = new File("stubs", name);
            dataFile = (data.isFile() ? data : new File("../stubs", name)).getPath();
            server = new KmsStubServer(dataFile).start(0, 0, 0);
            set("sdk.server.port", String.valueOf(server.getHttpPort()));
            set("sdk.socket.port", String.valueOf(server.getSocketPort()));
        }
        return server;
    }

    /** Sets one SDK setting on the shared configuration (it has no setter). */
    public static void set(String key, String value) throws Exception {
        Field props = ClientConfiguration.class.getDeclaredField("properties");
        props.setAccessible(true);
        ((Properties) props.get(BeanFactory.getBean(ClientConfiguration.class))).setProperty(key, value);
    }

    /** Stops the server; restart brings a new one up on the same port. */
    public static synchronized int stop() throws Exception {
        int port = server.getHttpPort();
        server.stop();
        return port;
    }

    /** A new server on the same HTTP port; the app token of the old one is dropped. */
    public static synchronized void restart(int port) throws Exception {
        server = new KmsStubServer(dataFile).start(port, 0, 0);
        set("sdk.socket.port", String.valueOf(server.getSocketPort()));
        Field token = TokenManager.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, null);
    }

    /** A folder holding the server's HTTPS certificate, for sdk.cert.path. */
    public static synchronized File certFolder() throws Exception {
        if (certFolder == null) {
            certFolder = Files.createTempDirectory("kms-certs").toFile();
            server.writeCert(certFolder);
        }
        return certFolder;
    }
}
