/*
 * Settings screen built from an XML preference resource whose values are kept in a separate
 * settings store. On creation it walks the preference tree, copies stored values into each list
 * and checkbox entry and turns their persistence off, then registers itself as the change listener
 * on every leaf. Each change is written to the store in its own edit, and a change to the alpha
 * key also refreshes the colour pool.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ColorPool;
import com.meizu.brimetor.memory.monitor.monitorcontroler.SettingsPreferences;
import com.ruiwei.brimetor.R;

public class SettingFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    private void setListenerRecursive(PreferenceGroup group,
                                      Preference.OnPreferenceChangeListener listener) {
        // Nested groups are walked recursively, so only leaf preferences get the listener, never
        // the groups; a null group is ignored.
        if (group == null)
            return;
        final int count = group.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                setListenerRecursive((PreferenceGroup) preference, listener);
            } else {
                preference.setOnPreferenceChangeListener(listener);
            }
        }
    }

    private void restoreValues(PreferenceGroup grp) {
        if (grp == null)
            return;
        final int count = grp.getPreferenceCount();
        SettingsPreferences storage = SettingsPreferences.getInstance();
        for (int i = 0; i < count; i++) {
            Preference pref = grp.getPreference(i);
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                // The current value serves as the default, so a key missing from the store keeps
                // the value from the XML.
                listPref.setValue(storage.getString(listPref.getKey(),
                        listPref.getValue()));
            } else if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference checkboxPreference = (CheckBoxPreference) pref;
                checkboxPreference.setChecked(storage.getBoolean(
                        checkboxPreference.getKey(),
                        checkboxPreference.isChecked()));
            } else if (pref instanceof PreferenceGroup) {
                restoreValues((PreferenceGroup) pref);
                // Groups and other types skip the setPersistent call below; only list and checkbox
                // entries reach it.
                continue;
            } else {
                Log.v("Monitor", "No need update preference for " + pref.getKey());
                continue;
            }
            // With persistence off, the framework does not save these values to its default shared
            // preferences, leaving the settings store as their only record.
            pref.setPersistent(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preference);
        restoreValues(getPreferenceScreen());
        setListenerRecursive(getPreferenceScreen(), this);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        SettingsPreferences storage = SettingsPreferences.getInstance();
        // Each change is committed alone between beginEdit and commitEdit; a value of an
        // unsupported type throws before commitEdit is reached.
        storage.beginEdit();
        String key = pref.getKey();
        if (newValue instanceof String) {
            storage.putString(key, (String) newValue);
        } else if (newValue instanceof Boolean) {
            storage.putBoolean(key, (Boolean) newValue);
        } else if (newValue instanceof Integer) {
            storage.putInt(key, (Integer) newValue);
        } else if (newValue instanceof Long) {
            storage.putLong(key, (Long) newValue);
        } else if (newValue instanceof Float) {
            storage.putFloat(key, (Float) newValue);
        } else {
            throw new IllegalStateException("Unhandled new value with type="
                    + newValue.getClass().getName());
        }
        storage.commitEdit(true);
        if ( "pref_alpha_key".equals(key)) {
            // Runs only after the new alpha value has been committed.
            ColorPool.refreshAlpha();
        }
        // Returning true lets the framework apply the new value to the preference.
        return true;
    }
}
