/*
 * Signature variant that reads its app id and key from the application's manifest meta-data,
 * through the Context in the configuration. It signs by taking the MD5 hex of
 * "appid=<id>&appkey=<key>". The valid flag is settled once in the constructor and makes getAppid
 * and sign return null when either value is missing or empty, or when the package lookup fails.
 * getSecuretKey returns null.
 */
package com.qihoo.speech.sign;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class Dev360cnSignature extends Signature {
	
	private String appId;
	private String appKey;
	private int valid;
	
	public Dev360cnSignature(SignatureConfiger signConfiger) {
		super(signConfiger);
		
		Context context = signConfiger.getmContext();
		PackageManager packageMgr = context.getPackageManager();
		try {
			ApplicationInfo appInfo = packageMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				if (null != appInfo.metaData) {
					appId = appInfo.metaData.getString("QHOPENSDK_APPID");
					if (null == appId) {
						
						// The id may be stored as an integer; -1 marks it as absent, and any other
						// number becomes its decimal text, e.g. 12345 becomes "12345".
						int nId = appInfo.metaData.getInt("QHOPENSDK_APPID", -1);
						appId = nId == -1 ? null : String.format("%d", nId);
					}
					appKey = appInfo.metaData.getString("QHOPENSDK_APPKEY");
				}
			}
			
			if (null == appId || TextUtils.equals(appId, "") ||
					null == appKey || TextUtils.equals(appKey, "")) {
				valid = 0;
			} else {
				valid = 1;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			valid = 0;
		}
	}

	@Override
	public String getAppid() {
		// 没有配置无法获取
		if (0 == valid) {
			return null;
		}
		
		return appId;
	}

	@Override
	public String getSecuretKey() {
		return null;
	}
	
	@Override
	public String sign() {
		// 没有配置不进行签名
		if (0 == valid) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("appid=");
		sb.append(appId);
		sb.append("&");
		sb.append("appkey=");
		sb.append(appKey);
		
		return Md5.md5Hex(sb.toString());
	}
	

}
