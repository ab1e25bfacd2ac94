package com.obbedor.app.core.codec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要编码
 * Turns a text (a URL, a user + account key) into a fixed-length lowercase hex MD5 string that is
 * safe as a file name or a preferences key.
 */
public class Codec {

	public static String encode(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		}
		return hex.toString();
	}

	public static String encrypt(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return encode(text);
	}
}
