/*
 * Runs cryptographic client operations as console-reported checks. Most methods print a banner and
 * their inputs, call the matching method on the shared client, and test the result against an
 * expectation: non-blank, equal to a given plaintext, or equal to a given boolean. They print the
 * SUCCESS label to standard output or the FAILED label to standard error, then return the client's
 * result unchanged, so a key id from createKey can feed encrypt and a ciphertext can feed decrypt.
 * The batch, fileHashQuick, MAC-verify and four-argument createKey methods only delegate or print,
 * with no pass or fail verdict.
 */
package cn.com.brivotia.neteds.sdk.test;

import cn.com.brivotia.isfj.util.encoders.Base64;
import cn.com.brivotia.neteds.sdk.core.exception.SdkCheckedException;
import cn.com.brivotia.neteds.sdk.core.client.Client;
import cn.com.brivotia.neteds.sdk.flogger.utils.StringUtil;

import java.util.Map;

public class CryptoOperationTester {
	/**
	 * Set only by the constructor and used by every operation; nothing checks it for null, so a
	 * null client fails with NullPointerException on the first call.
	 */
	protected Client client;
	private static final String SUCCESS = "测试通过";
	private static final String FAILED = "测试不通过";

	public CryptoOperationTester(Client client) {
		this.client = client;
	}

	/**
	 * 创建密钥
	 */
	public String createKey(String algorithm, String keySize) throws SdkCheckedException {
		System.out.println("===========> 创建的密钥 <===========");
		System.out.printf("参数： algorithm=%s length=%s\n", algorithm, keySize);
		// A thrown SdkCheckedException propagates before any result line is printed.
		String actual = client.createKey(algorithm, keySize);
		System.out.printf("期望：[密钥ID不为空], 实际密钥ID：%s\n", actual);
		// Passes when the key id is not blank; the id is returned even when the check fails.
		if (StringUtil.isBlank(actual)) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return actual;
	}

	/**
	 * 加密
	 */
	public String encrypt(String algorithm, byte[] iv, String keyId, String mode, String padding, String plainText) {
		// A null mode shows as an empty string in the banner, but the mode line below prints it as
		// "null", as %s does for any null argument.
		System.out.printf("===========> %s %s 加密 <===========%n", algorithm, mode == null ? "" : mode);
		System.out.printf("keyId: %s%n", keyId);

		System.out.printf("原文： %s%n", plainText);

		System.out.printf("algorithm： %s%n", algorithm);
		System.out.printf("mode： %s%n", mode);
		// The IV is shown Base64-encoded; a null IV prints "null" rather than throwing.
		System.out.printf("iv： %s%n", iv == null ? null : Base64.toBase64String(iv));
		System.out.printf("padding： %s%n", padding);
		// The client takes keyId and plainText first, then algorithm, mode, iv and padding, an
		// order different from this method's parameters, so keep the mapping intact when editing.
		String encryptedText = client.encrypt(keyId, plainText, algorithm, mode, iv, padding);
		System.out.printf("原文： %s%n", plainText);
		System.out.printf("期望：[密文不为空], 实际密文: %s\n", encryptedText);
		if (StringUtil.isBlank(encryptedText)) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return encryptedText;
	}

	/**
	 * 批量加密
	 */
	public Map<String, String> encryptByBatch(String algorithm, byte[] iv, String keyId, String mode, String padding,
			Map<String, String> plainText) {
		// Pure delegation with no output or check; the arguments are reordered the same way as in
		// encrypt.
		return client.encryptByBatch(keyId, plainText, algorithm, mode, iv, padding);
	}

	/**
	 * 批量解密
	 */
	public Map<String, String> decryptByBatch(String algorithm, byte[] iv, String keyId, String mode, String padding,
			Map<String, String> cipherText) {
		return client.decryptByBatch(keyId, cipherText, algorithm, mode, iv, padding);
	}

