package cn.com.brivotia.neteds.sdk.odbc.service;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.stubs.kms.KmsStubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the key management stand-in with the ODBC column rules (stubs/odbc-kms-data.json) once per
 * JVM on a free port and points the SDK settings at it.
 */
public final class OdbcKmsFixture {

    private static KmsStubServer server;

    private OdbcKmsFixture() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File data = new File("stubs/odbc-kms-data.json");
        if (!data.isFile()) {
            data = new File("../stubs/odbc-kms-data.json");
        }
        server = new KmsStubServer(data.getPath()).start(0, 0, 0);
        File settings = File.createTempFile("odbc-sdk", ".properties");
        settings.deleteOnExit();
        // the parse cache is keyed by data source and SQL only, so it is off while tests switch parsers
        Files.write(settings.toPath(), ("sdk.server.port=" + server.getHttpPort() + "\nsdk.cache.enabled=false\n")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(ClientConfiguration.CONFIG_PROPERTY, settings.getPath());
        // registered by name: the shaded SDK jar's java.sql.Driver service entries stop driver discovery
        Class.forName("org.h2.Driver");
    }

    /**
     * Sets sdk.parser.version for the handlers made next (the settings have no setter).
     */
    public static void useParser(String version) throws Exception {
        Field field = ClientConfiguration.class.getDeclaredField("properties");
        field.setAccessible(true);
        ((Properties) field.get(BeanFactory.getBean(ClientConfiguration.class))).setProperty("sdk.parser.version", version);
    }
}
