/*
 * Builds the platform string sent in the upload Property JSON.
 */
package com.qihoo.speechrecognition;

import android.os.Build;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

/**
 * Device Information
 */
final class DeviceInfo {
	@SuppressWarnings("unused")
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

	/**
	 * Returns "Android&model&release&sdk". Model and release are URL-encoded, so a space becomes
	 * '+' and an '&' inside them cannot act as a separator.
	 */
	public static String getDeviceInfo() {
		StringBuilder builder = new StringBuilder();

		builder.append("Android");
		builder.append('&');
		builder.append(URLEncoder.encode(Build.MODEL));
		builder.append('&');
		builder.append(URLEncoder.encode(Build.VERSION.RELEASE));
		builder.append('&');
		builder.append(Build.VERSION.SDK_INT);

		return builder.toString();
	}

}
