package cn.com.brivotia.neteds.sdk.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * SDK settings, read once from the settings file "neteds-sdk.properties" shipped on the classpath.
 * A run names another file with the system property "neteds.sdk.config" (a file path, or else a
 * classpath resource); the keys it sets replace the shipped ones. Get the shared instance with
 * BeanFactory.getBean(ClientConfiguration.class).
 */
public class ClientConfiguration {

    /**
     * System property naming another settings file
     */
    public static final String CONFIG_PROPERTY = "neteds.sdk.config";

    /**
     * Settings file shipped with the SDK
     */
    public static final String DEFAULT_CONFIG = "neteds-sdk.properties";

    /**
     * Holds the shipped keys, with the named file's keys loaded over them. A key that is set only
     * in the shipped file keeps its shipped value.
     */
    private final Properties properties = new Properties();

    public ClientConfiguration() {
        // The shipped file loads first, so a later load overrides matching keys. If the shipped
        // file is missing, construction throws.
        load(DEFAULT_CONFIG);
        String other = System.getProperty(CONFIG_PROPERTY);
        // A blank property value is treated as not set.
        if (other != null && !other.trim().isEmpty()) {
            load(other.trim());
        }
    }

    /**
     * Loads one settings file into the shared properties. The name is tried first as a file on
     * disk, then as a classpath resource. If neither is found, IllegalStateException is thrown.
     */
    private void load(String name) {
        File file = new File(name);
        InputStream in = null;
        try {
            if (file.isFile()) {
                in = new FileInputStream(file);
            } else {
                in = ClientConfiguration.class.getClassLoader().getResourceAsStream(name);
                if (in == null) {
                    throw new IllegalStateException("SDK settings file not found: " + name);
                }
            }
            // Reading through a UTF-8 Reader keeps non-Latin values intact.
            // Properties.load(InputStream) would read the bytes as ISO-8859-1.
            Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
            properties.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("SDK settings file can not be read: " + name, e);
        } finally {
            // Only the underlying stream is closed; the reader wraps it and holds nothing else.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * @return the trimmed value of a key, or null when it is not set or empty
     */
    public String getProperty(String key) {
        String value = properties.getProperty(key);
        // Blank values count as unset, so an empty or whitespace-only value takes the same
        // defaults as a missing key.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    private boolean getBoolean(String key) {
        // An unset value, or anything other than "true" in any case, gives false.
        return Boolean.parseBoolean(getProperty(key));
    }

    /**
     * Which client the SDK example makes: online, offline or test
     */
    public String getClientType() {
        return getProperty("sdk.client");
    }

    /**
     * Key management server address
     */
    public String getServerAddress() {
        return getProperty("sdk.server.address");
    }

    public String getServerPort() {
        return getProperty("sdk.server.port");
    }

    public String getAppId() {
        return getProperty("sdk.app.id");
    }

    public String getSecretKey() {
        return getProperty("sdk.secret.key");
    }

    /**
     * Request timeout in milliseconds (10000 when not set)
     */
    public int getTimeout() {
        String value = getProperty("sdk.timeout");
        // A value that is set but not numeric throws NumberFormatException.
        return value == null ? 10000 : Integer.parseInt(value);
    }

    /**
     * Whether the server certificates in the cert path are trusted
     */
    public boolean getSslMode() {
        return getBoolean("sdk.ssl.mode");
    }

    public String getCertPath() {
        return getProperty("sdk.cert.path");
    }

    public String getCertPassword() {
        return getProperty("sdk.cert.password");
    }

    /**
     * Trusted certificates given inline, or null when none
     */
    public String[] getCerts() {
        String value = getProperty("sdk.certs");
        // Entries are split on commas with surrounding whitespace dropped; "a , b" gives ["a",
        // "b"].
        return value == null ? null : value.split("\\s*,\\s*");
    }

    public boolean isSslEnabled() {
        return getBoolean("sdk.ssl.enabled");
    }

    public String getProxy() {
        return getProperty("sdk.proxy");
    }

    /**
     * Key store setting, of the form "&lt;proxy&gt;-&lt;keyStorePath&gt;"
     */
    public String getKeyStoreConfig() {
        return getProperty("sdk.key.store");
    }

    public String getKeyPassword() {
        return getProperty("sdk.key.password");
    }

    public boolean isRangeEnabled() {
        return getBoolean("sdk.range.enabled");
    }

    /**
     * Key range, of the form "start-end"
     */
    public String getRange() {
        return getProperty("sdk.range");
    }

    public String getExtendedOption() {
        return getProperty("sdk.extended.option");
    }

    /**
     * When false the key management methods throw MethodDeprecatedException (true when not set)
     */
    public boolean isMethodEnabled() {
        String value = getProperty("sdk.method.enabled");
        // Unset means enabled. Only a set value other than "true" turns the methods off.
        return value == null || Boolean.parseBoolean(value);
    }

    public boolean isRsaRequired() {
        return getBoolean("sdk.rsa.required");
    }

    public boolean isSocketEnabled() {
        return getBoolean("sdk.socket.enabled");
    }

    public String getTargetDatabaseName() {
        return getProperty("sdk.target.database.name");
    }

    public String getTargetDriverClass() {
        return getProperty("sdk.target.driver.class");
    }

    public boolean hasDbInfo() {
        return getDbInfo() != null;
    }

    public String getDbInfo() {
        return getProperty("sdk.db.info");
    }

    public String getParserVersion() {
        return getProperty("sdk.parser.version");
    }

    public boolean isNumberTypeConversionEnabled() {
        return getBoolean("sdk.number.type.conversion.enabled");
    }

    public boolean isCacheEnabled() {
        return getBoolean("sdk.cache.enabled");
    }

    /**
     * Charset of SQL handed over as bytes (UTF-8 when not set)
     */
    public Charset getCharset() {
        String value = getProperty("sdk.charset");
        // An unknown or malformed charset name throws from Charset.forName.
        return Charset.forName(value == null ? "UTF-8" : value);
    }
}
