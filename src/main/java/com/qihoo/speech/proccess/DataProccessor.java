/*
 * Wraps a native library, loaded when the class is first initialised, behind a small Java API that
 * feeds byte buffers through a configurable chain of stages. A DataProccessorConfiger carries an
 * on/off flag for each stage, plus nested settings for the Vader and Speex stages, and the
 * constructor hands it straight to the native init. Every public method forwards to a static
 * native method, so all instances share whatever state the native side holds. Results come back as
 * the int codes and state constants declared here.
 */
package com.qihoo.speech.proccess;

public class DataProccessor {
	
	static {
        System.loadLibrary("qihoospeech");
    }
	
	public static class DataProccessorConfiger{
		
		/**
		 * Only the Vader and Speex flags and settings are set here; bReSampler and bRmZeroer keep
		 * the Java default of false.
		 */
		public DataProccessorConfiger(){
			bVader = false;
			vaderConfiger = new VaderConfiger();
			bSpeexEncoder = false;
			speexConfiger = new SpeexConfiger();
		}
		
		public static class VaderConfiger{
			public int sampleRate;
			public float speechMinLenS;
			public float leaderS;
			public float trailerS;
			public float silMaxLenS;
			public float speechEndSilLenS;
			public boolean bAutoEnd;
		}
		
		public static class SpeexConfiger{
			public int mode;
			public int quality;
		}
		
		public boolean bReSampler;
		public boolean bRmZeroer;
		public boolean bVader;
		public VaderConfiger vaderConfiger;
		public boolean bSpeexEncoder;
		public SpeexConfiger speexConfiger;
		
	};
	
	public static final int STATE_UNINIT = 0;
	public static final int STATE_IDLE = 1;
	public static final int STATE_BUSY = 2;
	public static final int STATE_INVALID = 3;
	
	public static final int SUCCESS = 0;
	public static final int INITERROR = -1;
	public static final int ENDOFSPEECH = -2;
	public static final int NOSPEECH = -3;
	public static final int OUTOFSPEECH = -4;
	
	public static final int OTHERERROR = -100;
	public static final int MEMORYERROR = -101;
	
	@SuppressWarnings("unused")
	private DataProccessor(){
	}
	
	public DataProccessor(DataProccessorConfiger conf){
		init(conf);
	}
	
	public int GetState(){
		return getState();
	}
	
	public byte[] Proccess(byte[] inData, int inlen, int seq){
        return process(inData, inlen, seq);
    }
	
	public int GetProccessState(){
		return getProccessState();
	}
	
	public int Reset(){
		return reset();
	}
	
	public void Free(){
		free();
	}
	
	private static native int init(DataProccessorConfiger conf);
	
	private static native int getState();
	
	private static native int reset();
	
	private static native byte[] process(byte[] data, int len,
			int seq);
	
	private static native int getProccessState();
	
	private static native void free();
}
