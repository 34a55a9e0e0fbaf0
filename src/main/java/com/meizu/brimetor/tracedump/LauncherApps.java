/*
 * Lists the apps that the launcher can start. queryLauncherApps asks the PackageManager for every
 * activity that handles the main action in the launcher category, and turns each one into an
 * AppEntry that carries only its display label and package name. TraceDumpFragment uses the result
 * to fill its package picker. A static list of package names is filled once, when the class is
 * initialized.
 */
package com.meizu.brimetor.tracedump;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class LauncherApps {
    // Known system app packages
    private static ArrayList<String> systemPackages = new ArrayList<>();

    static {
        // Filled once when the class is initialized. The list is private to this class and keeps
        // its entries in insertion order.
        systemPackages.add("com.meizu.flyme.launcher");
        systemPackages.add("com.ruiwei.rv.launcher");
        systemPackages.add("com.android.alarmclock");
        systemPackages.add("com.android.providers.downloads");
        systemPackages.add("com.meizu.filemanager");
        systemPackages.add("com.ruiwei.filemanager");
        systemPackages.add("com.meizu.testdev.woody");
        systemPackages.add("com.android.browser");
        systemPackages.add("com.meizu.compaign");
        systemPackages.add("com.android.soundrecorder");
        systemPackages.add("com.meizu.backup");
        systemPackages.add("com.android.providers.downloads.ui");
        systemPackages.add("com.meizu.flyme.update");
        systemPackages.add("com.ruiwei.rv.update");
        systemPackages.add("com.meizu.net.map");
        systemPackages.add("com.meizu.flyme.wallet");
        systemPackages.add("com.meizu.flyme.xtemui");
        systemPackages.add("com.meizu.feedback");
        systemPackages.add("com.meizu.media.camera");
        systemPackages.add("com.meizu.mstore");
        systemPackages.add("com.ruiwei.mstore");
        systemPackages.add("com.android.mms");
        systemPackages.add("com.meizu.net.search");
        systemPackages.add("com.ruiwei.net.search");
        systemPackages.add("com.meizu.notepaper");
        systemPackages.add("com.meizu.flyme.calculator");
        systemPackages.add("com.ruiwei.rv.calculator");
        systemPackages.add("com.meizu.yellowpage");
        systemPackages.add("com.android.calendar");
        systemPackages.add("com.meizu.safe");
        systemPackages.add("com.ruiwei.safe");
        systemPackages.add("com.meizu.media.reader");
        systemPackages.add("com.ruiwei.media.reader");
        systemPackages.add("com.meizu.flyme.toolbox");
        systemPackages.add("com.ruiwei.rv.toolbox");
        systemPackages.add("com.android.dialer");
        systemPackages.add("com.meizu.media.ebook");
        systemPackages.add("com.meizu.media.music");
        systemPackages.add("com.ruiwei.media.music");
        systemPackages.add("com.meizu.media.video");
        systemPackages.add("com.ruiwei.media.video");
        systemPackages.add("com.meizu.media.gallery");
        systemPackages.add("com.ruiwei.media.gallery");
        systemPackages.add("com.meizu.logreport");
        systemPackages.add("com.meizu.voiceassistant");
        systemPackages.add("com.ruiwei.voiceassistant");
        systemPackages.add("com.meizu.setup");
        systemPackages.add("com.ruiwei.setup");
        systemPackages.add("com.android.settings");
        systemPackages.add("com.meizu.datamigration");
        systemPackages.add("com.ruiwei.datamigration");
        systemPackages.add("com.android.email");
        systemPackages.add("com.meizu.customizecenter");
        systemPackages.add("com.ruiwei.customizecenter");
        systemPackages.add("com.meizu.flyme.gamecenter");
        systemPackages.add("com.ruiwei.rv.gamecenter");
        systemPackages.add("com.meizu.media.life");
        systemPackages.add("com.meizu.flyme.weather");
    }

    /**
     * Never returns null. On any failure the caller gets the entries collected so far, which may
     * be none.
     */
    public static List<AppEntry> queryLauncherApps(PackageManager mPackageManager) {
        List<AppEntry> appInfos = new ArrayList<>();
        try {
            // ACTION_MAIN plus CATEGORY_LAUNCHER matches the activities that appear as icons in
            // the launcher. Flags of 0 add no extra filtering.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(intent, 0);
            // Adds one entry per matching activity, not per package, so an app with two launcher
            // activities appears twice with the same package name. The order follows what
            // queryIntentActivities returns.
            for (ResolveInfo resolveInfo : resolveInfoList) {
                //only need label and package name!
                AppEntry appInfo = new AppEntry();
                // loadLabel resolves the label through the PackageManager, so the text follows the
                // current locale. TraceDumpFragment checks the locale before it reuses a cached
                // list.
                appInfo.setLabel(resolveInfo.loadLabel(mPackageManager).toString());
                appInfo.setPackageName(resolveInfo.activityInfo.packageName);
                appInfos.add(appInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfos;
    }
}
