/*
 * Level-gated logging: debug, info, warn and error each return 0 without output while
 * AppConstants.logEnabled is false; otherwise they append the line to a file on external storage
 * when logToFile is set, then forward to android.util.Log and return its result. The flags are
 * read on every call, so changing them takes effect at once.
 */
package com.cn21.push.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;

/**
 * 日志类。将日志打印到控制台，并可选地写入SD卡文件
 */
public final class Logger {
	
	private static String LOG_FILE_NAME = "Cn21Push_v4.1.0_log.txt";
	
	/**
	 * 输出Debug等级日志.
	 *
	 * @param tag    日志标签
	 * @param msg    日志
	 */
	public static int debug(String tag, String msg) {
		if (!AppConstants.logEnabled) {
			return 0;
		} else {
			if(AppConstants.logToFile){
				writeLogFile(tag, msg);
			}
			return Log.d(tag, msg);
		}
	}
	
	/**
	 * 输出Info等级日志.
	 *
	 * @param tag    日志标签
	 * @param msg    日志
	 */
	public static int info(String tag, String msg) {
		if (!AppConstants.logEnabled) {
			return 0;
		} else {
			if(AppConstants.logToFile){
				writeLogFile(tag, msg);
			}
			return Log.i(tag, msg);
		}
	}
	
	/**
	 * 输出Warn等级日志.
	 *
	 * @param tag    日志标签
	 * @param msg    日志
	 */
	public static int warn(String tag, String msg) {
		if (!AppConstants.logEnabled) {
			return 0;
		} else {
			if(AppConstants.logToFile){
				writeLogFile(tag, msg);
			}
			return Log.w(tag, msg);
		}
	}
	
	/**
	 * 输出Error等级日志.
	 *
	 * @param tag    日志标签
	 * @param msg    日志
	 */
	public static int error(String tag, String msg) {
		if (!AppConstants.logEnabled) {
			return 0;
		} else {
			if(AppConstants.logToFile){
				writeLogFile(tag, msg);
			}
			return Log.e(tag, msg);
		}
	}
	
	/**
	 * 获取Error等级日志的堆栈信息.
	 *
	 * @param tr Throwable对象
	 */
	public static String getStackTrace(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
	
	
	
	/**
	 * 把日志记录到SD卡文件中
	 */
	public static void writeLogFile(String tag,String msg){
		
		try {
			String state = Environment.getExternalStorageState();       
			// Only writes when external storage is mounted; otherwise the message goes to Logcat
			// alone.
			if(Environment.MEDIA_MOUNTED.equals(state))
			{
				File logFile = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
				if(!logFile.exists())
				{
					logFile.createNewFile();
				}
				// The file is reopened in append mode for each message and closed in finally, so
				// no handle is kept between calls.
				BufferedWriter bw = new BufferedWriter(new FileWriter(logFile,true));  
				try {
					// Line format: timestamp----tag----Process(pid)----Thread(name , id)----msg.
					bw.append(new Timestamp(System.currentTimeMillis()).toString()).append("----").append(tag).append("----").
					 append("Process("+android.os.Process.myPid()+")").append("----").append("Thread("+Thread.currentThread().getName()+" , "+Thread.currentThread().getId()+")").append("----").append(msg).append("\n");
				} finally {
					bw.close();
				}
			}
		
		} catch (Exception e) {
			// Uses Log.d directly instead of debug, because debug could call writeLogFile again
			// and fail the same way.
			Log.d("message###ss", e!=null?e.getMessage():"");
		}
	}
	
	
	public static void logException(String tag, String msg, Exception e) {
		
		// Only the exception's message is logged, at debug level; a null exception logs nothing.
		if(e != null) {
			debug(tag, msg + ": " +  e.getMessage());
		}
	}
}
