/*
 * Settings screen for the instant-current monitor, with an on/off switch and a choice of update
 * interval. Both values live in Settings.System under key_instant_current_switch and
 * key_show_cale_time, and the fragment writes them itself rather than relying on preference
 * storage. Each resume rereads the controller state and the saved interval, so the screen reflects
 * changes made elsewhere.
 */
package com.meizu.brimetor.instant_current;

import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.brimetor.instant_current.monitor.MonitorController;
import com.ruiwei.brimetor.R;

public class InstantCurrentFragment extends PreferenceFragment
  implements Preference.OnPreferenceChangeListener
{
  private ListPreference listPreference;
  private SwitchPreference switchPreference;

  private void updateMonitorService() {
    MonitorController.getInstance().applySwitch();
  }

  private void startMonitorService() {
    // The controller is given a context before applySwitch runs.
    MonitorController.getInstance().setContext(getActivity());
    MonitorController.getInstance().applySwitch();
  }

  private void updateShowTime(String interval) {
    Settings.System.putString(getActivity().getContentResolver(), "key_show_cale_time", interval);
    this.listPreference.setValue(interval);
    // The summary follows the value just set and shows its entry label.
    this.listPreference.setSummary(this.listPreference.getEntry());
  }

  private void refreshPreferences() {
    // The switch shows on only if the controller reports enabled and the setting is 1. Because
    // setSwitchState writes back, a disabled controller also resets the stored flag to 0.
    boolean state = MonitorController.getInstance().isEnabled() && Settings.System.getInt(getActivity().getContentResolver(), "key_instant_current_switch", 0) == 1;
    setSwitchState(state);
    String timePeriod = MonitorController.readShowInterval(getActivity());
    updateShowTime(timePeriod);
  }

  private void setSwitchState(boolean checked) {
    this.switchPreference.setChecked(checked);
    ContentResolver cr = getActivity().getContentResolver();
    Settings.System.putInt(cr, "key_instant_current_switch", 
      checked ? 1 : 0);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.instant_current);
    this.switchPreference = ((SwitchPreference)findPreference("key_instant_current_switch"));
    this.listPreference = ((ListPreference)findPreference("key_show_cale_time"));
    this.listPreference.setOnPreferenceChangeListener(this);
    startMonitorService();
  }

  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (preference == this.listPreference) {
      updateShowTime(newValue.toString());
    }
    // Returning false stops the framework from storing the value. updateShowTime has already
    // written it to Settings and set it on the list.
    return false;
  }

  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    if (preference == this.switchPreference) {
      boolean checked = this.switchPreference.isChecked();
      // The setting is written before applySwitch, so it is already in place when the controller
      // acts.
      setSwitchState(checked);
      updateMonitorService();
    }
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

  public void onResume() {
    super.onResume();
    refreshPreferences();
  }
}
