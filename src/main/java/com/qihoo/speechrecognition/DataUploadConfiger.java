package com.qihoo.speechrecognition;

import java.io.Serializable;

/**
 * How audio is uploaded: the upload pool's thread count, connect and read timeouts in seconds, the
 * number of attempts per frame and the bytes per HTTP frame. The defaults apply where config.xml
 * leaves a value out.
 */
public class DataUploadConfiger implements Serializable {

	private static final long serialVersionUID = 1L;
	private int uploadThreadNum = 1;
	private int connectTimeout = 5;
	private int readTimeout = 5;
	private int retryMaxNum = 3;
	private int dataLen = 3200;

	public int getmUploadThreadNum() {
		return uploadThreadNum;
	}
	public void setmUploadThreadNum(int mUploadThreadNum) {
		this.uploadThreadNum = mUploadThreadNum;
	}
	public int getmConnectTimeout() {
		return connectTimeout;
	}
	public void setmConnectTimeout(int mConnectTimeout) {
		this.connectTimeout = mConnectTimeout;
	}
	public int getmReadTimeout() {
		return readTimeout;
	}
	public void setmReadTimeout(int mReadTimeout) {
		this.readTimeout = mReadTimeout;
	}
	public int getmRetryMaxNum() {
		return retryMaxNum;
	}
	public void setmRetryMaxNum(int mRetryMaxNum) {
		this.retryMaxNum = mRetryMaxNum;
	}
	public int getmDataLen() {
		return dataLen;
	}
	public void setmDataLen(int mDataLen) {
		this.dataLen = mDataLen;
	}
}
