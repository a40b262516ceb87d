/*
 * Client for a remote key service that creates, enables and exports keys, encrypts, signs, hashes
 * and verifies data, and reads gateway and secret settings. Each public method packs its arguments
 * into a request, sends it over HTTP (or, for gateway crypt calls, optionally a socket link) and
 * unpacks a JSON envelope in which code 0 means success. Use goes through the lazy singleton:
 * getInstance, then setConfig before any request, since every request reads host, port, SSL
 * settings, app id and secret from the stored config. Query parameters come from
 * buildRequestParams, headers from buildHeaders, and endpoint names from ServiceActions.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.exception.KeyOperationException;
import cn.com.brivotia.neteds.sdk.core.http.HttpClient;
import cn.com.brivotia.neteds.sdk.core.http.HttpRequest;
import cn.com.brivotia.neteds.sdk.core.http.HttpResponse;
import cn.com.brivotia.neteds.sdk.core.model.ApiResponse;
import cn.com.brivotia.neteds.sdk.core.model.TypeToken;
import cn.com.brivotia.neteds.sdk.core.model.request.CreateAliasRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.CreateKeyRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.DecryptRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.DigestRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.EncryptRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.ExportKeyListRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.ExportKeyRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.KeyIdRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.SignRequest;
import cn.com.brivotia.neteds.sdk.core.model.request.VerifyRequest;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.core.model.response.CreateKeyResult;
import cn.com.brivotia.neteds.sdk.core.model.response.DecryptResult;
import cn.com.brivotia.neteds.sdk.core.model.response.EncryptResult;
import cn.com.brivotia.neteds.sdk.core.model.response.ExportKeyResult;
import cn.com.brivotia.neteds.sdk.core.model.response.KeyOperationResult;
import cn.com.brivotia.neteds.sdk.core.model.response.LogConfig;
import cn.com.brivotia.neteds.sdk.core.model.response.SecretConfig;
import cn.com.brivotia.neteds.sdk.core.model.response.SignResult;
import cn.com.brivotia.neteds.sdk.core.model.response.VerifyResult;
import cn.com.brivotia.neteds.sdk.core.enums.BlockCipherModeEnum;
import cn.com.brivotia.neteds.sdk.core.enums.PaddingMethodEnum;
import cn.com.brivotia.neteds.sdk.core.socket.Message;
import cn.com.brivotia.neteds.sdk.core.socket.SyncWrite;
import cn.com.brivotia.neteds.sdk.core.utils.HmacUtil;
import cn.com.brivotia.neteds.sdk.core.utils.ParamUtil;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptDTO;
import cn.com.brivotia.neteds.sdk.core.vo.AoeCryptVO;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;
import cn.com.brivotia.neteds.sdk.flogger.constants.Constant;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;
import cn.com.brivotia.neteds.sdk.gson.Gson;
import cn.com.brivotia.neteds.sdk.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/**
 * 微授权密钥服务客户端
 */
public class KeyServiceClient implements KeyService
{
  
  /**
   * Shared logger; the config lookups log host, port and raw response bodies through it, and
   * pingService logs connection failures here instead of throwing.
   */
  private static FLogger logger = FLogger.getInstance();
  /**
   * Holds the single instance; it is set once inside the synchronized getInstance and never reset.
   */
  private static KeyServiceClient instance = null;
  /**
   * 客户端配置
   */
  private ClientConfig config = null;
  /**
   * http客户端用于传输
   */
  private static HttpClient httpClient = null;
  /**
   * SSL socket factory built by setConfig from the SSL config. It stays null until setConfig runs
   * with SSL enabled, and it is static, so getSslSocketFactory returns the latest one built.
   */
  private static SSLSocketFactory sslSocketFactory;
  /**
   * Gson taken from the HttpClient in the constructor, so responses are parsed with the same Gson
   * setup the client uses.
   */
  private Gson gson;
  /**
   * Read from the ClientConfiguration bean once, when this class is initialized, so later changes
   * to that bean do not affect it. When true, both key export requests ask for RSA wrapping.
   */
  private static final boolean rsaRequired = BeanFactory.getBean(ClientConfiguration.class).isRsaRequired();

  /**
   * Lazy singleton, made once under the class lock, so threads calling this at the same time on
   * first use all get the same instance.
   */
  public static synchronized KeyServiceClient getInstance() {
    // The check runs under the class lock, so two threads that both see null cannot each create an
    // instance.
    if (instance == null) {
      instance = new KeyServiceClient();
    }
    return instance;
  }

  /**
   * Private, so instances only come from getInstance. It wires buildHeaders into a new HttpClient;
   * since buildHeaders reads config, header building needs setConfig to have run first.
   */
  private KeyServiceClient() {
    // The method reference lets HttpClient pull a header map from buildHeaders. The static field
    // is assigned here, and this happens once because the constructor only runs through
    // getInstance.
    httpClient = new HttpClient(this::buildHeaders);
    gson = httpClient.getGson();
  }

  /**
   * Returns the factory from the last setConfig call that had SSL enabled, or null if there was
   * none.
   */
  public SSLSocketFactory getSslSocketFactory() {
    return sslSocketFactory;
  }

  /**
   * 设置客户端配置
   *
   * @param config
   *            客户端配置
   * @throws KeyStoreException
   * @throws CertificateException
   * @throws IOException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws KeyManagementException
   */
  public void setConfig(ClientConfig config) throws CertificateException, KeyStoreException, IOException,
      NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {

    // The token manager receives the new config first. If building the SSL factory below throws,
    // the token manager already holds the new config while this.config keeps the previous value.
    TokenManager.getInstance().setConfig(config);
    // When SSL is off, the factory is left as it was, so one built by an earlier SSL-enabled
    // config stays in place.
    if ( config.isSslEnabled() ) {
      sslSocketFactory = HttpClient.createSslSocketFactory(config.getSslConfig());
    }
    // Stored last, so requests only switch to the new host, port and secrets after the SSL factory
    // was built without error.
    this.config = config;
  }

