package app.brimetor.common.hardware;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the cores and their clusters from the Linux cpufreq files under /sys/devices/system/cpu.
 * A cluster is a cpufreq policy, named by its first core. A missing file reads as nothing: no
 * cores, no clusters, null frequencies.
 */
public class CpuInfo {
    /** The phone's /sys, or the folder that the PHONE_SYS setting names in its place. */
    public static final String SYS_DIR = System.getenv("PHONE_SYS") == null ? "/sys/" : System.getenv("PHONE_SYS") + "/";
    private static final String CPU_DIR = SYS_DIR + "devices/system/cpu/";
    // The cores and clusters a device has do not change while it runs, so they are listed once.
    private final List<Integer> coreIds = listIds(CPU_DIR, "cpu");
    private final List<Integer> clusterIds = listIds(CPU_DIR + "cpufreq", "policy");

    private static List<Integer> listIds(String dir, String prefix) {
        List<Integer> ids = new ArrayList<>();
        String[] names = new File(dir).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix) && name.length() > prefix.length()
                        && TextUtils.isDigitsOnly(name.substring(prefix.length()))) {
                    ids.add(Integer.parseInt(name.substring(prefix.length())));
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    static String readLine(String path) {
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath());
            return lines.isEmpty() ? null : lines.get(0).trim();
        } catch (IOException e) {
            return null;
        }
    }

    public int getClusterCount() {
        return clusterIds.size();
    }

    /** The id of the cluster at this position, or -1. */
    public int getClusterId(int index) {
        return index >= 0 && index < clusterIds.size() ? clusterIds.get(index) : -1;
    }

    /** The frequencies (kHz) the cluster can run at, lowest first, or null. */
    public String[] getClusterFrequencies(int clusterId) {
        String line = readLine(CPU_DIR + "cpufreq/policy" + clusterId + "/scaling_available_frequencies");
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        return line.split("\\s+");
    }

    public int getCoreCount() {
        return coreIds.size();
    }

    /** The id of the core at this position, or -1. */
    public int getCoreId(int index) {
        return index >= 0 && index < coreIds.size() ? coreIds.get(index) : -1;
    }

    /** A core without an online file (as cpu0 often is) is always online. */
    public boolean isCoreOnline(int coreId) {
        if (!new File(CPU_DIR + "cpu" + coreId).isDirectory()) {
            return false;
        }
        String online = readLine(CPU_DIR + "cpu" + coreId + "/online");
        return online == null || online.equals("1");
    }

    /** The core's current frequency in kHz, or null. */
    public String getCurFreq(int coreId) {
        return readLine(CPU_DIR + "cpu" + coreId + "/cpufreq/scaling_cur_freq");
    }
}
