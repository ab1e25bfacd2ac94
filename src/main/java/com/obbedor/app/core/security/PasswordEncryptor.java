package com.obbedor.app.core.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码加密
 * A one-way SHA-256 of the key followed by the text, as lowercase hex. The local login compares
 * the stored value with the entered password encrypted the same way; without a key it is the
 * plain SHA-256 of the text.
 */
public class PasswordEncryptor {
	private final String key;

	public PasswordEncryptor() {
		this("");
	}

	public PasswordEncryptor(String key) {
		this.key = key == null ? "" : key;
	}

	public String encrypt(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(key.getBytes("UTF-8"));
		byte[] digest = sha.digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		}
		return hex.toString();
	}
}
