/*
 * Encodes and hashes strings for the payment requests: static helpers do UTF-8 Base64 and
 * lowercase-hex MD5, and HashEncrypt combines them with the PayKey given to the constructor to
 * sign a payload.
 */
package com.quadanor.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @Description:Base64、MD5，以及支付API所需的Hash
 */
public class GMEncrypt {
	private String PayKey;

	public GMEncrypt(String PayKey) {
		this.PayKey = PayKey;
	}

	/**
	 * @功能描述:内容 + "&" + 配置串 + "&Sign=" + MD5(内容 + "&" + 配置串 + PayKey)大写，整体Base64
	 */
	public String HashEncrypt(String Content, String ConfigString) {
		// Example with Content "A=1", ConfigString "B=2" and PayKey "k": the hashed text is
		// "A=1&B=2k", and the result is the Base64 of "A=1&B=2&Sign=" plus that MD5 in 32
		// uppercase hex digits. The key is hashed but never placed in the output.
		String Text = Content + "&" + ConfigString;
		return Base64EnCoding(Text + "&Sign=" + MD5(Text + PayKey).toUpperCase());
	}

	public static String Base64EnCoding(String Text) {
		// NO_WRAP gives one line with no newline, fit for a request parameter; Base64Decoding uses
		// DEFAULT, which also accepts wrapped input.
		return Base64.encodeToString(Text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String Base64Decoding(String Text) {
		return new String(Base64.decode(Text, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	public static String MD5(String Text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each digest byte becomes two lowercase hex digits, even when the byte is
				// negative, so the result is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected and is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
