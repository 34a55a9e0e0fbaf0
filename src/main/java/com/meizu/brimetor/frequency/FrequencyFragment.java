/*
 * Builds the CPU and GPU frequency-limit settings screen and pushes the chosen limits to
 * FrequencyController. onCreate loads the XML screen, fills the GPU lists and creates one category
 * with a min and a max list per CPU cluster, then applies the stored state at once.
 * Settings.System is the shared store: switch states are ints (1 means on), and chosen frequencies
 * are strings stored under the same keys as the preferences. Every change handler writes
 * Settings.System first and then calls applyCpu or applyGpu, which read only from Settings.System,
 * so that write must come before the apply call.
 */
package com.meizu.brimetor.frequency;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import app.brimetor.common.hardware.CpuInfo;
import app.brimetor.common.hardware.GpuInfo;
import app.brimetor.common.hardware.HardwareInfoFactory;
import app.brimetor.BrimeTorLog;

import com.meizu.common.preference.SwitchPreference;
import com.ruiwei.brimetor.R;

public class FrequencyFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "FrequencyFragment";

    /**
     * Indexed by cluster slot i (0 little, 1 big, 2 prime); categoryKeys and clusterTitles must
     * stay the same length as clusterPreferenceCount.
     */
    private static final String[] categoryKeys = {
        "key_little_cpu_category",
        "key_big_cpu_category",
        "key_prime_cpu_category",
    };

    private static final int[] clusterTitles = {
        R.string.shiftfreq_little_CPU_mode_title,
        R.string.shiftfreq_big_CPU_mode_title,
        R.string.shiftfreq_prime_CPU_mode_title,
    };

    /**
     * Slot i owns two entries: index 2i is the minimum list and 2i+1 the maximum, so slot 1 uses
     * key_big_cpu_min_mode_list and key_big_cpu_max_mode_list. The min key is also what
     * FrequencyController matches to pick the cluster command.
     */
    private static final String[] modeListKeys = {
        "key_little_cpu_min_mode_list",
        "key_little_cpu_max_mode_list",
        "key_big_cpu_min_mode_list",
        "key_big_cpu_max_mode_list",
        "key_prime_cpu_min_mode_list",
        "key_prime_cpu_max_mode_list",
    };

    private static final int[] modeTitles = {
        R.string.shiftfreq_little_CPU_min_mode_title,
        R.string.shiftfreq_little_CPU_max_mode_title,
        R.string.shiftfreq_big_CPU_min_mode_title,
        R.string.shiftfreq_big_CPU_max_mode_title,
        R.string.shiftfreq_prime_CPU_min_mode_title,
        R.string.shiftfreq_prime_CPU_max_mode_title,
    };

    /**
     * Caps how many CPU clusters get preferences; modeListCount is twice this, one min and one max
     * list per slot.
     */
    private static final int clusterPreferenceCount = 3;

    private static final int modeListCount = 6;

    private PreferenceScreen preferenceScreen;

    private SwitchPreference cpuSwitch;

    private SwitchPreference gpuSwitch;

    /**
     * Filled by initCpuEntries; slots beyond the cluster count, or whose frequencies could not be
     * read, stay null.
     */
    private com.meizu.common.preference.a_2[] clusterPreferences = new com.meizu.common.preference.a_2[clusterPreferenceCount];

    private ListPreference[] modePreferences = new ListPreference[modeListCount];

    // Cpu info
    private CpuInfo cpuInfo = HardwareInfoFactory.getCpuInfo();

    // Gpu info
    private GpuInfo gpuInfo = HardwareInfoFactory.getGpuInfo();

    // GPU
    private ListPreference gpuMinMode;
    private ListPreference gpuMaxMode;

    // Shortcut
    private SwitchPreference shortcutSwitch;

    // Frequency controller
    private FrequencyController frequencyController = new FrequencyController();

    /**
     * Restores the GPU switch and both GPU lists from Settings.System. The listeners are attached
     * before the frequency check, so with no frequencies the lists stay empty but changes still
     * reach onPreferenceChange.
     */
    private void initGpuEntries() {
        gpuSwitch = (SwitchPreference)findPreference("key_gpu_freq_switch");
        String key = "key_gpu_freq_switch";

        boolean value = Settings.System.getInt(getContext().getContentResolver(), key,
                0) == 1;
        gpuSwitch.setChecked(value);

        gpuMaxMode = (ListPreference)findPreference("key_gpu_max_mode_list");
        gpuMinMode = (ListPreference)findPreference("key_gpu_min_mode_list");

        gpuMaxMode.setOnPreferenceChangeListener(this);
        gpuMinMode.setOnPreferenceChangeListener(this);

        String[] frequencyArray = gpuInfo.getFrequencies();
        if (frequencyArray == null || frequencyArray.length <= 0) {
            BrimeTorLog.logError(TAG, "initGpuEntries frequencyArray invalid");
            return;
        }

        gpuMaxMode.setEntries(frequencyArray);
        gpuMaxMode.setEntryValues(frequencyArray);

        gpuMinMode.setEntries(frequencyArray);
        gpuMinMode.setEntryValues(frequencyArray);

        String minMode = Settings.System.getString(getContext().getContentResolver(), "key_gpu_min_mode_list");
        String maxMode = Settings.System.getString(getContext().getContentResolver(), "key_gpu_max_mode_list");

        int length = frequencyArray.length;

        // With nothing stored, the range defaults to the full table: the first entry as minimum
        // and the last as maximum, e.g. {"300","500","800"} gives 300 and 800.
        if (minMode == null) {
            minMode = frequencyArray[0];
        }

        if (maxMode == null) {
            maxMode = frequencyArray[length - 1];
        }

        gpuMinMode.setValue(minMode);
        // Entries and entry values are the same array, so the summary shows the stored frequency
        // string; getEntry gives null if the stored value is not in the list.
        gpuMinMode.setSummary(gpuMinMode.getEntry());

        gpuMaxMode.setValue(maxMode);
        gpuMaxMode.setSummary(gpuMaxMode.getEntry());
    }

    /**
     * Creates the per-cluster categories at run time, so preferenceScreen must already be set, as
     * onCreate does before calling this.
     */
    private void initCpuEntries() {
        cpuSwitch = (SwitchPreference)findPreference("key_cpu_freq_switch");
        String key = "key_cpu_freq_switch";

        boolean value = Settings.System.getInt(getContext().getContentResolver(), key,
                0) == 1;
        cpuSwitch.setChecked(value);

        // Clusters past the screen's slots get no entries.
        int clusterCount = Math.min(cpuInfo.getClusterCount(), clusterPreferenceCount);
        if (clusterCount <= 0) {
            BrimeTorLog.logError(TAG, "initCpuEntries invalid cpu cluster count");
            return;
        }

        // Slot i maps to a hardware cluster through getClusterId(i); a cluster whose frequencies
        // cannot be read is skipped, leaving its category and lists off the screen.
        for (int i = 0; i < clusterCount; i++) {
            int clusterId = cpuInfo.getClusterId(i);

            String[] frequencyArray = cpuInfo.getClusterFrequencies(clusterId);

            if (frequencyArray == null || frequencyArray.length <= 0) {
                BrimeTorLog.logError(TAG, "initCpuEntries get clusterId = " + clusterId + " frequencies failed");
                continue;
            }

            clusterPreferences[i] = new com.meizu.common.preference.a_2(getContext());
            clusterPreferences[i].setTitle(clusterTitles[i]);
            clusterPreferences[i].setKey(categoryKeys[i]);
            clusterPreferences[i].setOrder(i); // Uses for order.
            preferenceScreen.addPreference(clusterPreferences[i]);

            // j and k pick the min and max entries of modeListKeys and modeTitles for this slot,
            // e.g. i = 2 gives 4 and 5, the prime cluster.
            int j = i * 2;
            int k = j + 1;

            modePreferences[j] = new ListPreference(getContext());
            modePreferences[j].setKey(modeListKeys[j]);
            modePreferences[j].setTitle(modeTitles[j]);
            clusterPreferences[i].addPreference(modePreferences[j]);
            modePreferences[j].setOnPreferenceChangeListener(this);
            modePreferences[j].setEntries(frequencyArray);
            modePreferences[j].setEntryValues(frequencyArray);

            // Same default rule as the GPU lists: no stored value means the lowest frequency for
            // min and the highest for max.
            String minFrequency = Settings.System.getString(getContext().getContentResolver(), modeListKeys[j]);
            if (minFrequency == null) {
               minFrequency = frequencyArray[0];
            }

            modePreferences[j].setValue(minFrequency);
            modePreferences[j].setSummary(minFrequency);

            modePreferences[k] = new ListPreference(getContext());
            modePreferences[k].setKey(modeListKeys[k]);
            modePreferences[k].setTitle(modeTitles[k]);
            clusterPreferences[i].addPreference(modePreferences[k]);
            modePreferences[k].setOnPreferenceChangeListener(this);
            modePreferences[k].setEntries(frequencyArray);
            modePreferences[k].setEntryValues(frequencyArray);

            String maxFrequency = Settings.System.getString(getContext().getContentResolver(), modeListKeys[k]);
            if (maxFrequency == null) {
                maxFrequency = frequencyArray[frequencyArray.length - 1];
            }

            modePreferences[k].setValue(maxFrequency);
            modePreferences[k].setSummary(maxFrequency);
        }
    }

    /**
     * Sends the stored GPU range when the GPU switch is on, otherwise releases the GPU limit. It
     * reads only Settings.System, not the list preferences, so unsaved UI state has no effect.
     */
    private void applyGpu() {
        boolean isGpuEnabled = Settings.System.getInt(getContext().getContentResolver(), "key_gpu_freq_switch",
                0) == 1;
        if (isGpuEnabled) {
            String[] frequencyArray = gpuInfo.getFrequencies();
            if (frequencyArray == null || frequencyArray.length <= 0) {
                BrimeTorLog.logError(TAG, "applyGpu frequencyArray invalid");
                return;
            }

            String minMode = Settings.System.getString(getContext().getContentResolver(), "key_gpu_min_mode_list");
            String maxMode = Settings.System.getString(getContext().getContentResolver(), "key_gpu_max_mode_list");

            int length = frequencyArray.length;

            if (minMode == null) {
                minMode = frequencyArray[0];
            }

            if (maxMode == null) {
                maxMode = frequencyArray[length - 1];
            }

            // A stored value that is not an integer skips the command entirely and only prints the
            // stack trace; nothing is released in that case.
            try {
                int minFrequency = Integer.parseInt(minMode);
                int maxFrequency = Integer.parseInt(maxMode);
                frequencyController.setFrequency("setGpu", minFrequency, maxFrequency);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else{
            frequencyController.unsetFrequency("releaseGpu");
        }
    }

    private void applyCpu() {
        boolean isCpuEnabled = Settings.System.getInt(getContext().getContentResolver(), "key_cpu_freq_switch",
                0) == 1;

        // The cluster check comes before the switch check, so with no clusters neither limits nor
        // releases are sent.
        int clusterCount = Math.min(cpuInfo.getClusterCount(), clusterPreferenceCount);

        if (clusterCount <= 0) {
            BrimeTorLog.logError(TAG, "applyCpu invalid cpu cluster count");
            return;
        }

        if (isCpuEnabled) {
            for (int i = 0; i < clusterCount; i++) {
                int clusterId = cpuInfo.getClusterId(i);

                String[] frequencyArray = cpuInfo.getClusterFrequencies(clusterId);

                if (frequencyArray == null || frequencyArray.length <= 0) {
                    BrimeTorLog.logError(TAG, "applyCpu get clusterId = " + clusterId + " frequencies failed");
                    continue;
                }

                int j = i * 2;
                int k = j + 1;

                String minFrequency = Settings.System.getString(getContext().getContentResolver(), modeListKeys[j]);
                if (minFrequency == null) {
                    minFrequency = frequencyArray[0];
                }

                String maxFrequency = Settings.System.getString(getContext().getContentResolver(), modeListKeys[k]);
                if (maxFrequency == null) {
                    maxFrequency = frequencyArray[frequencyArray.length - 1];
                }

                // Both limits for a cluster go in one call keyed by the min list key; with min 600
                // and max 1800 stored for slot 0, this sends setLcpu 600 1800.
                try {
                    int minFrequencyValue = Integer.parseInt(minFrequency);
                    int maxFrequencyValue = Integer.parseInt(maxFrequency);
                    frequencyController.setFrequencyByKey(modeListKeys[j], minFrequencyValue, maxFrequencyValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Releases every slot up to the capped count, including slots that initCpuEntries
            // skipped for missing frequencies.
            for (int i = 0; i < clusterCount; i++) {
                frequencyController.unsetFrequencyByKey(modeListKeys[i * 2]);
            }
        }
    }

    /**
     * Stores the shortcut switch as 1 or 0 and, when it is turned on and pinning is supported,
     * asks the launcher to pin a shortcut with id "Freq" that opens CpuGpuShiftFreqActivity.
     * Turning it off only stores 0 and makes no shortcut call; the stored value is 1 even when
     * pinning is unsupported.
     */
    private void updateShortcut(boolean isChecked) {
        // Update UI status of this item
        shortcutSwitch.setChecked(isChecked);
        Settings.System.putInt(getActivity().getContentResolver(), "key_short_cut_switch", isChecked ? 1 : 0);
        if (isChecked) {
            ShortcutManager shortcutManager = (ShortcutManager) getActivity().getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                String label = getString(R.string.shift_frequnce);
                Intent intent = new Intent(getActivity(), CpuGpuShiftFreqActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(getActivity(), "Freq")
                        .setIcon(Icon.createWithResource(getActivity(), R.drawable.ic_launcher))
                        .setShortLabel(label).setIntent(intent)
                        .build();
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.shiftfreq_preference);
        preferenceScreen = getPreferenceScreen();

        // Shortcut
        shortcutSwitch = (SwitchPreference)findPreference("key_short_cut_switch");

        // Init gpu, cpu entries
        initGpuEntries();
        initCpuEntries();

        // Apply gpu, cpu by default
        applyGpu();
        // Both apply calls run on every creation of the fragment, so reopening the screen resends
        // the stored limits or the release commands.
        applyCpu();

    }

    // On preference changed
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast relies on every listener registered in this class being a ListPreference; the
        // switches arrive through onPreferenceTreeClick instead.
        ListPreference listPreference = (ListPreference)preference;
        String key = listPreference.getKey();

        // The new value is saved before the apply call because applyGpu and applyCpu read
        // Settings.System; any non-GPU key is treated as a CPU list and re-applies all clusters.
        if ("key_gpu_max_mode_list".equals(key) || "key_gpu_min_mode_list".equals(key)){
            Settings.System.putString(getActivity().getContentResolver(), key, String.valueOf(newValue));
            applyGpu();
        } else {
            Settings.System.putString(getActivity().getContentResolver(), key, String.valueOf(newValue));
            applyCpu();
        }

        listPreference.setValue((String)newValue);
        listPreference.setSummary(listPreference.getEntry());
        // Returning false stops the framework from storing the value itself; the value and summary
        // are set by hand just above, after the limits were sent.
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Each switch's current checked state is saved as 1 or 0 before its apply call, which
        // reads it back from Settings.System; the shortcut switch goes through updateShortcut
        // instead.
        if (preference == cpuSwitch) {
            int isCpuEnabled = cpuSwitch.isChecked() ? 1 : 0;
            Settings.System.putInt(getActivity().getContentResolver(), "key_cpu_freq_switch", isCpuEnabled);
            applyCpu();
        } else if (preference == gpuSwitch) {
            int isGpuEnabled = gpuSwitch.isChecked() ? 1 : 0;
            Settings.System.putInt(getActivity().getContentResolver(), "key_gpu_freq_switch", isGpuEnabled);
            applyGpu();
        } else if (preference == shortcutSwitch) {
            updateShortcut(shortcutSwitch.isChecked());
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
