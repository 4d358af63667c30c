/*
 * Signature variant that signs requests with HMAC-SHA1, using the app id, secret key, HTTP method
 * and content type taken from the configuration. sign first lets the base class pick a fresh
 * timestamp and random nonce (mMd5). It then builds a string of the method, nonce, content type
 * and time, each followed by a newline. The URL's path and query are appended after that, with the
 * parameters reordered by normalizeUrl. The raw HMAC is Base64-encoded and returned, and
 * getUrlAuth in the base class puts it into the query.
 */
package com.qihoo.speech.sign;

import android.text.TextUtils;

import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Inter360cnSignature extends Signature {

	private String appId;
	private String secretKey;
	private String httpMethod;
	private String contentType;
	
	public Inter360cnSignature(SignatureConfiger signConfiger) {
		super(signConfiger); 
		this.appId = signConfiger.getmAppid();
		this.secretKey = signConfiger.getmSecuretKey();
		this.httpMethod = signConfiger.getmHttpMethod();
		this.contentType = signConfiger.getmHttpContentType();
	}

	@Override
	public String getAppid() {
		return appId;
	}
	
	@Override
	public String getSecuretKey() {
		return secretKey;
	}

	@Override
	public String sign() {
		// This must run before content is built, because it refreshes the mTime and mMd5 values
		// read below.
		super.sign();
		// Assemble the strings that needs signing
		String content = 
				mMd5 + "\n" +
				contentType + "\n" +
				mTime + "\n";
		
		// Extract the path from url; it stays empty where none is found
		String urlPath = "";
		if (this.mUrl.contains("http")) {
			int offset = this.mUrl.indexOf(":") + 3;
			if (3 < offset && offset < mUrl.length() - 1) {
				int pathOffset =
						offset + mUrl.substring(offset).indexOf("/");
				if (0 < pathOffset) {
					urlPath = this.mUrl.substring(pathOffset);
				} 
			}
		} else {
			// Without a scheme, the path starts at the first slash; a string with no slash leaves
			// the path empty.
			int pathOffset = this.mUrl.indexOf("/");
			if (0 <= pathOffset) {
				urlPath = this.mUrl.substring(pathOffset);
			}
		}
		urlPath = normalizeUrl(urlPath);
		return buildSignature(secretKey, httpMethod, content, urlPath);
	}
	
	private static String hmacSha1(final String content, final String key) throws java.security.SignatureException {
		String result = null;
				
		try {
			final byte[] keyBytes = key.getBytes();
            // getBytes() uses the platform default charset here and for the content below.
            final SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] bytesRawData = mac.doFinal(content.getBytes());
            result = Base64.encode(bytesRawData, false);
		} catch (Exception e) {
			// Any failure, such as an unknown algorithm or a bad key, is rewrapped so callers
			// handle one checked exception type.
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
		return result;
	}
	
	private String buildSignature(
			final String secretKey,
			final String method,
			final String content, 
			final String path) {
		String sigResult = null;
        String toSig = new StringBuilder(String.valueOf(method)).append("\n")
                .append(content).append(path).toString();
        try {
			sigResult = hmacSha1(toSig, secretKey);
		} catch (SignatureException e) { 
			// On failure the stack trace is printed and null is returned, which in turn makes
			// getUrlAuth return null.
			e.printStackTrace();
		}
        return sigResult;
	}
	
	// Sort the URL parameters in reverse order
	private static String normalizeUrl(String url) {
		// Whole "k=v" strings from fullUrl[1] are compared, so "/p?a=1&b=2" becomes "/p?b=2&a=1";
		// a URL with no query or an empty one comes back as just the path.
		String[] fullUrl = url.split("\\?");
		String fullPath = fullUrl[0];
		String result = fullPath;
		if (1 < fullUrl.length && !TextUtils.isEmpty(fullUrl[1])) {
			boolean first = true;
			String parameters = fullUrl[1];
			String[] params = parameters.split("&");
			Arrays.sort(params, Collections.reverseOrder());
			
			for (String p : params) {
				if (first) {
					first = false;
					result = new StringBuilder(result).append("?").
						append(p).toString();
				} else {
					result = new StringBuilder(result).append("&").
					append(p).toString();
				}
			}
		}
		return result;
	}
}
