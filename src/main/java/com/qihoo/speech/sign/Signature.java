/*
 * Base class for request signers: it holds the target URL plus a per-call timestamp and nonce, and
 * subclasses supply the app id and the signature text. getUrlAuth calls getAppid and then sign,
 * and only when both are non-null does it append time, md5 and auth parameters to the URL.
 */
package com.qihoo.speech.sign;

import java.util.UUID;

public abstract class Signature {
	
	protected String mTime;
	protected String mMd5;
	protected String mUrl;
	
	public Signature(SignatureConfiger signConfiger) {
		mTime = "";
		mMd5 = "";
		mUrl = signConfiger.getmUrl();
	}
	
	public abstract String getAppid();
	
	public abstract String getSecuretKey();
	
	public String sign() {
		// The time is in whole seconds since the epoch. This base version only refreshes the two
		// values and returns null, so a subclass that needs them calls it first.
		mTime = String.valueOf(System.currentTimeMillis() / 1000);
		mMd5 = UUID.randomUUID().toString();
		
		return null;
	}
	
	public String getUrlAuth() {
		
		String appid = getAppid();
		String sign = sign();
		String result = null;
		if (null != appid && null != sign) {
			String auth = new StringBuilder("360STOR_").append(appid).append(":").append(sign).toString();
			StringBuilder sb = new StringBuilder();
			// Use '&' when the URL already has a query; otherwise start one with '?'.
			if (mUrl.contains("?")) {
				sb.append(mUrl);
				sb.append("&");
				sb.append("time=");
				sb.append(mTime);
				sb.append("&");
				
				sb.append("md5=");
				sb.append(mMd5);
				sb.append("&");
				
				sb.append("auth=");
				sb.append(auth);
			} else {
				sb.append(mUrl);
				sb.append("?");
				sb.append("time=");
				sb.append(mTime);
				sb.append("&");
				
				sb.append("md5=");
				sb.append(mMd5);
				sb.append("&");
				
				sb.append("auth=");
				sb.append(auth);
			}
			result = sb.toString();
		}
		
	
		return result;
		
	}
}
