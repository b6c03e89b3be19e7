package com.share.date;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) under the MD5 hash of the key; the cipher text is Base64.
 */
public class TokenCipher {
	public static String decrypt(String key, String cipherText) throws Exception {
		// MD5 yields 16 bytes, so the key is always AES-128, whatever the key text's length.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("utf-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		// The plain text is read as UTF-8.
		return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "utf-8");
	}
}