	/**
	 * 解密
	 */
	public String decrypt(String algorithm, byte[] iv, String keyId, String plainText, String cipherText, String mode,
			String padding) {
		System.out.printf("===========> %s %s 解密 <===========%n", algorithm, mode == null ? "" : mode);
		System.out.printf("keyId： %s%n", keyId);
		System.out.printf("密文: %s%n", cipherText);

		System.out.printf("algorithm： %s%n", algorithm);
		System.out.printf("mode： %s%n", mode);
		System.out.printf("iv： %s%n", iv == null ? null : Base64.toBase64String(iv));
		System.out.printf("padding： %s%n", padding);
		// Same client argument order as encrypt, with the ciphertext in place of the plaintext.
		String decrypted_text_actual = client.decrypt(keyId, cipherText, algorithm, mode, iv, padding);
		System.out.printf("期望：%s, 解密结果: %s\n\n", plainText, decrypted_text_actual);
		// The expected plaintext must be non-null or this throws NullPointerException; a null
		// decryption result counts as a failure.
		if (plainText.equals(decrypted_text_actual)) {
			System.out.printf("结果: %s\n\n", SUCCESS);
		} else {
			System.err.printf("结果: %s\n\n", FAILED);
		}
		return decrypted_text_actual;
	}

	/**
	 * 设置密钥状态
	 */
	public boolean setKeyState(String keyId, String state, boolean expected) throws SdkCheckedException {
		System.out.println("===========> 设置密钥状态 <===========");
		System.out.printf("参数： keyId=%s state=%s\n", keyId, state);
		// Passes when the result matches expected either way, so expected=false with a false
		// result reports success for a negative case.
		boolean result = client.setState(keyId, state);
		System.out.printf("期望：%s, 修改密钥状态结果: %s \n", expected, result);
		if (result == expected) {
			System.out.printf("结果: %s\n\n", SUCCESS);
		} else {
			System.err.printf("结果: %s\n\n", FAILED);
		}
		return result;
	}

	/**
	 * 计算摘要
	 */
	public String hash(String plainText, String hashAlg) {
		System.out.println("===========> 杂凑 <===========");
		System.out.printf("算法： %s%n", hashAlg);
		System.out.printf("原文： %s%n", plainText);
		String hash_text_actual = client.hash(plainText, hashAlg);
		System.out.printf("期望：[杂凑值不为空] 杂凑结果: %s\n", hash_text_actual);
		if (StringUtil.isBlank(hash_text_actual)) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return hash_text_actual;
	}

	public String fileHash(String filePath, String algorithm) {
		System.out.println("===========> 杂凑 <===========");
		System.out.printf("算法： %s%n", algorithm);
		System.out.printf("文件路径： %s%n", filePath);
		// Same check as hash, but the client reads the input from a file path.
		String hash_text_actual = client.fileHash(filePath, algorithm);
		System.out.printf("期望：[杂凑值不为空] 杂凑结果: %s\n", hash_text_actual);
		if (StringUtil.isBlank(hash_text_actual)) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return hash_text_actual;
	}

	/**
	 * 计算文件摘要，不输出
	 */
	public String fileHashQuick(String path, String alg) {
		// Quiet variant: no banner, no verdict, just the client's digest.
		return client.fileHash(path, alg);
	}

	public boolean verify(String alg, String keyId, String text, String signature_hex, boolean expected) {
		System.out.println("===========> 验签 <===========");
		System.out.printf("算法： %s%n", alg);
		System.out.printf("KeyId： %s%n", keyId);
		System.out.printf("原文： %s%n", text);
		System.out.printf("签名值： %s%n", signature_hex);
		// The client takes keyId, text, signature and algorithm in that order.
		boolean verify = client.verify(keyId, text, signature_hex, alg);
		System.out.printf("期望：%s, 结果: %s\n", expected, verify);
		// As in setKeyState, expected=false turns a false verification into a pass.
		if (verify == expected) {
			System.out.printf("结果: %s\n\n", SUCCESS);
		} else {
			System.err.printf("结果: %s\n\n", FAILED);
		}
		return verify;
	}

	/**
	 * 签名
	 */
	public String sign(String signAlg, String keyId, String plainText) {
		System.out.println("===========> 签名 <===========");
		System.out.printf("算法： %s%n", signAlg);
		System.out.printf("KeyId： %s%n", keyId);
		System.out.printf("原文： %s%n", plainText);
		String sign = client.sign(keyId, plainText, signAlg);
		System.out.printf("签名值: %s%n", sign);
		if (StringUtil.isBlank(sign)) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return sign;
	}

