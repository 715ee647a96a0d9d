/*
 * Wraps one private SharedPreferences file behind a lazily created singleton with typed get and
 * put methods. Each put writes and commits immediately. Each get returns the caller's default when
 * the key is absent.
 */
package com.caltaro.soundmeterhd;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	
	private SharedPreferences prefs;
	private static Preferences inst;
	
	private Preferences(Context context) {
        prefs = context.getSharedPreferences("SHARED_SOUNDMETERHD", Context.MODE_PRIVATE);
    }
	
	/**
	 * Not synchronized; the Context passed on the first call is the one used to open the file, and
	 * later contexts are ignored.
	 */
	public static Preferences getInstance(Context context) {
		if (inst == null)
			inst = new Preferences(context);
		return inst;
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread before returning; its success result
		// is ignored.
		editor.commit();
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
	
	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
	
	
	
}
