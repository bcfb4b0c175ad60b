// Stands in for the vendor's com.vns.util.Encrypt (not published): AES of the UTF-8 text under the MD5 of the key, upper-case hex.
package com.vns.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
	/**
	 * Same text and key give the same result, so a server holding the key checks a value by
	 * encrypting the expected text again.
	 */
	public static String EncryptString(String text, String key) throws Exception {
		byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
		byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : out) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
