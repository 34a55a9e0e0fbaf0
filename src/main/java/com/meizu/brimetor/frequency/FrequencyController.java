/*
 * Sends frequency limits to the com.meizu.pps SystemEventService by building a "dumpsys activity
 * service ... perf" command line and running it through ShellUtils.execCommand. The ByKey methods
 * map a preference key to a cluster command name (setLcpu, setBcpu, setPcpu, setGpu, or the
 * matching release command) and delegate to setFrequency or unsetFrequency. Results are only
 * logged: no method returns or throws on a failed command, so callers cannot tell whether a limit
 * was applied.
 */
package com.meizu.brimetor.frequency;

import android.text.TextUtils;

import app.brimetor.BrimeTorLog;
import app.brimetor.ShellUtils;

public class FrequencyController {

    private static final String TAG = "FrequencyController";

    /**
     * For example, setFrequency("setGpu", 300, 800) runs "... perf setGpu 300 800"; cmd is
     * inserted as given, with no check on its content or on min not exceeding max.
     */
    public void setFrequency(String cmd, int minFrequency, int maxFrequency) {
        String fullCmd = String.format("dumpsys activity service com.ruiwei.pps/com.meizu.pps.SystemEventService perf %s %d %d", cmd, minFrequency, maxFrequency);
        BrimeTorLog.logDebug(TAG, "setFrequency fullCmd = " + fullCmd);

        ShellUtils.CommandResult result = ShellUtils.execCommand(fullCmd, false, true, null);
        BrimeTorLog.logDebug(TAG, "setFrequency errorMsg = " + result.errorMsg);
        BrimeTorLog.logDebug(TAG, "setFrequency result = " + result.exitCode);
        BrimeTorLog.logDebug(TAG, "setFrequency successMsg = " + result.successMsg);
    }

    public void setFrequencyByKey(String key, int minFrequency, int maxFrequency) {
        if (TextUtils.isEmpty(key)) {
            BrimeTorLog.logError(TAG, "setFrequencyByKey empty key");
            return;
        }

        String cmd;

        boolean match = false;

        // The substring tests run in this order and the first match wins, so
        // "key_big_cpu_min_mode_list" gives setBcpu, and a key that names no CPU cluster but
        // contains "gpu" gives setGpu.
        if (key.contains("little_cpu")) {
            cmd = "setLcpu";
            match = true;
            setFrequency(cmd, minFrequency, maxFrequency);
        } else if (key.contains("big_cpu")) {
            cmd = "setBcpu";
            match = true;
            setFrequency(cmd, minFrequency, maxFrequency);
        } else if (key.contains("prime_cpu")) {
            cmd = "setPcpu";
            match = true;
            setFrequency(cmd, minFrequency, maxFrequency);
        } else if (key.contains("gpu")) {
            cmd = "setGpu";
            match = true;
            setFrequency(cmd, minFrequency, maxFrequency);
        }

        if (!match) {
            BrimeTorLog.logError(TAG, "setFrequencyByKey key = " + key + " not handled");
        }
    }

    /**
     * Sends only the release command name with no frequency arguments, e.g. "... perf releaseGpu".
     */
    public void unsetFrequency(String cmd) {
        String fullCmd = String.format("dumpsys activity service com.ruiwei.pps/com.meizu.pps.SystemEventService perf %s", cmd);
        BrimeTorLog.logDebug(TAG, "unsetFrequency fullCmd = " + fullCmd);

        ShellUtils.CommandResult result = ShellUtils.execCommand(fullCmd, false, true, null);
        BrimeTorLog.logDebug(TAG, "unsetFrequency errorMsg = " + result.errorMsg);
        BrimeTorLog.logDebug(TAG, "unsetFrequency result = " + result.exitCode);
        BrimeTorLog.logDebug(TAG, "unsetFrequency successMsg = " + result.successMsg);
    }

    /**
     * Uses the same substring order as setFrequencyByKey but has no empty-key guard, so the key
     * must be non-null.
     */
    public void unsetFrequencyByKey(String key) {
        String cmd;

        boolean match = false;

        if (key.contains("little_cpu")) {
            match = true;
            cmd = "releaseLcpu";
            unsetFrequency(cmd);
        } else if (key.contains("big_cpu")) {
            match = true;
            cmd = "releaseBcpu";
            unsetFrequency(cmd);
        } else if (key.contains("prime_cpu")) {
            match = true;
            cmd = "releasePcpu";
            unsetFrequency(cmd);
        } else if (key.contains("gpu")) {
            match = true;
            cmd = "releaseGpu";
            unsetFrequency(cmd);
        }

        if (!match) {
            BrimeTorLog.logError(TAG, "unsetFrequencyByKey key = " + key + " not handled");
        }
    }
}