  /**
   * 获取客户端配置
   *
   * @return 客户端配置
   */
  public ClientConfig getConfig() {
    // Returns whatever setConfig stored last, or null before the first call.
    return config;
  }

  /**
   * 创建密钥
   *
   * @param alias
   *            密钥别名
   * @param appId
   *            调用方应用编号
   * @param keyAlgorithm
   *            密钥类型
   * @param keySource
   *            密钥来源类型
   * @return 创建的密钥元数据
   * @throws KeyOperationException
   */
  public CreateKeyResult createKey(String alias, String appId, String keyAlgorithm, String keySource)
      throws KeyOperationException {
    // The description is always the fixed text below; only alias, appId, algorithm and source come
    // from the caller.
    CreateKeyRequest createKeyRequest = new CreateKeyRequest();
    createKeyRequest.setAlias(alias);
    createKeyRequest.setDescription("NetEDS client created for encrypt and decrypt");
    createKeyRequest.setAppId(appId);
    createKeyRequest.setKeyAlgorithm(keyAlgorithm);
    createKeyRequest.setKeySource(keySource);

    // 请求参数构建
    createKeyRequest.toMap();

    // Every HTTP call in this class has this shape: SSL flag, host and port from config, a path
    // and an action from ServiceActions, query parameters from buildRequestParams, a JSON body and
    // the SSL settings. Parameters and body are built from the same map, so the signed fields
    // match the body fields.
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.createKeyAction).params(this.buildRequestParams(createKeyRequest.any()))
        .body(createKeyRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    // Any exception from sending, checked or not, is wrapped into KeyOperationException carrying
    // only its message; the cause and stack trace are not passed on.
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    // A null response or any status other than 200 gives the generic service server error; only a
    // 200 body is parsed.
    if (response != null && response.getStatusCode() == 200) { // 200:success
      // The anonymous TypeToken subclass captures the generic type, so the body is read as an
      // envelope with a code, a message and a typed result.
      ApiResponse<CreateKeyResult> apiResult = new TypeToken<CreateKeyResult>() {
      }.parse(gson, response
          .getBody());
      // Code 0 means success. Any other code becomes an exception whose message is the code
      // followed directly by the server message; for example, code 1001 with message key missing
      // gives 1001key missing.
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 启用密钥
   *
   * @param keyId
   *            密钥的id
   * @return 成功则返回 true
   * @throws KeyOperationException
   */
  public boolean enableKey(String keyId) throws KeyOperationException {
    // Shares the whole request and response handling with disableKey through invokeKeyAction; only
    // the action name differs.
    return this.invokeKeyAction(keyId, ServiceActions.enableKeyAction);
  }

  /**
   * 禁用密钥
   *
   * @param keyId
   *            密钥的id
   * @return 成功则返回 true
   * @throws KeyOperationException
   */
  public boolean disableKey(String keyId) throws KeyOperationException {
    return this.invokeKeyAction(keyId, ServiceActions.disableKeyAction);
  }

  /**
   * 创建别名
   * <p/>
   *
   * @param keyId
   *            密钥的id
   * @param aliasName
   *            别名名称
   * @return 成功则返回 true
   * @throws KeyOperationException
   */
  public boolean createAlias(String keyId, String aliasName) throws KeyOperationException {
    // Returns true only on code 0. Every other outcome throws, so callers never see false.
    CreateAliasRequest aliasRequest = new CreateAliasRequest();
    aliasRequest.setKeyId(keyId);
    aliasRequest.setAliasName(aliasName);

    aliasRequest.toMap();

    // Posts to the key path with the createAlias action. The parsed result is not used; only the
    // code is checked.
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.createAliasAction).params(this.buildRequestParams(aliasRequest.any()))
        .body(aliasRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<KeyOperationResult> apiResult = new TypeToken<KeyOperationResult>() {
      }.parse(gson, response
          .getBody());
      if (apiResult.getCode().intValue() == 0) {
        return true;
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 启用或者禁用密钥
   *
   * @param keyId
   * @param action
   * @return
   */
  private boolean invokeKeyAction(String keyId, String action) throws KeyOperationException {
    // The body carries only the key id, so the action string alone selects the operation, either
    // enableKeyAction or disableKeyAction from the two callers.
    KeyIdRequest idRequest = new KeyIdRequest();
    idRequest.setKeyId(keyId);

    idRequest.toMap();

    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(action).params(this.buildRequestParams(idRequest.any()))
        .body(idRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<KeyOperationResult> apiResult = new TypeToken<KeyOperationResult>() {
      }.parse(gson, response
          .getBody());
      if (apiResult.getCode().intValue() == 0) {
        return true;
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 数据加密
   *
   * @param keyId
   *            密钥的id
   * @param keyVersionId
   *            密钥的版本id
   * @param plaintext
   *            明文
   * @return 加密后的密文
   * @throws KeyOperationException
   */
  @Override
  public String encrypt(String keyId, String keyVersionId, String plaintext, String algorithm,
                        BlockCipherModeEnum blockCipherMode, byte[] iv,
                        PaddingMethodEnum padding) {

    // KeyOperationException is thrown in this method without a throws clause, so it is unchecked
    // and reaches callers as a runtime exception.
    EncryptRequest encryptRequest = new EncryptRequest();
    encryptRequest.setKeyId(keyId);
    encryptRequest.setKeyVersionId(keyVersionId);
    encryptRequest.setPlaintext(plaintext);
    // Both enums are dereferenced, so blockCipherMode and padding must not be null; their getValue
    // results are sent as the mode and padding fields.
    encryptRequest.setBlockCipherMode(blockCipherMode.getValue());
    encryptRequest.setPaddingMethod(padding.getValue());
    // A null IV is sent as null; otherwise the raw bytes go as Base64. For example, bytes 0x01
    // 0x02 0x03 become AQID.
    encryptRequest.setIv(iv == null ? null : Base64.toBase64String(iv));


    encryptRequest.toMap();
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.encryptAction).params(this.buildRequestParams(encryptRequest.any()))
        .body(encryptRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<EncryptResult> apiResult = new TypeToken<EncryptResult>() {
      }.parse(gson, response
          .getBody());
      if (apiResult.getCode().intValue() == 0) {
        // Only the cipher text blob of the result is returned; any other fields of EncryptResult
        // are dropped.
        return apiResult.getResult().getCipherTextBlob();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 测试netEDS服务器是否连通<br>
   *
   * @return 返回服务器连接响应结果，注意不能保证原始请求成功；<br>
   */
  public HttpResponse pingService() {
    // Sends to the fixed test path with an empty action and no parameters, body or SSL config, so
    // no signed parameters are added as they are in the other calls.
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.testServicePath).action("").build();
    HttpResponse response = null;
    // Connection failures are logged and swallowed, so the caller gets null rather than an
    // exception. A returned response may still carry a non-200 status.
    try {
      response = httpClient.execute(request);
    } catch (Exception e) {
      logger.error("服务端无法连接", e);
    }
    return response;

  }

  /**
   * 数据解密
   *
   * @param keyId
   *            密钥的id
   * @param cipherTextBlob
   *            密文字符串
   * @return 明文字符串
   * @throws KeyOperationException
   */
  @Override
  public String decrypt(String keyId, String cipherTextBlob, String algorithm,
                        BlockCipherModeEnum blockCipherMode, byte[] iv,
                        PaddingMethodEnum paddingMethod) {
    // Unlike encrypt, no key version is set; the server gets the key id, the cipher text blob,
    // mode, padding and IV.
    DecryptRequest decryptRequest = new DecryptRequest();
    decryptRequest.setKeyId(keyId);
    decryptRequest.setCipherTextBlob(cipherTextBlob);
    decryptRequest.setBlockCipherMode(blockCipherMode.getValue());
    decryptRequest.setPaddingMethod(paddingMethod.getValue());

    // Same IV rule as encrypt: null stays null, and any other bytes are Base64 encoded.
    decryptRequest.setIv(iv == null ? null : Base64.toBase64String(iv));

    decryptRequest.toMap();
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.decryptAction).params(this.buildRequestParams(decryptRequest.any()))
        .body(decryptRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<DecryptResult> apiResult = new TypeToken<DecryptResult>() {
      }.parse(gson, response
          .getBody());
      if (apiResult.getCode().intValue() == 0) {
        // Only the plaintext of the result is returned, as the string the server sent.
        return apiResult.getResult().getPlaintext();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 计算消息认证码
   *
   * @param keyId
   *            密钥的id
   * @param plaintext
   *            明文
   * @param algorithm
   *            算法
   * @return
   * @throws KeyOperationException
   */
  @Override
  public String mac(String keyId, String plaintext, String algorithm) throws KeyOperationException {
    // Built as a plain map instead of a request class. The algorithm goes under hashAlg, and the
    // same map is both signed and sent as the body.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("keyId", keyId);
    parameters.put("plaintext", plaintext);
    parameters.put("hashAlg", algorithm);

    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.hmacAction).params(this.buildRequestParams(parameters))
        .body(parameters).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      // The result is read as a bare string, the MAC value exactly as the server formats it.
      ApiResponse<String> apiResult = new TypeToken<String>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 验证消息认证码
   *
   * @param keyId
   *            密钥的id
   * @param plaintext
   *            明文
   * @param algorithm
   *            算法
   * @param macText
   * @return
   * @throws KeyOperationException
   */
  @Override
  public Boolean macVerify(String keyId, String plaintext, String algorithm, String macText)
      throws KeyOperationException {
    // Same fields as mac, plus macText, the value the server checks against.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("keyId", keyId);
    parameters.put("plaintext", plaintext);
    parameters.put("hashAlg", algorithm);
    parameters.put("macText", macText);

    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.hmacVerifyAction).params(this.buildRequestParams(parameters))
        .body(parameters).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      // The result is parsed as a raw HashMap, so the verify flag is read by key rather than
      // through a typed field.
      ApiResponse<HashMap> apiResult = new TypeToken<HashMap>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        // A null result map or a value that is not a Boolean makes the lookup or the cast throw;
        // that is turned into a KeyOperationException with the envelope's code and message. A map
        // without macVerifyResult returns null, not false.
        try {
          return (Boolean) apiResult.getResult().get("macVerifyResult");
        } catch (Exception e) {
          throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
        }
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 数据签名
   *
   * @param keyId
   *            私钥id
   * @param plaintext
   *            签名内容
   * @param algorithm
   *            签名算法
   * @return
   * @throws Exception
   */
  @Override
  public String sign(String keyId, String plaintext, String algorithm) throws Exception {
    // The request carries the key id, the text and the algorithm name as given; no encoding is
    // applied here.
    SignRequest signRequest = new SignRequest();
    signRequest.setKeyId(keyId);
    signRequest.setPlaintext(plaintext);
    signRequest.setAlgorithm(algorithm);

    signRequest.toMap();
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.signAction).params(this.buildRequestParams(signRequest.any()))
        .body(signRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<SignResult> apiResult = new TypeToken<SignResult>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        // The signature is returned exactly as the server put it in SignResult; no decoding is
        // done here.
        return apiResult.getResult().getSignature();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 验证签名数据
   *
   * @param keyId
   *            公钥id
   * @param plaintext
   *            原始数据
   * @param signTextBlob
   *            签名值
   * @param algorithm
   *            验签算法
   * @return
   * @throws Exception
   */
  @Override
  public Boolean verify(String keyId, String plaintext, String signTextBlob, String algorithm) throws Exception {
    // The plaintext and the signature are both sent as they are, so they must use the same form
    // the server used when signing.
    VerifyRequest verifyRequest = new VerifyRequest();
    verifyRequest.setKeyId(keyId);
    verifyRequest.setSignTextBlob(signTextBlob);
    verifyRequest.setPlaintext(plaintext);
    verifyRequest.setAlgorithm(algorithm);

    verifyRequest.toMap();
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.verifyAction).params(this.buildRequestParams(verifyRequest.any()))
        .body(verifyRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<VerifyResult> apiResult = new TypeToken<VerifyResult>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        // A failed verification with code 0 comes back as the server's flag, not as an exception;
        // only a nonzero code throws.
        return apiResult.getResult().getVerifyResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 获取string的摘要
   *
   * @param plaintext 要计算摘要的string
   * @param hashAlg   算法
   * @return
   * @throws Exception
   */
  @Override
  public String digest(String plaintext, String hashAlg) throws Exception {
    // No key is involved; only the text and the hash algorithm are sent, and the digest string is
    // returned as the server formats it.
    DigestRequest digestRequest = new DigestRequest();
    digestRequest.setHashAlg(hashAlg);
    digestRequest.setPlaintext(plaintext);

    digestRequest.toMap();
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.keyPath).action(ServiceActions.digestAction).params(this.buildRequestParams(digestRequest.any()))
        .body(digestRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<String> apiResult = new TypeToken<String>() {
      }.parse(gson, response
          .getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 导出密钥
   *
   * @param keyId          密钥的id
   * @param keyVersionId   密钥的版本id
   * @param publicKeyForm  导出的公钥的格式
   * @param url            请求路径
   * @return
   * @throws KeyOperationException
   */
  public ExportKeyResult exportKey(String keyId, String keyVersionId, String publicKeyForm, String url)
      throws KeyOperationException {
    // The url argument becomes the request path, so the caller chooses the path that is combined
    // with exportKeyAction.
    ExportKeyRequest exportKeyRequest = new ExportKeyRequest();
    exportKeyRequest.setKeyId(keyId);
    exportKeyRequest.setKeyVersionId(keyVersionId);
    exportKeyRequest.setPublicKeyFormat(publicKeyForm);
    // The key format is always the fixed value 1 in this request.
    exportKeyRequest.setKeyFormat("1");
    // With rsaRequired set, the request also carries wrapping key type 2 and wrapping algorithm
    // RSA; otherwise neither field is set.
    if (rsaRequired) {
      exportKeyRequest.setWrappingKeyType("2");
      exportKeyRequest.setWrappingAlgorithm("RSA");
    }

    exportKeyRequest.toMap();
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(url).action(ServiceActions.exportKeyAction).params(this.buildRequestParams(exportKeyRequest.any()))
        .body(exportKeyRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<ExportKeyResult> apiResult = new TypeToken<ExportKeyResult>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 批量导出密钥
   *
   * @param keyIds         要导出的密钥的id列表
   * @param containKeyData 是否包含密钥数据
   * @param publicKeyForm  公钥格式
   * @param isAoe          是否使用aoe路径
   * @return
   * @throws KeyOperationException
   */
  public List<ExportKeyResult> exportKeyList(String keyIds, boolean containKeyData, String publicKeyForm,
                                             Boolean isAoe) throws KeyOperationException {
    // Same fixed key format and optional RSA wrapping as exportKey, applied to the ids given in
    // keyIds.
    ExportKeyListRequest exportKeyListRequest = new ExportKeyListRequest();
    exportKeyListRequest.setKeyIds(keyIds);
    exportKeyListRequest.setContainKeyData(containKeyData);
    exportKeyListRequest.setPublicKeyFormat(publicKeyForm);
    exportKeyListRequest.setKeyFormat("1");
    if (rsaRequired) {
      exportKeyListRequest.setWrappingKeyType("2");
      exportKeyListRequest.setWrappingAlgorithm("RSA");
    }
    exportKeyListRequest.toMap();
    // isAoe picks the path: true sends exportKey/list under /key/aoe/v3/, false under /key/v3/. It
    // is a Boolean object, so a null isAoe throws NullPointerException when unboxed.
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(isAoe ? ServiceActions.aoeKeyPath : ServiceActions.keyPath).action(ServiceActions.exportKeyListAction)
        .params(this.buildRequestParams(exportKeyListRequest.any())).body(exportKeyListRequest.any()).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      // The result is parsed as a typed list and returned without a null check.
      ApiResponse<List<ExportKeyResult>> apiResult = new TypeToken<List<ExportKeyResult>>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 获取所有网关库相关配置
   *
   * @return
   * @throws KeyOperationException
   */
  public List<AoeConfig> getAoeConfig() throws KeyOperationException {

    // Logs the target before sending. The request has no body, and its parameters are built from
    // null, which the signed path treats as an empty map.
    logger.info(String.format("get aoe config request :ip: %s, port:%s", config.getHost(), config.getPort()));
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aoeKeyPath).action(ServiceActions.getAoeConfigAction)
        .params(this.buildRequestParams(null)).sslConfig(config.getSslConfig()).build();
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      // On success the whole raw body is logged at info level; on failure it is logged at error
      // level.
      logger.info(String.format("aoe config: %s", response.getBody()));
      ApiResponse<List<AoeConfig>> apiResult = new TypeToken<List<AoeConfig>>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        // A success with no result returns null here, unlike getLogConfig, which returns an empty
        // list.
        return apiResult.getResult();
      } else {
        logger.error(String.format("get aoe config error: %s", response.getBody()));
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      logger.error(String.format("get aoe config error: %s", response.getBody()));
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 获取所有网关日志库相关配置
   *
   * @return
   * @throws KeyOperationException
   */
  public List<LogConfig> getLogConfig() throws KeyOperationException {

    // Same flow as getAoeConfig, but against the aoh path with the getLogConfig action.
    logger.info(String.format("get aoh log config request :ip: %s, port:%s", config.getHost(), config.getPort()));
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aohKeyPath).action(ServiceActions.getLogConfigAction)
        .params(this.buildRequestParams(null)).sslConfig(config.getSslConfig()).build();
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      logger.info(String.format("aoh log config: %s", response.getBody()));
      ApiResponse<List<LogConfig>> apiResult = new TypeToken<List<LogConfig>>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        // A successful reply without a result becomes an immutable empty list, so callers can
        // iterate without a null check.
        if (apiResult.getResult() == null) {
          return Collections.emptyList();
        }
        return apiResult.getResult();
      } else {
        logger.error(String.format("get aoh log config error: %s", response.getBody()));
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      logger.error(String.format("get aoh log config error: %s", response.getBody()));
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 获取某数据库所有表的列名
   *
   * @param queryCriteriaVo 查询条件
   * @return
   * @throws KeyOperationException
   */
  public Map<String, List<String>> getAoeTableColumns(Map<String, Object> queryCriteriaVo)
      throws KeyOperationException {

    // The query criteria map is used both as the signed parameters and as the body, so its keys
    // become signed fields.
    logger.info(String.format("get aoe table columns request :ip: %s, port:%s", config.getHost(), config.getPort()));
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aoeKeyPath).action(ServiceActions.getAoeTableColumnsAction)
        .params(this.buildRequestParams(queryCriteriaVo)).body(queryCriteriaVo).sslConfig(config.getSslConfig()).build();
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      logger.info(String.format("aoe table columns: %s", response.getBody()));
      // The result maps names to column lists and is returned as parsed, with no null check.
      ApiResponse<Map<String, List<String>>> apiResult = new TypeToken<Map<String, List<String>>>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        logger.error(String.format("get aoe table columns error: %s", response.getBody()));
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      logger.error(String.format("get aoe table columns error: %s", response.getBody()));
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 获取某数据库所有表的列名
   *
   * @param queryCriteriaVo 查询条件
   * @return
   * @throws KeyOperationException
   */
  public Map<String, List<String>> getTableColumns(Map<String, Object> queryCriteriaVo) throws KeyOperationException {

    // Same as getAoeTableColumns, except for the getTableColumns action and debug logging of the
    // request and body instead of info logging.
    logger.debug(String.format("get table columns request :ip: %s, port:%s", config.getHost(), config.getPort()));
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aoeKeyPath).action(ServiceActions.getTableColumnsAction)
        .params(this.buildRequestParams(queryCriteriaVo)).body(queryCriteriaVo).sslConfig(config.getSslConfig()).build();
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      logger.debug(String.format("table columns: %s", response.getBody()));
      ApiResponse<Map<String, List<String>>> apiResult = new TypeToken<Map<String, List<String>>>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        logger.error(String.format("get aoe table columns error: %s", response.getBody()));
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      logger.error(String.format("get aoe table columns error: %s", response.getBody()));
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * 网关模式加解密
   *
   * @param aoeCrypt
   * @return
   */
  @Override
  public String cryptByKey(AoeCryptDTO aoeCrypt) {

    // The DTO is copied into the VO that both transports send.
    AoeCryptVO aoeCryptVO = new AoeCryptVO(aoeCrypt);

    // The socket setting is read from the ClientConfiguration bean on every call, so a change
    // takes effect on the next call. True uses the socket link; false uses the HTTP endpoint.
    if (BeanFactory.getBean(ClientConfiguration.class).isSocketEnabled()) {
      return cryptViaSyncWrite(aoeCryptVO);
    } else {
      return cryptViaHttp(aoeCryptVO);
    }

  }

  /**
   * 网关日志库哈希
   *
   * @param hashAlg
   * @param plaintext
   * @param keyId
   * @param charset
   * @return
   */
  public String logHmac(String hashAlg, String plaintext, String keyId, String charset) throws Exception {

    // Null plaintext is rejected here, while hmac turns it into empty text; an empty string is
    // accepted.
    if (plaintext == null) {
      throw new Exception("plaintext参数不能为空");
    }
    // An empty algorithm name is rejected. Unlike hmac, there is no check on which algorithm is
    // named.
    if (StringUtil.isEmpty(hashAlg)) {
      throw new Exception("hashAlg参数不能为空");
    }

    // 未指定编码，使用utf-8
    charset = charset == null ? Constant.UTF8.name() : charset;

    // 构建请求参数
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("hashAlg", hashAlg);
    // The text is encoded with the chosen charset and sent as Base64; for example, ab in UTF-8
    // becomes YWI=. An unknown charset name makes getBytes throw UnsupportedEncodingException.
    parameters.put("plaintext", Base64.toBase64String(plaintext.getBytes(charset)));
    parameters.put("keyId", keyId);

    // Goes to the aoh path with the log/hmac action, which is separate from the hmac action used
    // by hmac.
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aohKeyPath).action(ServiceActions.logHmacAction).params(this.buildRequestParams(parameters))
        .body(parameters).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<String> apiResult = new TypeToken<String>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 网关数据库哈希
   *
   * @param hashAlg   算法
   * @param plaintext 待计算的字符串
   * @param keyId     密钥标识
   * @param charset   字符集
   * @return 哈希结果
   */
  @Override
  public String hmac(String hashAlg, String plaintext, String keyId, String charset) throws Exception {

    // A null plaintext is treated as empty text instead of being rejected.
    if (plaintext == null) {
      plaintext = "";
    }
    if (StringUtil.isEmpty(hashAlg)) {
      throw new Exception("hashAlg参数不能为空");
    }
    // Only SM3 is accepted, in any letter case, so sm3 passes while SHA256 is rejected.
    if (!"SM3".equalsIgnoreCase(hashAlg)) {
      throw new Exception("不支持的算法类型");
    }

    // 未指定编码，使用utf-8
    charset = charset == null ? Constant.UTF8.name() : charset;

    // 构建请求参数
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("hashAlg", hashAlg);
    // Same charset and Base64 step as logHmac; the server receives the Base64 text, not the raw
    // string.
    parameters.put("plaintext", Base64.toBase64String(plaintext.getBytes(charset)));
    parameters.put("keyId", keyId);

    // Uses the aoh path with the plain hmac action. mac uses the same action under the key path,
    // with raw text instead of Base64.
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aohKeyPath).action(ServiceActions.hmacAction).params(this.buildRequestParams(parameters))
        .body(parameters).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<String> apiResult = new TypeToken<String>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 哈希验证
   *
   * @param hashAlg   算法
   * @param keyId     密钥标识
   * @param plaintext 待验证的明文字符串
   * @param macText   期望的hash值
   * @param charset   字符集
   * @return
   * @throws KeyOperationException
   */
  @Override
  public boolean hmacVerify(String hashAlg, String keyId, String plaintext, String macText, String charset) throws Exception {

    // Charset defaults to UTF-8. Plaintext is Base64 encoded only when it is not null, so a null
    // plaintext is sent as null, unlike hmac, which uses empty text, and logHmac, which throws.
    charset = charset == null ? Constant.UTF8.name() : charset;
    if (plaintext != null) {
      plaintext = Base64.toBase64String(plaintext.getBytes(charset));
    }

    // hashAlg is not checked here, so any value, even null, is forwarded to the server.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("hashAlg", hashAlg);
    parameters.put("plaintext", plaintext);
    parameters.put("keyId", keyId);
    parameters.put("macText", macText);

    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aohKeyPath).action(ServiceActions.hmacVerifyAction).params(this.buildRequestParams(parameters))
        .body(parameters).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      // The result is read as a map of names to Booleans. The reply must contain macVerifyResult,
      // since a missing entry yields null and unboxing it for the boolean return throws
      // NullPointerException.
      ApiResponse<LinkedTreeMap<String, Boolean>> apiResult = new TypeToken<LinkedTreeMap<String,
          Boolean>>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult().get("macVerifyResult");
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 数据库篡改校验
   *
   * @param columnUri    数据库连接串
   * @param columnValue  待验证的明文字符串
   * @param extendColumn 扩展字段
   * @param identifier   表名
   * @return
   */
  @Override
  public boolean columnHmacVerify(String columnUri, String columnValue, String extendColumn, String identifier) throws Exception {

    // Sends the column location, value, extra column and identifier as they are, with no encoding.
    Map<String, Object> requestParamsMap = new HashMap<>();
    requestParamsMap.put("columnUri", columnUri);
    requestParamsMap.put("columnValue", columnValue);
    requestParamsMap.put("extendColumn", extendColumn);
    requestParamsMap.put("identifier", identifier);

    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aohKeyPath).action(ServiceActions.hmacVerifyPathAction)
        .params(this.buildRequestParams(requestParamsMap)).body(requestParamsMap).sslConfig(config.getSslConfig()).build();

    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<String> apiResult = new TypeToken<String>() {
      }.parse(gson, response.getBody());
      // Success always returns true after logging the server's message. Every failure throws, so
      // this method never returns false.
      if (apiResult.getCode().intValue() == 0) {
        String message = apiResult.getResult();
        logger.info(message);
        return true;
      } else {
        // Unlike the other methods, this exception carries only the server message, without the
        // code in front.
        throw new KeyOperationException(apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 获取微授权中所有口令信息
   *
   * @return
   */
  public List<SecretConfig> getSecretConfig() throws KeyOperationException {

    // FLogger joins its arguments into one message.
    logger.info("get secret config request: ip: ", config.getHost(), ", port: ", config.getPort());
    // Uses the secret path, not a key path. There is no body, and parameters are built from null
    // as in getAoeConfig.
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.secretPath).action(ServiceActions.secretConfigAction)
        .params(this.buildRequestParams(null)).sslConfig(config.getSslConfig()).build();
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      logger.info("secret config: ", response.getBody());
      ApiResponse<List<SecretConfig>> apiResult = new TypeToken<List<SecretConfig>>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        return apiResult.getResult();
      } else {
        logger.error("get secret config error: ", response.getBody());
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      // A null or non-200 response is not logged here; only the exception is thrown.
      throw new KeyOperationException("service server error");
    }

  }

  /**
   * 导出口令值
   *
   * @param publicKey        公钥
   * @param secretName       口令名称
   * @param secretVersionId  口令版本
   * @param publicKeyFormat  公钥格式
   * @param keyAlgorithm     算法标识
   */
  public String exportSecretValue(String publicKey, String secretName, String secretVersionId, String publicKeyFormat, String keyAlgorithm) throws KeyOperationException{

    // All five values go as they are into one map that is signed and sent; the public key is not
    // checked against its format here.
    Map<String, Object> requestParamsMap = new HashMap<>();
    requestParamsMap.put("publicKey", publicKey);
    requestParamsMap.put("secretName", secretName);
    requestParamsMap.put("secretVersionId", secretVersionId);
    requestParamsMap.put("publicKeyFormat", publicKeyFormat);
    requestParamsMap.put("keyAlgorithm", keyAlgorithm);
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.secretPath).action(ServiceActions.exportSecretValueAction)
        .params(this.buildRequestParams(requestParamsMap)).body(requestParamsMap).sslConfig(config.getSslConfig()).build();
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e1) {
      throw new KeyOperationException(e1.getMessage());
    }

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<String> apiResult = new TypeToken<String>() {
      }.parse(gson, response.getBody());
      if (apiResult.getCode().intValue() == 0) {
        // The returned string is whatever the server put in the result; no decoding happens here.
        return apiResult.getResult();
      } else {
        throw new KeyOperationException(apiResult.getCode() + apiResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }

  }


  /**
   * socket通信加解密
   *
   * @param aoeCryptVO
   * @return
   */
  private String cryptViaSyncWrite(AoeCryptVO aoeCryptVO) {

    // The request is handed to the shared SyncWrite instance together with the timeout from the
    // ClientConfiguration bean, and the message it returns is read directly.
    SyncWrite syncWrite = SyncWrite.getInstance();
    Message requestMessage = new Message();
    Map<String, String> attachments = new HashMap<>();
    // Attachments name the calling app and the handler bean aoeHandler. This appId comes from the
    // ClientConfiguration bean, not from the ClientConfig stored by setConfig.
    attachments.put("appId", BeanFactory.getBean(ClientConfiguration.class).getAppId());
    attachments.put("beanName", "aoeHandler");
    requestMessage.setAttachments(attachments);
    // The whole VO is serialized to JSON as the body, whereas the HTTP path sends its toMap form.
    String body = gson.toJson(aoeCryptVO);
    requestMessage.setBody(body);
    Message responseMessage = syncWrite.writeAndSync(requestMessage,
        BeanFactory.getBean(ClientConfiguration.class).getTimeout());
    Map<String, String> attach = responseMessage.getAttachments();
    // Success means the code attachment is exactly the string 0. Any other value, or a missing
    // code, throws a RuntimeException with the msg attachment and the request message text.
    if ("0".equals(attach.get("code"))) {
      return responseMessage.getBody();
    } else {
      throw new RuntimeException("请求失败，" + attach.get("msg") + ",请求参数：" + requestMessage);
    }

  }

  /**
   * http方式加解密
   *
   * @param aoeCryptVO
   * @return
   */
  private String cryptViaHttp(AoeCryptVO aoeCryptVO) {
    // The VO's map form is both signed and sent as the body under the aoe path.
    Map<String, Object> requestParamsMap = aoeCryptVO.toMap();
    HttpRequest request = new HttpRequest.HttpRequestBuilder().ssl(this.config.isSslEnabled()).address(config.getHost(), config.getPort())
        .path(ServiceActions.aoeKeyPath).action(ServiceActions.cryptByKeyPath)
        .params(this.buildRequestParams(requestParamsMap)).body(requestParamsMap).sslConfig(config.getSslConfig()).build();

    // Exceptions from execute are not wrapped here and reach the caller unchanged, unlike the
    // other HTTP methods.
    HttpResponse response = httpClient.execute(request);

    if (response != null && response.getStatusCode() == 200) { // 200:success
      ApiResponse<String> aoeCryptResult = new TypeToken<String>() {
      }.parse(gson, response.getBody());
      if (aoeCryptResult.getCode().intValue() == 0) {
        return aoeCryptResult.getResult();
      } else {
        throw new KeyOperationException(aoeCryptResult.getCode() + aoeCryptResult.getMessage());
      }
    } else {
      throw new KeyOperationException("service server error");
    }
  }

  /**
   * http请求数据的path后半部分。
   */
  public static class ServiceActions
  {
    /**
     * Each request combines one of the path constants with an action constant. The private
     * constructor keeps this class a holder of constants only.
     */
    private ServiceActions() {
    }

    // 口令模块--获取口令配置信息
    public static final String secretConfigAction = "getSecretConfig";
    // 口令模块--导出口令值
    public static final String exportSecretValueAction = "exportSecretValue";
    // 口令模块--通信路径
    public static final String secretPath = "/secret/";

    // 密钥模块--通信路径
    public static final String keyPath = "/key/v3/";
    // 密钥模块（aoe）--通信路径
    public static final String aoeKeyPath = "/key/aoe/v3/";
    // 密钥模块（aoh）--通信路径（日志库、数据库）
    public static final String aohKeyPath = "/key/aoh/v3/";

    // 密钥模块--创建密钥
    public static final String createKeyAction = "createKey";
    // 密钥模块--创建别名
    public static final String createAliasAction = "createAlias";
    // 密钥模块--启用密钥
    public static final String enableKeyAction = "enableKey";
    // 密钥模块--禁用密钥
    public static final String disableKeyAction = "disableKey";
    // 密钥模块--删除密钥
    public static final String deleteKeyAction = "deleteKey";

    // 密钥模块--加密
    public static final String encryptAction = "encrypt";
    // 密钥模块--解密
    public static final String decryptAction = "decrypt";
    // 密钥模块--导出密钥的公钥
    public static final String getPublicKeyAction = "getPublicKey";
    // 密钥模块--导出密钥
    public static final String exportKeyAction = "exportKey";
    // 密钥模块--批量导出密钥
    public static final String exportKeyListAction = "exportKey/list";
    // 密钥模块--aoe配置
    public static final String getAoeConfigAction = "getAOEConfig";
    // 密钥模块--aoh日志库配置
    public static final String getLogConfigAction = "getLogConfig";
    // 密钥模块--aoe配置 获取数据库表列名
    public static final String getAoeTableColumnsAction = "getAoeTableColumns";
    // 密钥模块--aoe配置 获取数据库表列名
    public static final String getTableColumnsAction = "getTableColumns";

    // 密钥模块--签名
    public static final String signAction = "sign";
    // 密钥模块--验签
    public static final String verifyAction = "verify";
    // 密钥模块--mac
    public static final String hmacAction = "hmac";
    // 密钥模块--网关日志库hmac
    public static final String logHmacAction = "log/hmac";
    // 密钥模块--mac验证
    public static final String hmacVerifyAction = "hmacVerify";
    // 密钥模块--mac验证路径
    public static final String hmacVerifyPathAction = "hmac/verify";
    // 密钥模块--digest方法路径
    public static final String digestAction = "digest";
    // 密钥模块--调用describe返回接口
    public static final String describeKeyAction = "describeKey";
    // 密钥模块--调用加密格式保持加密接口
    public static final String formatPreservingEncryptionAction = "formatPreservingEncryption";
    // 密钥模块--调用加密模糊加密接口
    public static final String fuzzyEncryptionAction = "fuzzyEncryption";
    // 密钥模块--调用加密模糊匹配接口
    public static final String fuzzyEncryptionQueryAction = "fuzzyEncryption/query";

    /**
     * Used by cryptViaHttp as the action under aoeKeyPath. It carries its own leading slash,
     * unlike the other actions.
     */
    public static final String cryptByKeyPath = "/cryptByKey";

    /**
     * Full path for pingService, which pairs it with an empty action.
     */
    public static final String testServicePath = "/key/v3/test/testService";
  }

  /**
   * 构建所有入口API都需要的头部信息
   */
  private Map<String, String> buildHeaders() {
    // Builds a new map on each call, so each call produces its own nonce and timestamp.
    Map<String, String> headers = new HashMap<String, String>(16);
    headers.put("Accept-Charset", "UTF-8");
    headers.put("User-Agent", "MSSP-User-Agent");
    headers.put("Accept", "application/json");
    headers.put("Content-Type", "application/json");
    // The token comes from TokenManager, which setConfig has given the config. appId reads
    // this.config, so both need setConfig to run first.
    headers.put("token", TokenManager.getToken());
    headers.put("appId", config.getAppId());
    // The nonce is a random UUID with the dashes removed, 32 hex characters. It is made separately
    // from the nonce in buildSignedParams, so the two values differ.
    String nonce = UUID.randomUUID().toString().replace("-", "");
    headers.put("nonce", nonce);
    // random is the current time in milliseconds as a decimal string; for example, 123456 ms gives
    // 123456.
    String random = Long.toString(System.currentTimeMillis());
    headers.put("random", random);

    return headers;
  }

  /**
   * @param requestParameters
   *            请求参数
   * @return 构建所有接口都需要的后台参数
   */
  public Map<String, String> buildRequestParams(Map<String, Object> requestParameters) {
    // Only the exact platform string cssp_cloud selects ParamUtil. Any other value, including
    // null, uses the HmacUtil-signed parameters.
    if ("cssp_cloud".equals(config.getPlatform())) {
      return this.buildCsspParams(requestParameters);
    } else {
      return this.buildSignedParams(requestParameters);
    }
  }

  /**
   * csspcloud平台get请求参数构建
   *
   * @param requestParameters
   * @return
   */
  public Map<String, String> buildCsspParams(Map<String, Object> requestParameters) {

    // Delegates wholly to ParamUtil; nothing from config is added here, unlike buildSignedParams.
    return ParamUtil.buildParams(requestParameters);
  }

  /**
   * 网关微授权部分的getRequestParams
   *
   * @param requestParameters
   * @return
   */
  public Map<String, String> buildSignedParams(Map<String, Object> requestParameters) {
    // The TreeMap sorts keys in natural String order, which fixes the order in which values are
    // joined. The input is copied into it, so the caller's map is not changed.
    TreeMap<String, Object> params;
    // Null and empty input both start from an empty map, so null is allowed here.
    if (requestParameters == null || requestParameters.isEmpty()) {
      params = new TreeMap<>();
    } else {
      params = new TreeMap<>(requestParameters);
    }
    String randomStr = String.valueOf(System.currentTimeMillis());
    String nonceStr = UUID.randomUUID().toString().replaceAll("-", "");
    // These three entries overwrite any same-named keys from the input, so a caller cannot supply
    // its own appId, random or nonce for signing.
    params.put("appId", config.getAppId());
    params.put("random", randomStr);
    params.put("nonce", nonceStr);

    // Joins values in key order with no separator, skipping null and blank ones. Example: appId
    // app, keyId k1, nonce n1, plaintext hi and random 123 are joined in that key order, giving
    // appk1n1hi123.
    StringBuilder preSignBuilder = new StringBuilder();
    for (Object o : params.values()) {
      // Non-string values become text through String.valueOf, so false or 5 sign as false or 5. A
      // blank value signs the same as an absent one.
      if (o != null && !StringUtil.isBlank(String.valueOf(o))) {
        preSignBuilder.append(o);
      }
    }

    // The secret key from config is the HMAC key, taken as UTF-8 bytes; a null secret key throws
    // here.
    byte[] secretBytes = config.getSecretKey().getBytes(Constant.UTF8);
    byte[] sign = HmacUtil.hmac(secretBytes, preSignBuilder.toString().getBytes(Constant.UTF8));
    // The raw HMAC bytes are Base64 encoded and returned under sign.
    String signBs64Str = Base64.toBase64String(sign);
    // The returned map holds only the signing fields, not the request values themselves.
    Map<String, String> headers = new HashMap<>(16);

    headers.put("appId", config.getAppId());
    headers.put("random", randomStr);
    headers.put("nonce", nonceStr);
    headers.put("sign", signBs64Str);
    // With monitoring on, cpu and memory from config are added after the signature is computed, so
    // they are not part of it.
    if (config.isMonitorEnabled()) {
      headers.put("cpu", config.getCpu());
      headers.put("memory", config.getMemory());
    }
    return headers;
  }


}
