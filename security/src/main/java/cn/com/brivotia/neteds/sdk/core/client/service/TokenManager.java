/*
 * Fetches and caches an application access token in static state shared across the JVM. setConfig
 * must be called on the singleton before getToken, which reads the static config directly.
 * getToken reuses the cached token for an hour from its fetch time. Otherwise it signs appId, time
 * and secretKey with HMAC-SHA256 keyed by secretKey, sends the Base64 signature and the timestamp
 * to the token endpoint, and caches the result when the response code is 0. On failure it logs and
 * returns whatever token is cached, or an empty string if there is none.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.isfj.common.logging.Logger;
import cn.com.brivotia.isfj.common.logging.LoggerFactory;
import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.neteds.sdk.core.http.HttpClient;
import cn.com.brivotia.neteds.sdk.core.http.HttpRequest;
import cn.com.brivotia.neteds.sdk.core.http.HttpResponse;
import cn.com.brivotia.neteds.sdk.core.model.TypeToken;
import cn.com.brivotia.neteds.sdk.core.model.ApiResponse;
import cn.com.brivotia.neteds.sdk.core.model.request.TokenRequest;
import cn.com.brivotia.neteds.sdk.core.model.response.AppToken;
import cn.com.brivotia.neteds.sdk.flogger.constants.Constant;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *  token 管理类
 */
public class TokenManager {

    private static final Logger LOG = LoggerFactory.getLogger(TokenManager.class);

    private static final TokenManager INSTANCE = new TokenManager();

    /**
     * A static cache shared by all callers; after expiry, concurrent callers may each fetch, and
     * the last assignment wins.
     */
    private static AppToken token;

    private static ClientConfig config;

    private static HttpClient httpClient;

    public static TokenManager getInstance() {
        return INSTANCE;
    }

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final Long TOKEN_EXPIRE_MS = 60 * 60 * 1000L;

    private TokenManager() {
        // Sets the static httpClient; this runs once, while INSTANCE is created during class
        // initialisation.
        this.httpClient = new HttpClient();
    }

    public void setConfig(ClientConfig config) {
        // Writes the static field, so the last config set applies to every caller.
        this.config = config;
    }

    public static String getToken() {

        // For example, a token fetched at time t is reused until t + 3,599,999 ms and refetched
        // from t + 3,600,000 ms.
        if (token == null
                || System.currentTimeMillis() - token.getFetchTime() >= TOKEN_EXPIRE_MS) {

            // Blank credentials are logged, and the request is still attempted.
            if (StringUtil.isBlank(config.getAppId()) || StringUtil.isBlank(config.getSecretKey())) {
                LOG.error("鉴权失败，appId 和 secretKey为空");
            }

            String curTime = String.valueOf(System.currentTimeMillis());

            //拼接部分数据
            final String secretString = config.getAppId() + "||" + curTime + "||" + config.getSecretKey();

            //进行HmacSHA256签名
            byte[] encodHmacSHA256 = hmacSha256(secretString.getBytes(Constant.UTF8), config.getSecretKey().getBytes(Constant.UTF8));

            final String sign = Base64.toBase64String(encodHmacSHA256);

            TokenRequest tokenRequest = new TokenRequest();
            tokenRequest.setSign(sign);
            tokenRequest.setTimestamp(curTime);
            tokenRequest.toMap();

            // trustCerts receives config.getCerts(), which stays null for a config built with
            // useCert false and no certificates supplied.
            HttpRequest request = new HttpRequest.HttpRequestBuilder().address(config.getHost(), config.getPort())
                    .path(TokenConstants.APP_TOKEN_PATH)
                    .action(TokenConstants.GET_TOKEN_METHOD)
                    .header("appId", config.getAppId())
                    .body(tokenRequest.any())
                    .trustCerts(config.getCerts())
                    .build();

            HttpResponse response = null;
            try {
                response = httpClient.execute(request);
            } catch (Exception e) {
                LOG.error("获取token失败，" + e.getMessage());
            }

            // Only HTTP 200 is parsed; the body is an ApiResponse wrapper whose code 0 marks
            // success.
            if (response != null && response.getStatusCode() == 200) {
                TypeToken<AppToken> typeReference = new TypeToken<AppToken>() {
                };
                ApiResponse<AppToken> apiResponse = typeReference.parse(httpClient.getGson(), response.getBody());
                if (apiResponse.getCode().intValue() == 0) {
                    token = apiResponse.getResult();
                    // The fetch time is stamped locally on receipt, so expiry is measured on this
                    // machine's clock.
                    token.setFetchTime(System.currentTimeMillis());
                } else {
                    LOG.error("获取token失败，" + apiResponse.getMessage());
                }
            } else {
                LOG.error("获取token失败, 网络连接异常");
            }
        }
        return token == null ? "" : token.getToken();
    }


    /**
     * HmacSHA256 签名
     */

    private static byte[] hmacSha256(byte[] data, byte[] key) {
        // Returns the 32-byte HMAC-SHA256 tag; on any exception it logs and returns null.
        byte[] digest = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256"); //指定算法名称
            mac.init(new SecretKeySpec(key, "HmacSHA256"));//指定密钥
            // 执行摘要算法
            digest = mac.doFinal(data);
        } catch (Exception e) {
            LOG.error("encodeHmacSHA256 error: ", e);
        }
        return digest;
    }

    /**
     * getToken uses APP_TOKEN_PATH as the request path and GET_TOKEN_METHOD as its action.
     */
    private static class TokenConstants {
        public static final String APP_TOKEN_PATH = "/appToken/v1/";
        public static final String VERIFY_METHOD = "verify";
        public static final String GET_TOKEN_METHOD = "getAppToken";
    }
}
