/*
 * Mutable holder for signer settings. applicator picks the signer type in SignatureFactory; the
 * Inter signer reads the app id, secret key, HTTP method and content type; the Dev signer reads
 * the Context; and the base class reads the URL. Nothing is validated, so any field that is never
 * set stays null.
 */
package com.qihoo.speech.sign;

import android.content.Context;

public class SignatureConfiger {
	
	private int applicator;
	private String appid;
	private String secretKey;
	private String httpMethod;
	private String contentType;
	private String url;
	private Context context;
	
	public SignatureConfiger() {
		// 0 makes SignatureFactory build an Inter360cnSignature unless it is changed.
		applicator = 0;
	}

	public int getmApplicator() {
		return applicator;
	}

	public void setmApplicator(int applicator) {
		this.applicator = applicator;
	}

	public String getmAppid() {
		return appid;
	}

	public void setmAppid(String appid) {
		this.appid = appid;
	}

	public String getmSecuretKey() {
		return secretKey;
	}

	public void setmSecuretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getmHttpMethod() {
		return httpMethod;
	}

	public void setmHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getmHttpContentType() {
		return contentType;
	}

	public void setmHttpContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getmUrl() {
		return url;
	}

	public void setmUrl(String url) {
		this.url = url;
	}

	public Context getmContext() {
		return context;
	}

	public void setmContext(Context context) {
		this.context = context;
	}
	
	

}
