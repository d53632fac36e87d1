/*
 * Wraps one private SharedPreferences file. The setters stage values on a single editor created in
 * the constructor, and nothing is stored until save() commits them.
 */
package org.solratec.quran;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	private SharedPreferences _prefs = null;
	private SharedPreferences.Editor _editor = null;
	
	public Prefs(Context cxt) {
		_prefs = cxt.getSharedPreferences("PREFS_ITAJWEED", Context.MODE_PRIVATE);
		_editor = _prefs.edit();
	}
	
	public String getStringValue(String key, String defaultvalue) {
		if (_prefs == null)
			return "Unknown";
		return _prefs.getString(key, defaultvalue);
	}
	
	public void setStringValue(String key, String value) {
		if (_editor != null)
			_editor.putString(key, value);
	}
	
	public int getIntValue(String key, int defaultValue) {
		if (_prefs != null)
			return _prefs.getInt(key, defaultValue);
		else
			return defaultValue;
	}
	
	public void setIntValue(String key, int value) {
		if (_editor != null)
			_editor.putInt(key, value);
	}
	
	/**
	 * commit() writes synchronously, and its success result is not checked.
	 */
	public void save() {
		if (_editor != null)
			_editor.commit();
	}
}
