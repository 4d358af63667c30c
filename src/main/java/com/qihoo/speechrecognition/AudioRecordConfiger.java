/*
 * Holds the fixed microphone capture settings as a serializable value, with only the
 * main-thread-record flag settable; the getters return 16-bit mono samples at 16000 Hz, which is
 * 32000 bytes per second.
 */
package com.qihoo.speechrecognition;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.Serializable;

/**
 * How the microphone is opened: the microphone source, 16000 Hz, mono, 16-bit PCM.
 */
public class AudioRecordConfiger implements Serializable {

	private static final long serialVersionUID = 1L;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int sampleRate = 16000;
	private int channels = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Two bytes per sample, so 0.1 s of audio is 3200 bytes.
	 */
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private boolean mainThreadRecord = false;

	public int getmAudioSource() {
		return audioSource;
	}
	public int getmSampleRate() {
		return sampleRate;
	}
	public int getmChannels() {
		return channels;
	}
	public int getmAudioEncoding() {
		return audioEncoding;
	}
	public void setmMainThreadRecord(boolean mMainThreadRecord) {
		this.mainThreadRecord = mMainThreadRecord;
	}
}
