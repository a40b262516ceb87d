/*
 * Holds the connection, credential and HTTPS settings that an SDK client is built from. There are
 * three constructors, and the other two chain into the first. When useCert is set, the first
 * constructor reads the files under certPath into certificate strings at once, so a bad directory
 * fails construction. The offline constructor passes useCert false so nothing is read from disk,
 * then stores the supplied path and certificates itself. getSslConfig bundles certs, keyStore path
 * and key password for HTTPS, while getCpu and getMemory sample the running JVM each time they are
 * called.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.neteds.sdk.core.exception.SdkInitException;
import cn.com.brivotia.neteds.sdk.core.http.SslConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 *  NetEDS sdk 客户端配置信息
 */
public class ClientConfig {

    /**
     * 服务器地址
     */
    private String host;
    /**
     *  端口
     */
    private String port;
    /**
     *  appid
     */
    private String appId;
    /**
     * secretkey
     */
    private String secretKey;
    /**
     * 用户名
     */
    private String userName;
    /**
     * 密码
     */
    private String password;
    /**
     * 超时时间
     */
    private int timeout;
    /**
     * 证书存放路径
     */
    private String certPath;
    /**
     * 证书内容
     */
    private String[] certs;
    /**
     * 是否证书访问
     */
    private boolean useCert;
    /**
     * 代理配置
     */
    private String proxy;
    /**
     * keyStore 存储路径
     */
    private String keyStorePath;
    /**
     * keyStore 密码
     */
    private String keyPassword;
    /**
     * 是否开启ssl
     */
    private boolean sslEnabled;
    /**
     * 是否启用范围及范围起止
     */
    private boolean rangeEnabled;
    private String rangeStart;
    private String rangeEnd;
    /**
     * 扩展选项
     */
    private String extendedOption;
    /**
     * 平台，cssp_cloud 时请求参数不签名
     */
    private String platform;
    /**
     * 是否随请求上报cpu、内存
     */
    private boolean monitorEnabled;

    /**
     * useCert 为 true 时从 certPath 加载信任域证书
     */
    public ClientConfig(String host, String port, String appId, String secretKey, boolean useCert, String certPath, int timeout) throws SdkInitException, IOException {
        // certPath and certs stay null unless useCert is true; timeout is stored as given, and the
        // other two constructors always pass 0.
        this.host = host;
        this.port = port;
        this.appId = appId;
        this.secretKey = secretKey;
        this.useCert = useCert;
        this.timeout = timeout;
        // Certificates are loaded eagerly, so an SdkInitException or IOException from loadCerts
        // aborts construction and no ClientConfig is returned.
        if (this.useCert){
            this.certPath = certPath;
            this.certs = loadCerts(certPath);
        }
    }

    /**
     * 在线客户端：sslMode 开启时走https，并从 certPath 加载信任域证书；certPassword 为keyStore密码
     */
    public ClientConfig(String host, String port, String appId, String secretKey, boolean sslMode, String certPath, String certPassword) throws SdkInitException, IOException {
        // Passing sslMode as useCert means that turning SSL on also loads trust certificates from
        // certPath, and the timeout on this path is always 0.
        this(host, port, appId, secretKey, sslMode, certPath, 0);
        this.sslEnabled = sslMode;
        this.keyPassword = certPassword;
    }

    /**
     * 离线客户端：证书路径与证书内容直接给出，ssl、keyStore 另行设置
     */
    public ClientConfig(String host, String port, String appId, String secretKey, String proxy, String certPath, String[] certs) throws SdkInitException, IOException {
        // useCert false skips loadCerts, so certPath need not exist here; the lines below
        // overwrite the nulls left by the chained call, and useCert stays false even when certs is
        // non-empty.
        this(host, port, appId, secretKey, false, certPath, 0);
        this.proxy = proxy;
        this.certPath = certPath;
        this.certs = certs;
    }

    /**
     * Produces one string per regular file directly inside certPath; subdirectories are skipped,
     * not searched. For a PEM file with BEGIN and END lines around two Base64 lines, the entry is
     * those two lines joined with no separator.
     */
    private String [] loadCerts(String certPath) throws SdkInitException, IOException {
        File file = new File(certPath);
        File[] files = file.listFiles();
        // listFiles returns null both for a missing path and for a path that names a plain file,
        // so either case throws here.
        if (!file.exists() || files == null) {
            throw new SdkInitException("信任域证书存储路径不存在");
        }

        List<String> certs = new ArrayList<>();
        for (File file1 : files) {
            if (!file1.isDirectory()) {
                BufferedReader reader = null;
                FileReader fileReader = null;
                try {
                    //加载证书内容
                    fileReader = new FileReader(file1);
                    reader = new BufferedReader(fileReader);
                    StringBuilder content = new StringBuilder();
                    String temp;
                    while ((temp = reader.readLine()) != null) {
                        // Any line containing CERTIFICATE, such as the PEM header and footer, is
                        // dropped, so only the Base64 body is kept.
                        if (!temp.contains("CERTIFICATE")) {
                            content.append(temp.replaceAll("\n", ""));
                        }
                    }
                    // A file is added even when it has no body lines, giving an empty string
                    // entry.
                    certs.add(content.toString());
                } catch (FileNotFoundException ignored) {

                } finally {
                    if (fileReader != null) {
                        fileReader.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }
        // Order follows listFiles, which the platform does not guarantee to be sorted; an existing
        // but empty directory gives an empty array rather than an exception.
        return certs.toArray(new String[0]);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String[] getCerts() {
        // Returns the stored array itself, so changes a caller makes to its elements show up in
        // later getSslConfig results.
        return certs;
    }

    public void setCerts(String[] certs) {
        this.certs = certs;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isUseCert() {
        return useCert;
    }

    public void setUseCert(boolean useCert) {
        this.useCert = useCert;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * https 设置：信任域证书、keyStore 路径和密码
     */
    public SslConfig getSslConfig() {
        // A new SslConfig is built on every call from the current fields, so values changed
        // through setters after construction are included.
        return new SslConfig(certs, keyStorePath, keyPassword);
    }

    public boolean isRangeEnabled() {
        return rangeEnabled;
    }

    public void setRangeEnabled(boolean rangeEnabled) {
        this.rangeEnabled = rangeEnabled;
    }

    public void setRangeStart(String rangeStart) {
        this.rangeStart = rangeStart;
    }

    public void setRangeEnd(String rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public void setExtendedOption(String extendedOption) {
        this.extendedOption = extendedOption;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    /**
     * 系统平均负载
     */
    public String getCpu() {
        // getSystemLoadAverage gives a negative number where the platform offers no load average,
        // and that value is returned as text unchanged.
        return String.valueOf(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
    }

    /**
     * 已用堆内存（字节）
     */
    public String getMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Allocated heap minus its free part; for example, a 256 MB heap with 100 MB free gives
        // 163577856, the byte count of 156 MB, as a string.
        return String.valueOf(runtime.totalMemory() - runtime.freeMemory());
    }
}
