package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.OnLineClient;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.stubs.kms.KmsStubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the key management stand-in once per JVM on free loopback ports and points the SDK
 * settings at it.
 */
public final class KmsStandIn {

    private static KmsStubServer server;
    private static File certFolder;

    private KmsStandIn() {
    }

    public static synchronized KmsStubServer server() throws Exception {
        if (server == null) {
            File data = new File("../stubs/kms-data.json");
            server = new KmsStubServer((data.isFile() ? data : new File("stubs/kms-data.json")).getPath()).start(0, 0, 0);
            certFolder = Files.createTempDirectory("kms-certs").toFile();
            server.writeCert(certFolder);
            set("sdk.server.address", "127.0.0.1");
            set("sdk.app.id", "demo-app");
            set("sdk.secret.key", "demo-secret");
            set("sdk.socket.port", String.valueOf(server.getSocketPort()));
        }
        return server;
    }

    /** Sets one SDK setting on the shared configuration. */
    public static void set(String key, String value) throws Exception {
        Field f = ClientConfiguration.class.getDeclaredField("properties");
        f.setAccessible(true);
        ((Properties) f.get(BeanFactory.getBean(ClientConfiguration.class))).setProperty(key, value);
    }

    /** An online client against the stand-in, over HTTPS (trust certs from a folder) or HTTP. */
    public static OnLineClient onlineClient(boolean https) throws Exception {
        server();
        set("sdk.ssl.mode", String.valueOf(https));
        set("sdk.cert.path", certFolder.getPath());
        set("sdk.server.port", String.valueOf(https ? server.getHttpsPort() : server.getHttpPort()));
        return new OnLineClient();
    }
}
