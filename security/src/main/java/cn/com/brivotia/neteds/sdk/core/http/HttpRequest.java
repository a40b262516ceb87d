/*
 * Holds one HTTP call: target host and port, path and action, query parameters, JSON body, extra
 * headers and HTTPS settings. Instances are made only through HttpRequestBuilder, which fills a
 * single request and returns it from build. HttpClient reads getUrl, getBody, getHeaders,
 * getSslConfig and getTrustCerts to send it.
 */
package cn.com.brivotia.neteds.sdk.core.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * http请求：地址、路径、动作、查询参数（签名参数）、json请求体和https设置
 */
public class HttpRequest {

    private boolean ssl;
    private String host;
    private String port;
    private String path;
    private String action;
    private Map<String, String> params;
    private Map<String, Object> body;
    private SslConfig sslConfig;
    /**
     * Given trust certificates force HTTPS in isHttps and take priority over sslConfig when
     * HttpClient picks the socket factory.
     */
    private String[] trustCerts;
    /**
     * Insertion order is kept and a repeated name replaces the earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private HttpRequest() {
    }

    /**
     * 有ssl标志或给出信任证书时走https
     */
    public boolean isHttps() {
        return ssl || (trustCerts != null && trustCerts.length > 0);
    }

    /**
     * 完整地址：协议://host:port + path + action + ?查询参数
     */
    public String getUrl() {
        String p = path == null ? "" : path;
        String a = action == null ? "" : action;
        // Avoids a double slash: path "/api/" with action "/key" gives "/api/key"; path "/api"
        // with action "key" gives "/apikey", since no slash is added.
        if (p.endsWith("/") && a.startsWith("/")) {
            a = a.substring(1);
        }
        StringBuilder url = new StringBuilder(isHttps() ? "https://" : "http://")
                .append(host).append(':').append(port).append(p).append(a);
        if (params != null && !params.isEmpty()) {
            char sep = '?';
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Parameters with null values are left out; the first one written gets '?' and the
                // rest '&', so {a="1", b=null, c="x y"} gives "?a=1&c=x+y".
                if (e.getValue() == null) {
                    continue;
                }
                url.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                sep = '&';
            }
        }
        return url.toString();
    }

    private static String encode(String s) {
        try {
            // Form encoding: spaces become '+', and '/', '=' and '&' are percent-encoded.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }

    public String[] getTrustCerts() {
        return trustCerts;
    }

    /**
     * Each builder owns one request, and build returns that same instance, so setters called after
     * build still change it.
     */
    public static class HttpRequestBuilder {

        private final HttpRequest request = new HttpRequest();

        public HttpRequestBuilder ssl(boolean ssl) {
            request.ssl = ssl;
            return this;
        }

        public HttpRequestBuilder address(String host, String port) {
            request.host = host;
            request.port = port;
            return this;
        }

        public HttpRequestBuilder path(String path) {
            request.path = path;
            return this;
        }

        public HttpRequestBuilder action(String action) {
            request.action = action;
            return this;
        }

        public HttpRequestBuilder params(Map<String, String> params) {
            request.params = params;
            return this;
        }

        public HttpRequestBuilder body(Map<String, Object> body) {
            request.body = body;
            return this;
        }

        public HttpRequestBuilder header(String name, String value) {
            request.headers.put(name, value);
            return this;
        }

        public HttpRequestBuilder sslConfig(SslConfig sslConfig) {
            request.sslConfig = sslConfig;
            return this;
        }

        public HttpRequestBuilder trustCerts(String[] trustCerts) {
            request.trustCerts = trustCerts;
            return this;
        }

        public HttpRequest build() {
            return request;
        }
    }
}