	/**
	 * MAC
	 */
	public String mac(String alg, String keyId, String plainText) {
		// Prints the same banner and value label as sign, so only the surrounding calls tell MAC
		// output apart.
		System.out.println("===========> 签名 <===========");
		System.out.printf("算法： %s%n", alg);
		System.out.printf("KeyId： %s%n", keyId);
		System.out.printf("原文： %s%n", plainText);
		String mac = client.mac(keyId, plainText,alg);
		System.out.printf("签名值: %s%n", mac);
		if (StringUtil.isBlank(mac)) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return mac;
	}

	/**
	 * MAC 验证
	 */
	public Boolean macVerify(String alg, String keyId, String plainText,String mac) {
		System.out.println("===========> 验签 <===========");
		System.out.printf("算法： %s%n", alg);
		System.out.printf("KeyId： %s%n", keyId);
		System.out.printf("原文： %s%n", plainText);
		System.out.printf("mac： %s%n", mac);
		// Returns the boxed result with no pass or fail line, leaving the judgement to the caller.
		Boolean verified = client.macVerify(keyId, plainText,alg,mac);
		System.out.printf("签名值: %s%n", verified);
		return verified;
	}

	/**
	 * 批量 MAC
	 */
	public Map macByBatch(String signAlg, String keyId, Map<String,String> plainText) {
		System.out.println("===========> 签名 <===========");
		System.out.printf("算法： %s%n", signAlg);
		System.out.printf("KeyId： %s%n", keyId);
		System.out.printf("原文： %s%n", plainText);
		// The client takes algorithm first here, unlike encryptByBatch, where keyId comes first.
		Map map = client.macByBatch(signAlg, keyId, plainText);
		System.out.printf("签名值: %s%n", map);
		return map;
	}

	/**
	 * 批量 MAC 验证
	 */
	public Map macVerifyByBatch(String signAlg, String keyId, Map<String,String> plainText,Map<String,String> macText) {
		// Prints only the raw result map, with no banner or verdict.
		Map result = client.macVerifyByBatch(signAlg, keyId, plainText, macText);
		System.out.printf("签名值: %s%n", result);
		return result;
	}

	/**
	 * HMAC
	 */
	public String hmac(String alg, String plainText, String keyId) {
		System.out.println("===========> 切面hmac <===========");
		System.out.printf("切面hmac算法： %s%n", alg);
		System.out.printf("原文： %s%n", plainText);
		System.out.printf("KeyId： %s%n", keyId);
		// Passes null as the fourth argument to the client.
		String hmac = client.hmac(alg, plainText, keyId, null);
		System.out.printf("切面hmac（带keyId）: %s%n", hmac);
		if (StringUtil.isBlank(hmac)) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return hmac;
	}

	/**
	 * HMAC Verify
	 */
	public Boolean hmacVerify(String alg, String keyId, String text, String hmacHex) throws Exception {
		System.out.println("===========> 切面hmacVerify <===========");
		System.out.printf("算法： %s%n", alg);
		System.out.printf("KeyId： %s%n", keyId);
		System.out.printf("原文： %s%n", text);
		System.out.printf("切面hmac值（带keyId）： %s%n", hmacHex);
		// The client gives a primitive boolean, so the result is never null.
		boolean verified = client.hmacVerify(alg, keyId, text, hmacHex, null);
		System.out.printf("切面hmac验证结果: %s%n", verified);
		// There is no expected parameter, so a negative case where verification returns false
		// always reports FAILED.
		if (!verified) {
			System.err.printf("结果: %s\n\n", FAILED);
		} else {
			System.out.printf("结果: %s\n\n", SUCCESS);
		}
		return verified;
	}

	public String createKey(String algorithm, String length, String automaticRotation, String rotationInterval)
			throws SdkCheckedException {
		// Overload that adds rotation settings; the id is printed without any blank check.
		String actual = client.createKey(algorithm, length, automaticRotation, rotationInterval);
		System.out.println("keyid:" + actual);
		return actual;
	}

}
