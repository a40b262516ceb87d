/*
 * Result of HttpClient.execute: the status code and the body text, which is null when the
 * connection gave no body stream.
 */
package cn.com.brivotia.neteds.sdk.core.http;

/**
 * http响应：状态码和响应体
 */
public class HttpResponse {

    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "HttpResponse{statusCode=" + statusCode + ", body=" + body + "}";
    }
}
