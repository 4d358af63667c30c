/*
 * Records the options an app chooses to override, each as a value and a flag. The flags start
 * false, and the setters raise them and never lower them, so a 0 or false that was never set stays
 * distinct from one that was chosen.
 */
package com.qihoo.speechrecognition;

/**
 * What an app wants to change in the loaded configuration. Each setter stores its value and raises
 * its "set" flag, and Configer.merge applies only the options whose flag is raised. Timeouts are in
 * seconds.
 */
public class QihooSpeechConfig {

	private boolean mainThreadRecord = false;
	private boolean bSetMainThreadRecord = false;
	private boolean autoEnd = false;
	private boolean bSetAutoEnd = false;
	/**
	 * While its flag is false, 0 here only means unset; after setmConnTimeout(0) the flag is
	 * raised and 0 counts as a chosen value.
	 */
	private int connTimeout = 0;
	private boolean bSetConnTimeout = false;
	private int readTimeout = 0;
	private boolean bSetReadTimeout = false;
	/**
	 * The non-Wi-Fi pair is kept apart from the general one: in ConfigTest, setting 20 here gives
	 * a 20-second connect timeout at net state 1, while net state 2 keeps the general 7.
	 */
	private int nonWifiConnTimeout = 0;
	private boolean bSetNonWifiConnTimeout = false;
	private int nonWifiReadTimeout = 0;
	private boolean bSetNonWifiReadTimeout = false;

	public boolean ismMainThreadRecord() {
		return mainThreadRecord;
	}
	public void setmMainThreadRecord(boolean mMainThreadRecord) {
		this.mainThreadRecord = mMainThreadRecord;
		// The flag is raised even when the value equals the default, and nothing lowers it, so one
		// object keeps every override it was ever given.
		this.bSetMainThreadRecord = true;
	}
	public boolean ismBSetMainThreadRecord() {
		return bSetMainThreadRecord;
	}
	public boolean ismBAutoEnd() {
		return autoEnd;
	}
	public void setmBAutoEnd(boolean mBAutoEnd) {
		this.autoEnd = mBAutoEnd;
		this.bSetAutoEnd = true;
	}
	public boolean ismBSetAutoEnd() {
		return bSetAutoEnd;
	}
	public int getmConnTimeout() {
		return connTimeout;
	}
	public void setmConnTimeout(int mConnTimeout) {
		this.connTimeout = mConnTimeout;
		this.bSetConnTimeout = true;
	}
	public boolean ismBSetConnTimeout() {
		return bSetConnTimeout;
	}
	public int getmReadTimeout() {
		return readTimeout;
	}
	public void setmReadTimeout(int mReadTimeout) {
		this.readTimeout = mReadTimeout;
		this.bSetReadTimeout = true;
	}
	public boolean ismBSetReadTimeout() {
		return bSetReadTimeout;
	}
	public int getmNonWifiConnTimeout() {
		return nonWifiConnTimeout;
	}
	public void setmNonWifiConnTimeout(int mNonWifiConnTimeout) {
		this.nonWifiConnTimeout = mNonWifiConnTimeout;
		this.bSetNonWifiConnTimeout = true;
	}
	public boolean ismBSetNonWifiConnTimeout() {
		return bSetNonWifiConnTimeout;
	}
	public int getmNonWifiReadTimeout() {
		return nonWifiReadTimeout;
	}
	public void setmNonWifiReadTimeout(int mNonWifiReadTimeout) {
		this.nonWifiReadTimeout = mNonWifiReadTimeout;
		this.bSetNonWifiReadTimeout = true;
	}
	public boolean ismBSetNonWifiReadTimeout() {
		return bSetNonWifiReadTimeout;
	}
}
