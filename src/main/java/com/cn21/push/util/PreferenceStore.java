/*
 * Thin wrapper over one named SharedPreferences file holding string values, writing each change
 * synchronously with commit.
 */
package com.cn21.push.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	private SharedPreferences prefs;
	private Context context = null;
	
	public PreferenceStore(Context context, String prefName) {
		this.context = context;
		prefs = context.getSharedPreferences(prefName, 
				Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
	}
	
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void remove(String key) {
		// Skips the commit when the key is absent, so removing a missing key writes nothing.
		if(prefs.contains(key)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			editor.commit();
		}
	}

}
