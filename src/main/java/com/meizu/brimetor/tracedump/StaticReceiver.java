/*
 * Handles storage and trace-dump control broadcasts by writing to the default shared preferences.
 * Storage-low and storage-OK set isStorageLow to true or false. The start action turns auto mode
 * on and starts the auto-detect service, or only shows a toast if auto mode is already on. With a
 * packagename extra, it also stores the package and the enableScreenCap flag and sets
 * returnPending. The stop action clears auto mode, resets the package to "Foreground", turns
 * screencap off and stops the service.
 */
package com.meizu.brimetor.tracedump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class StaticReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor;
        SharedPreferences mPref;

        // For every broadcast, whatever its action, getPerfDirectory is called with the trace dump
        // folder whenever the manager's screencapEnabled is false.
        if(!TraceDumpManager.getInstance().screencapEnabled){
            TraceDumpManager.getInstance().getPerfDirectory("Performance/TraceDump");
        }
        final String action = intent.getAction();

        if(Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)){

            mPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = mPref.edit();
            editor.putBoolean("isStorageLow", true);
            editor.apply();
        }else if(Intent.ACTION_DEVICE_STORAGE_OK.equals(action)){
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = mPref.edit();
            editor.putBoolean("isStorageLow", false);
            editor.apply();
        }else if("flyme.intent.action.START_TRACEDUMP_AUTO".equals(action)){
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = mPref.edit();

            if(TraceDumpPrefs.isAutoModeOn(context)){
                Toast.makeText(context, "tracedump already in auto mode!", Toast.LENGTH_SHORT).show();
            }else {
                editor.putBoolean("key_auto_mode", true);
                // key_auto_mode is written to the editor here but only applied at the end of this
                // branch, after the service start call.
                TraceDumpManager.getInstance().startAutoDetectService(context);
            }


            // The package override is stored even when auto mode was already on; enableScreenCap
            // is false when the extra is absent.
            if(intent.getStringExtra("packagename") != null){
                editor.putString("key_package_name",intent.getStringExtra("packagename"));
                editor.putBoolean("key_screencap",intent.getBooleanExtra("enableScreenCap",false));
                TraceDumpManager.getInstance().returnPending = true;
            }

            editor.apply();

        }else if("flyme.intent.action.STOP_TRACEDUMP_AUTO".equals(action)){
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = mPref.edit();
            // Resets the three keys that the start action can set, then stops the service.
            editor.putBoolean("key_auto_mode", false);
            editor.putString("key_package_name","Foreground");
            editor.putBoolean("key_screencap",false);
            editor.apply();
            TraceDumpManager.getInstance().stopAutoDetectService(context);

        }

    }
}
