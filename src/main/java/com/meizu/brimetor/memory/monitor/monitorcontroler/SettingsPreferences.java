/*
 * Process-wide wrapper over the private shared preferences file named settings. Reads pass
 * straight through to it, while writes go through one shared editor: beginEdit opens it, the put
 * methods stage values on it and commitEdit saves and drops it. A put before beginEdit or after
 * commitEdit finds no editor and throws NullPointerException.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.meizu.brimetor.settings.ApplicationImpl;

import java.util.Map;
import java.util.Set;

public final class SettingsPreferences implements SharedPreferences
{
    private static SettingsPreferences instance;
    /**
     * Null outside a beginEdit and commitEdit pair.
     */
    private Editor editor;
    private SharedPreferences prefs;

    private SettingsPreferences()
    {
        // Mode 0 is MODE_PRIVATE.
        prefs = ApplicationImpl.getAppContext().getSharedPreferences("settings", 0);
    }

    public static SettingsPreferences getInstance()
    {
        if (instance == null)
            instance = new SettingsPreferences();
        return instance;
    }

    public void commitEdit(boolean async)
    {
        // apply writes in the background and returns at once, while commit writes before it
        // returns.
        if (async)
            editor.apply();
        else
            editor.commit();
        // Dropping the editor ends the edit, so the next batch needs another beginEdit.
        editor = null;
    }

    @Override
    public boolean contains(String key)
    {
        return prefs.contains(key);
    }

    @Override
    public Editor edit()
    {
        // Returns a new editor, separate from the one the put methods use, so its changes are
        // saved only by its own commit or apply.
        return prefs.edit();
    }

    @Override
    public Map<String, ?> getAll()
    {
        return prefs.getAll();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value)
    {
        editor.putBoolean(key, value);
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        return prefs.getFloat(key, defValue);
    }

    public void putFloat(String key, float value)
    {
        editor.putFloat(key, value);
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value)
    {
        editor.putInt(key, value);
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value)
    {
        editor.putLong(key, value);
    }

    @Override
    public String getString(String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value)
    {
        editor.putString(key, value);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue)
    {
        return prefs.getStringSet(key, defValue);
    }

    // Change listeners are not supported.
    @Override
    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener)
    {
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener)
    {
    }

    @SuppressLint("CommitPrefEdits")
    public void beginEdit()
    {
        editor = prefs.edit();
    }
}
