/*
 * Loads the Configure native library at class initialization for the native getConfigure.
 */
package com.alvavia.videolib.impl;

public class ConfigureUtils{
	static {
		 System.loadLibrary("Configure");  
	}
	public  static native String getConfigure(String name);

}
