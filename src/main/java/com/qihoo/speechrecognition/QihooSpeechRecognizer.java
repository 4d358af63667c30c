package com.qihoo.speechrecognition;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

public class QihooSpeechRecognizer {
	
	public static final String RESULTS_RECOGNITION = "results_recognition";
	
	public static final String RESULTS_REQUESTID = "results_requestid";
	
	private SpeechRecognizer recognizer;
	
	/**
	 * One configer is shared by every instance, and its current state is what each startListening
	 * sends.
	 */
	private static Configer configer = new Configer();
	
	private QihooSpeechRecognizer(Context context) {
		// The recognizer is bound to QihooRecognitionService in the application's own package, not
		// to the system default.
		recognizer = SpeechRecognizer.createSpeechRecognizer(context, new ComponentName(context.getApplicationContext(), QihooRecognitionService.class));
	}
	
	/**
	 * Create a QihooSpeechRecognizer instance, and set appid and security key.
	 * if appid or security key is change, you must call this again. 
	 * @param context application context.
	 * @param appid appid.
	 * @param securityKey security key corresponding with appid.
	 * @return the new recognizer.
	 */
	public static QihooSpeechRecognizer createSpeechRecognizer(Context context, String appid, String securityKey) {
		// Reloads config.xml on each call, resetting any values an earlier setConfig merged. The
		// load result is ignored.
		configer.load();
		configer.setmAppid(appid);
		configer.setmSecuretKey(securityKey);
		return new QihooSpeechRecognizer(context);
	}
	
	public void setRecognitionListener(RecognitionListener listener) {
		LogUtil.debug("QihooSpeechRecognizer", "setRecognitionListener get called" + " with listener=" + listener);
		recognizer.setRecognitionListener(listener);
	}
	
	/**
	 * Merge QihooSpeechConfig into the current configer.
	 * @param qihooSpeechConfiger may be null, then nothing is changed; values
	 * not set keep the configer values loaded from config.xml.
	 */
	public void setConfig(QihooSpeechConfig qihooSpeechConfiger) {
		if(null == qihooSpeechConfiger) {
			return;
		}
		configer.merge(qihooSpeechConfiger);
	}
	
	/**
	 * Starts listening for speech, passing the current configer to the recognition service.
	 */
	public void startListening() {
		LogUtil.debug("QihooSpeechRecognizer", "startListening get called");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The service receives the whole configer, appid and key included, under the key
		// "CONFIGER".
		bundle.putSerializable("CONFIGER", configer);
		intent.putExtras(bundle);
		recognizer.startListening(intent);
	}
	
	/**
	 * Stops listening for speech.
     * @see android.speech.SpeechRecognizer#stopListening()
	 */
	public void stopListening() {
		LogUtil.debug("QihooSpeechRecognizer", "stopListening get called");
		recognizer.stopListening();
	}
	
	public void cancel() {
		LogUtil.debug("QihooSpeechRecognizer", "cancel get called");
		recognizer.cancel();
	}
	
	public void destroy() {
		LogUtil.debug("QihooSpeechRecognizer", "destroy get called");
		recognizer.destroy();
	}
	
	public String getSDKVersion() {
		// Null until a load has read a version element.
		return configer.getmVersion();
	}
}
