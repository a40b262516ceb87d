package cn.com.brivotia.neteds.sdk.core.client;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.client.service.TokenManager;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.stubs.kms.KmsStubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The key management stand-in (stubs/kms-data.json) in-process on a free port, with the SDK
 * settings pointed at it and the cached app token of any earlier server dropped.
 */
public final class KmsFixture {

    private static KmsStubServer server;

    private KmsFixture() {
    }

    public static synchronized KmsStubServer start() throws Exception {
        if (server == null) {
            server = new KmsStubServer(dataFile()).start(0, 0, 0);
        }
        point(server.getHttpPort());
        return server;
    }

    /** Stops the server; restart brings a new one up on the same port. */
    public static synchronized int stop() throws Exception {
        int port = server.getHttpPort();
        server.stop();
        return port;
    }

    public static synchronized void restart(int port) throws Exception {
        server = new KmsStubServer(dataFile()).start(port, 0, 0);
        point(port);
    }

    private static String dataFile() {
        File data = new File("stubs/kms-data.json");
        return data.isFile() ? data.getPath() : "../stubs/kms-data.json";
    }

    private static void point(int port) throws Exception {
        Field props = ClientConfiguration.class.getDeclaredField("properties");
        props.setAccessible(true);
        ((Properties) props.get(BeanFactory.getBean(ClientConfiguration.class)))
                .setProperty("sdk.server.port", String.valueOf(port));
        Field token = TokenManager.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, null);
    }
}
