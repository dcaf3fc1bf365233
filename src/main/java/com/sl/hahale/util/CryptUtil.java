/*
 * Encrypts text with AES under one fixed key and carries the result as Base64 text, and reverses
 * that for replies. A single lazily created instance holds the key spec, while each call makes its
 * own Cipher, so concurrent calls share no cipher state.
 */
package com.sl.hahale.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求与响应的AES加解密：UTF-8文本加密后以Base64文本传输。
 * 不引用android.*，服务端也使用同一个类。
 */
public final class CryptUtil {

	private static final String Transformation = "AES/ECB/PKCS5Padding";

	private static final byte[] Key = "HaHaLe-Crypt-Key".getBytes(StandardCharsets.UTF_8);

	private static CryptUtil instance;

	private final SecretKeySpec keySpec = new SecretKeySpec(Key, "AES");

	private CryptUtil() {
	}

	/**
	 * Synchronized so that two threads can't both see null and create two instances.
	 */
	public static synchronized CryptUtil getInstance() {
		if (instance == null) {
			instance = new CryptUtil();
		}
		return instance;
	}

	/** 加密文本 */
	public String encryptAES(String text) {
		try {
			Cipher cipher = Cipher.getInstance(Transformation);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			return Base64.getEncoder().encodeToString(
					cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Any failure surfaces unchecked; a null text also ends up here.
			throw new IllegalStateException(e);
		}
	}

	/** 解密文本，不能解密时返回null */
	public String decryptAES(String text) {
		try {
			Cipher cipher = Cipher.getInstance(Transformation);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64, a wrong ciphertext length or bad padding all give null rather than an
			// exception.
			return null;
		}
	}

	/** 解密用户输入的文本（评论、消息），不能解密时原样返回 */
	public String decryptAES_Utf(String text) {
		String plain = decryptAES(text);
		// Text that isn't valid ciphertext, such as plain text, comes back unchanged.
		return plain == null ? text : plain;
	}
}
