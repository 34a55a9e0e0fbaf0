/*
 * Builds the trace dump settings from the tracedump_preference XML and keeps each widget, the
 * default shared preferences and TraceDumpManager in step. onCreate finds the widgets and fills
 * the package picker with launcher apps. restorePreferences then reads the saved values through
 * TraceDumpPrefs and pushes each one through a setter, which updates the widget and writes the
 * value back with the shared editor. onPreferenceChange sends user edits through the same setters,
 * so saving and side effects, such as starting or stopping auto detection, follow one path. The
 * app list, its labels and the last locale are static and outlive a single fragment.
 */
package com.meizu.brimetor.tracedump;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import app.issue.IssueType;
import app.brimetor.CommonUtil;
import app.brimetor.SystemPropertiesHelper;

import com.meizu.common.preference.SwitchPreference;
import com.ruiwei.brimetor.R;

import java.util.ArrayList;
import java.util.List;

public class TraceDumpFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Static, so a recreated fragment reuses the app list. loadCount matters only in being 0 on
     * the first create in the process.
     */
    private static int loadCount = 0;
    private static String lastLanguage;
    private static String[] entryLabels;
    private static String[] entryPackages;
    /**
     * onCreate fills this with APP_JANK only, and it is sent along with each package choice.
     */
    private final ArrayList<IssueType> reportTypes = new ArrayList<>();
    /**
     * Set from the debug.brimetor.screencap property in onCreate. It is this class's own field,
     * separate from TraceDumpManager.screencapEnabled.
     */
    public static boolean screencapEnabled;
    private SwitchPreference autoModePref;
    private SwitchPreference screencapPref;
    private ListPreference traceBufferPref;
    private ListPreference jankThresholdPref;
    private ListPreference winJankThresholdPref;
    private ListPreference packageNamePref;
    private ListPreference jackModePref;
    private PreferenceScreen preferenceScreen;
    /**
     * Created in onCreate before restorePreferences. Every setter writes through it, so no setter
     * may run before it exists.
     */
    private SharedPreferences.Editor editor;

    /**
     * The setters write each value back, so restoring also saves any defaults that TraceDumpPrefs
     * supplied for missing keys.
     */
    private void restorePreferences(){
        setTraceBuffer(TraceDumpPrefs.getTraceBuffer(getActivity()));
        setJackMode(TraceDumpPrefs.getJackMode(getActivity()));
        setPackageName(TraceDumpPrefs.getPackageName(getActivity()));
        setJankThreshold(TraceDumpPrefs.getJankThreshold(getActivity()));
        setWinJankThreshold(TraceDumpPrefs.getWinJankThreshold(getActivity()));
        setScreencap(TraceDumpPrefs.isScreencapOn(getActivity()));
        // When CommonUtil.isROrLater() is true, setAutoMode runs only if auto mode was saved on. A
        // saved off state there never calls stopAutoDetectService or touches the buffer widget.
        if (!CommonUtil.isROrLater() || TraceDumpPrefs.isAutoModeOn(getActivity()))
            setAutoMode(TraceDumpPrefs.isAutoModeOn(getActivity()));
    }

    /**
     * Index 0 is a Foreground entry whose label and value are both Foreground, and app i goes at
     * slot i+1. With 3 apps, both arrays have 4 slots.
     */
    private void fillAppEntries(List<AppEntry> apps) {
        entryLabels = new String[apps.size() + 1];
        entryPackages = new String[apps.size() + 1];
        entryLabels[0] = "Foreground";
        entryPackages[0] = "Foreground";
        for (int i=1; i<apps.size()+1; i++) {
            entryLabels[i] = apps.get(i - 1).getLabel();
            entryPackages[i] = apps.get(i - 1).getPackageName();
        }
    }

    /**
     * Selects the entry equal to value and shows its label as the summary. A value not in
     * the list falls back to defaultIndex, which must be a valid entry index. A null value leaves
     * the widget as it is.
     */
    private void setListValue(ListPreference listPreference, String value, int defaultIndex) {
        // Compares value against entry values, not labels, so it works for package names and
        // numeric strings alike.
        if(null != value) {
            CharSequence[] entryValues = listPreference.getEntryValues();
            boolean match = false;
            for (int i = 0; i < entryValues.length; i++) {
                if (value.equals(entryValues[i])) {
                    match = true;
                    listPreference.setValueIndex(i);
                    listPreference.setSummary(listPreference.getEntries()[i]);
                    break;
                }
            }
            // For example, a saved package that is no longer listed falls back to index 0, the
            // Foreground entry.
            if (!match) {
                listPreference.setValueIndex(defaultIndex);
                listPreference.setSummary(listPreference.getEntries()[defaultIndex]);
            }
        }
    }

    private void setAutoMode(boolean autoMode){
        if (TraceDumpManager.debugEnabled)
            Log.d("TraceDump", "isAutoModeOpen: " + autoMode);
        autoModePref.setChecked(autoMode);
        editor.putBoolean("key_auto_mode", autoMode);
        editor.apply();
        // The trace buffer list stays disabled while auto mode is on and is enabled again when it
        // is off.
        if (autoMode){
            TraceDumpManager.getInstance().startAutoDetectService(getActivity());
            traceBufferPref.setEnabled(false);
        } else {
            TraceDumpManager.getInstance().stopAutoDetectService(getActivity());
            traceBufferPref.setEnabled(true);
        }
    }

    private void setScreencap(boolean screencapOn) {
        screencapPref.setChecked(screencapOn);
        editor.putBoolean("key_screencap", screencapOn);
        editor.apply();
    }

    private void setJackMode(String mode) {
        setListValue(jackModePref, mode, 0);
        // Saves mode exactly as given, even when setListValue fell back to entry 0. setPackageName
        // instead saves the value the widget ended up with.
        editor.putString("key_jack_mode", mode);
        editor.apply();
    }

    private void setPackageName(String packageName) {
        setListValue(packageNamePref, packageName, 0);
        // Stores what the widget ended up selecting, so an unknown package is saved as Foreground.
        editor.putString("key_package_name", packageNamePref.getValue());
        editor.apply();
    }

    private void setTraceBuffer(String buffer) {
        setListValue(traceBufferPref, buffer, 0);
        editor.putString("key_trace_buffer", buffer);
        // Rebuilds the saved atrace start command from the new buffer and the saved tag string.
        // For example, buffer 2048 and tags "gfx view" give "atrace --async_start -b 2048 gfx
        // view".
        String cmdString = "atrace --async_start -b " + buffer + " " + TraceDumpPrefs.getSystraceTags(getActivity());
        editor.putString("command_atrace_start", cmdString);
        editor.apply();
    }

    private void setJankThreshold(String threshold) {
        // An unmatched threshold selects entry 1 here, while the other lists fall back to entry 0.
        setListValue(jankThresholdPref, threshold, 1);
        editor.putString("key_jank_threshold", threshold);
        editor.apply();
    }

    private void setWinJankThreshold(String threshold) {
        setListValue(winJankThresholdPref, threshold, 0);
        editor.putString("key_win_jank_threshold", threshold);
        editor.apply();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tracedump_preference);
        preferenceScreen = getPreferenceScreen();

        // Sets TraceDumpManager's flag, not this class's screencapEnabled field, when the
        // directory lookup returns non-null.
        if (TraceDumpManager.getInstance().getPerfDirectory("Performance/TraceDump") != null) {
            TraceDumpManager.screencapEnabled = true;
        }

        autoModePref = (SwitchPreference) findPreference("key_auto_mode");
        screencapPref = (SwitchPreference) findPreference("key_screencap");
        traceBufferPref = (ListPreference) findPreference("key_trace_buffer");
        jankThresholdPref = (ListPreference) findPreference("key_jank_threshold");
        winJankThresholdPref = (ListPreference) findPreference("key_win_jank_threshold");
        packageNamePref = (ListPreference) findPreference("key_package_name");
        jackModePref = (ListPreference) findPreference("key_jack_mode");

        // All seven preferences share this fragment as their listener, and onPreferenceChange
        // tells them apart by reference.
        autoModePref.setOnPreferenceChangeListener(this);
        screencapPref.setOnPreferenceChangeListener(this);
        traceBufferPref.setOnPreferenceChangeListener(this);
        jankThresholdPref.setOnPreferenceChangeListener(this);
        winJankThresholdPref.setOnPreferenceChangeListener(this);
        packageNamePref.setOnPreferenceChangeListener(this);
        jackModePref.setOnPreferenceChangeListener(this);

        editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        String sysLanguage = TraceDumpManager.getInstance().getLocaleTag();
        if (TraceDumpManager.debugEnabled)
            Log.d("TraceDump", "sysLanguage = "+sysLanguage+ ", curLanguage = " + lastLanguage);
        // Reloads the app list on the first create in the process or when the locale tag differs
        // from the last one, because labels come from loadLabel. Otherwise the static arrays are
        // reused.
        if (loadCount == 0 || !sysLanguage.equals(lastLanguage)) {
            fillAppEntries(LauncherApps.queryLauncherApps(getActivity().getPackageManager()));
        }
        loadCount++;
        lastLanguage = sysLanguage;
        // Entries must be set before restorePreferences so that setListValue can match the saved
        // package against them.
        packageNamePref.setEntries(entryLabels);
        packageNamePref.setEntryValues(entryPackages);

        restorePreferences();

        // The screencap switch is shown only when the debug.brimetor.screencap property is true. Its
        // saved value is restored either way.
        screencapEnabled = SystemPropertiesHelper.getBoolean("debug.brimetor.screencap", false);
        if (!screencapEnabled)
            preferenceScreen.removePreference(screencapPref);

        // Removes only the widgets. Their values were already restored and saved above.
        if(CommonUtil.isROrLater()){
            preferenceScreen.removePreference(winJankThresholdPref);
            preferenceScreen.removePreference(traceBufferPref);
        }
        reportTypes.add(IssueType.APP_JANK);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // While a dump is running, every change is refused; returning false keeps the widget's old
        // value.
        if (TraceDumpManager.dumping) {
            Toast.makeText(getActivity(), "Still in dumping systrace, please wait a moment!", Toast.LENGTH_LONG).show();
            return false;
        }

        if (preference == autoModePref) {
            // The new state comes from flipping the current switch, not from newValue. setAutoMode
            // sets the checked state itself.
            boolean newState = !autoModePref.isChecked();
            setAutoMode(newState);
            return true;
        } else if (preference == traceBufferPref) {
            String buffer = newValue.toString();
            setTraceBuffer(buffer);
            return true;
        } else if (preference == jankThresholdPref) {
            String threshold = newValue.toString();
            setJankThreshold(threshold);
            return true;
        } else if (preference == winJankThresholdPref) {
            String threshold = newValue.toString();
            setWinJankThreshold(threshold);
        } else if (preference == packageNamePref) {
            String packageName = newValue.toString();
            setPackageName(packageName);
            // After saving, the choice and the APP_JANK type are passed to
            // CommonUtil.sendProcessList.
            CommonUtil.sendProcessList(newValue.toString(), reportTypes);
            return true;
        } else if (preference == jackModePref) {
            String mode = newValue.toString();
            setJackMode(mode);
            return true;
        } else if (preference == screencapPref){
            // As with auto mode, the new state is the current switch flipped, not newValue.
            boolean newState = !screencapPref.isChecked();
            setScreencap(newState);
            return true;
        }
        // Returning false asks the framework not to store newValue itself. The branches above have
        // already saved through editor.
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
