/*
 * Maps a setting key to a popup layout, inflates that layout under the given parent without
 * attaching it, and returns null for an unknown key. The root of each layout must be a BasePopup
 * subclass, because the result is cast to it.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ruiwei.brimetor.R;

public class PopupFactory {
    public static BasePopup createPopup(String name, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int resid = 0;
        BasePopup popup = null;
        if ( "key_top_activity".equals(name)) {
            resid = R.layout.top_activity_popup;
        } else if ( "key_rank_processes".equals(name)) {
            resid = R.layout.rank_processes_popup;
        } else if ( "key_large_processes".equals(name) ) {
            resid = R.layout.large_processes_popup;
        } else if ( "key_list_packages".equals(name)) {
            resid = R.layout.list_packages_popup;
        } else if ( "key_list_processes".equals(name)) {
            resid = R.layout.list_processes_popup;
        } else if ("key_about".equals(name) ) {
            resid = R.layout.about_popup;
        }
        // resid is still 0 for an unrecognised key, so nothing is inflated and null is returned.
        if (resid != 0) {
            popup = (BasePopup) inflater.inflate(resid, parent, false);
        }
        return popup;
    }
}
