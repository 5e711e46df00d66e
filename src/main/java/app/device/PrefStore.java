/*
 * Keeps one process-wide wrapper around a private SharedPreferences file and reads or writes
 * single typed values in it. The first getInstance call with a non-null Context creates it. Until
 * then getInstance(null), as ScanConfig calls it, returns null. After that, any Context argument
 * is ignored.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
	SharedPreferences prefs;
	protected Context context;
	protected static PrefStore instance;
	
	protected PrefStore(Context ctx) {
		if (context ==  null) {
			context = ctx;
			prefs =  context.getSharedPreferences("com.mimero.smartuskit.preferences", Context.MODE_PRIVATE); 
		}
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	static public synchronized PrefStore getInstance(Context ctx) {
		if ( (instance ==  null) && (ctx != null) ) {
			instance  = new PrefStore(ctx);
		}
		return instance;
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
	
	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		// Each put opens its own editor, and commit() writes synchronously before returning.
		SharedPreferences.Editor edit =  prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public void putFloat(String key, float value) {
		SharedPreferences.Editor edit =  prefs.edit();
		edit.putFloat(key, value);
		edit.commit();
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor edit =  prefs.edit();
		edit.putInt(key, value);
		edit.commit();	
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor edit =  prefs.edit();
		edit.putString(key, value);
		edit.commit();	
	}
}
