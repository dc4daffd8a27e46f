/*
 * Wraps one private SharedPreferences file with typed put and get methods, plus an in-memory map
 * of values already read or written. Each put stages the value on one shared editor and, while
 * writing is enabled, commits it at once and records it in the map. A get answers from the map
 * first, then falls back to the file and caches what it finds, including the caller's default.
 * Doubles are kept as strings.
 */
package com.kakao.album.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.kakao.album.util.MapUtils;
import com.kakao.common.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Key에 대한 Value를 getter/setter 할 수 있도록 한다.
 */
public class BaseSharedPreference {
	private static final Logger LOG = Logger.getLogger("BaseSharedPreference");

	protected Context context;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * Holds the last value read or written for each key. Once a key is here, later gets ignore
	 * their defaultValue. For example, getString("k","a") with nothing stored caches "a", so a
	 * later getString("k","b") returns "a".
	 */
	protected Map<String, Object> cache = new HashMap<String, Object>();

	public BaseSharedPreference(Context context, String prefsName) {
		this.context = context;
		prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * When set, puts stay staged on the shared editor without a commit and drop the cached entry.
	 * Because the editor is shared, the next commit from any put or removeKey also writes those
	 * staged values.
	 */
	private boolean writeDisabled = false; // 쓰기 금지.

	public final void putString(String key, String value) {
		editor.putString(key, value);
		if (!writeDisabled) {
			editor.commit();
			cache.put(key, value);
		} else {
			cache.remove(key);
		}
	}

	public final String getString(String key, String defaultValue) {
		String v = MapUtils.getString(cache, key);
		if (v == null) {
			v = prefs.getString(key, defaultValue);
			cache.put(key, v);
		}
		return v;
	}

	public final void putInt(String key, int value) {
		editor.putInt(key, value);
		if (!writeDisabled) {
			editor.commit();
			cache.put(key, value);
		} else {
			cache.remove(key);
		}
	}

	public final int getInt(String key, int defaultValue) {
		Number number = MapUtils.getNumber(cache, key);
		Integer v;
		if (number == null) {
			v = null;
		} else if (number instanceof Integer) {
			v = (Integer) number;
		} else {
			// A cached Long or Double is narrowed with intValue, so 2.7 becomes 2.
			v = Integer.valueOf(number.intValue());
		}
		if (v == null) {
			v = prefs.getInt(key, defaultValue);
			cache.put(key, v);
		}
		return v;
	}

	public final void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		if (!writeDisabled) {
			editor.commit();  // 기록.
			cache.put(key, value);
		} else {
			cache.remove(key);
		}
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		// cache안의 값은 Boolean, String, Number형일 수 있다
		Map<String, Object> map = cache;
		Boolean v;
		if (map != null) {
			Object o = map.get(key);
			if (o instanceof Boolean) {
				v = (Boolean) o;
			} else if (o instanceof String) {
				// Only "true", in any letter case, gives true; the string "1" gives false. A
				// cached number counts as true when nonzero, so 3 gives true and 0 gives false.
				v = Boolean.valueOf((String) o);
			} else if (o instanceof Number) {
				v = ((Number) o).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
			} else {
				v = null;
			}
		} else {
			v = null;
		}
		if (v == null) {
			v = prefs.getBoolean(key, defaultValue);
			cache.put(key, v);
		}
		return v;
	}

	public final void putLong(String key, long value) {
		editor.putLong(key, value);
		if (!writeDisabled) {
			editor.commit();
			cache.put(key, value);
		} else {
			cache.remove(key);
		}
	}

	public final void putDouble(String key, double value) {
		// SharedPreferences has no double type, so 37.5 is written as the text "37.5" and parsed
		// back by getDouble.
		String sValue = String.valueOf(value);
		editor.putString(key, sValue);
		if (!writeDisabled) {
			editor.commit();
			cache.put(key, sValue);
		} else {
			cache.remove(key);
		}
	}

	public final long getLong(String key, long defaultValue) {
		Long v = MapUtils.getLong(cache, key);
		if (v == null) {
			v = prefs.getLong(key, defaultValue);
			cache.put(key, v);
		}
		return v;
	}

	public final double getDouble(String key) {
		Number number = MapUtils.getNumber(cache, key);
		Double v;
		if (number == null) {
			v = null;
		} else if (number instanceof Double) {
			v = (Double) number;
		} else {
			v = Double.valueOf(number.doubleValue());
		}
		if (v == null) {
			double defaultValue = 0;
			try {
				// An absent key yields "0.0" and so 0. A stored string that does not parse also
				// falls back to 0, and that 0 is cached.
				v = Double.valueOf(prefs.getString(key, String.valueOf(defaultValue)));
			} catch(NumberFormatException e){
				v = defaultValue;
			}
			cache.put(key, v);
		}
		return v;
	}

	/**
	 * Reads made directly on the returned object bypass the cache.
	 */
	public final SharedPreferences getPreferences() {
		return prefs;
	}

	protected final SharedPreferences.Editor getEditor() {
		return editor;
	}

	public final boolean removeKey(String key) {
		// Commits at once even when writeDisabled is set, and returns the commit result.
		boolean commit = editor.remove(key).commit();
		if(cache.containsKey(key)) {
			cache.remove(key);
		}
		return commit;
	}

}
