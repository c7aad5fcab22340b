/*
 * Keeps the SDK's user state in a private SharedPreferences file that is opened from the core's
 * context when the object is built. Entries are addressed by PrefKey names. put chooses the typed
 * editor call from the runtime type of the value and writes asynchronously with apply. get reads a
 * key from the SharedPreferences passed to it and falls back to the supplied default when the key
 * is absent, the stored value is null, or the read throws. Each read relaxes StrictMode's
 * disk-read rule for the current thread and restores the previous policy before returning.
 */
package com.vellatia.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import com.vellatia.sdk.core.SdkCore;

import java.util.Set;

/**
 * Storage for the various SDK prefs.
 *
 */
public final class UserPrefs {
    /** Preferences interface for all key, value persistence of various states. */
    public final SharedPreferences prefs;

    /**
     * Opens the user service shared preferences.
     *
     * @param core Handy core to access SDK configured context.
     */
    public UserPrefs(SdkCore core) {
        // The file name is fixed, so every UserPrefs built from a core with the same context
        // shares the same stored entries.
        this.prefs = core.getContext().getSharedPreferences(
                "com.vellatia.sdk.userservice", Context.MODE_PRIVATE);

    }

    /**
     * Reads from the pref argument, not from this.prefs; the callers shown pass
     * core.storage.prefs. For the String keys used here, the stored string is returned, or the
     * default when nothing is stored.
     */
    public <T> T get(final PrefKey<T> key, final T defaultValue, SharedPreferences pref) {
        T value = defaultValue;

        String name = key.name;
        // Allows a synchronous disk read even on a thread whose policy forbids one; the old policy
        // is kept so it can be put back.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();

        try {
            // An absent key skips every read and returns defaultValue unchanged.
            if (pref.contains(name)) {
                Object result;

                if (Boolean.class.equals(String.class)) {
                    result = (value != null) ? pref.getBoolean(name, ((Boolean) value).booleanValue()) : pref.getBoolean(name, false);
                } else if (Float.class.equals(String.class)) {
                    result = (value != null) ? pref.getFloat(name, ((Float) value).floatValue()) : pref.getFloat(name, 0f);
                } else if (Integer.class.equals(String.class)) {
                    int temp = 0;

                    if (value != null)
                        temp = value.getClass().equals(Long.class) ? ((Long)value).intValue() : ((Integer) value).intValue();

                    result = (value != null) ? pref.getInt(name, temp) : pref.getInt(name, 0);
                } else if (Long.class.equals(String.class)) {
                    long temp = 0L;

                    if (value != null)
                        temp = value.getClass().equals(Integer.class) ? ((Integer) value).longValue() : ((Long) value).longValue();

                    result = (value != null) ? pref.getLong(name, temp) : pref.getLong(name, 0L);
                } else if (String.class.equals(String.class)) {
                    result = (value != null) ? pref.getString(name, (String) value) : pref.getString(name, null);
                } else if (Set.class.isAssignableFrom(String.class)) {
                    result = (value != null) ? pref.getStringSet(name, (Set) value) : pref.getStringSet(name, null);
                } else {
                    result = value;
                }

                // A null read keeps the default rather than returning null.
                if (result != null) {
                    value = (T) String.class.cast(result);
                }
            }
        } catch (Throwable ignore) {

        }

        // Any Throwable from the read is swallowed above, so this restore is reached on both
        // success and failure.
        StrictMode.setThreadPolicy(oldPolicy);

        return value;
    }

    /**
     * Stores a value under the given key.
     * <p>
     * Values of unsupported types are not stored.
     *
     * @param key Pointer to the preference key.
     * @param value Value to store.
     * @param <T> Type of the preference stored.
     */
    @SuppressWarnings("unchecked")
    public <T> void put(PrefKey<T> key, T value) {
        String k = key.name;
        // Records whether a supported type matched, so that apply runs only for a real write.
        boolean put = false;
        SharedPreferences.Editor editor = prefs.edit();

        if (value instanceof Boolean) {
            editor.putBoolean(k, (Boolean) value);

            put = true;

        } else if (value instanceof Float) {
            editor.putFloat(k, (Float) value);

            put = true;

        } else if (value instanceof Integer) {
            editor.putInt(k, (Integer) value);

            put = true;

        } else if (value instanceof Long) {
            editor.putLong(k, (Long) value);

            put = true;

        }else if (value instanceof String) {
            editor.putString(k, (String) value);

            put = true;

        } else if (value instanceof Set) {
            editor.putStringSet(k, (Set<String>) value);

            put = true;

        }

        // For a null value, or a type other than Boolean, Float, Integer, Long, String or Set,
        // nothing is written and the editor is dropped.
        if (put)
            editor.apply();
    }
}
