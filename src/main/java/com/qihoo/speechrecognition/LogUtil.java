/*
 * Filters logging by a fixed level: each method writes to android.util.Log only when level is at
 * or below that method's priority. With level at WARN, debug and info calls are dropped and warn
 * and error calls are written.
 */
package com.qihoo.speechrecognition;

/**
 * log日志
 */
final class LogUtil {

	/** 日志等级 */
	private static int level = android.util.Log.WARN;
	
	/**
	 * debug
	 */
	public static void debug(String tag, String msg){
	    if(LogUtil.level <= android.util.Log.DEBUG){
            android.util.Log.d(tag, msg);
        }
	}
	
	/**
	 * info
	 */
    public static void info(String tag, String msg){
        if(LogUtil.level <= android.util.Log.INFO){
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * warn
     */
    public static void warn(String tag, String msg){
        if(LogUtil.level <= android.util.Log.WARN){
            android.util.Log.w(tag, msg);
        }
    }
    
    /**
     * error
     */
    public static void error(String tag, String msg){
        if(LogUtil.level <= android.util.Log.ERROR){
            android.util.Log.e(tag, msg);
        }
    }

}
