/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters,
 * or null for null or empty input or when the digest fails.
 */
package com.qihoo.speech.sign;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5 { 

	public static String md5Hex(String sign) {
		if (null == sign || TextUtils.equals(sign, "")) {
			return null;
		}
		
		byte[] md5Bytes = null; 
		try {
			md5Bytes = MessageDigest.getInstance("MD5").digest(
					sign.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return null;

		} catch (UnsupportedEncodingException e) {
			return null;
		}

		StringBuilder hexValue = new StringBuilder(md5Bytes.length << 1);
		for (byte b : md5Bytes) {
			int val = b & 0xff;
			// toHexString drops leading zeros, so the byte 0x0a has to be padded to "0a".
			if (val < 0x10) {
				hexValue.append('0');
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
}
