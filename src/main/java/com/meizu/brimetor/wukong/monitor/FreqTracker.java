/*
 * Polls the current GPU frequency and the per-core CPU frequencies on each isActive call. It
 * stores them in public fields that GpuFreqView draws and getText serializes. The core count is
 * read once, at construction. Every poll rebuilds the online set and then the frequency map, so
 * cores that are offline or fail to read are absent from cpuFreqs.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import app.brimetor.common.hardware.CpuInfo;
import app.brimetor.common.hardware.GpuInfo;
import app.brimetor.common.hardware.HardwareInfoFactory;
import app.brimetor.CommonUtil;

import com.meizu.brimetor.wukong.MonitorSource;

import java.util.HashMap;
import java.util.HashSet;

public class FreqTracker extends MonitorSource {
    private final CpuInfo cpuInfo = HardwareInfoFactory.getCpuInfo();
    public int cpuCount;
    /**
     * Keyed by core index 0..cpuCount-1, not by hardware core id.
     */
    public HashMap<Integer, Long> cpuFreqs = new HashMap<>(10);
    private final GpuInfo gpuInfo = HardwareInfoFactory.getGpuInfo();
    public long gpuFreq;
    public HashSet<Integer> onlineCpus = new HashSet<>(10);

    public FreqTracker(Context context) {
        super(context);
        // Fixed for the tracker's lifetime; the loops never look past this count.
        this.cpuCount = readCpuCount();
    }

    private void refreshCpuFreqs() {
        this.cpuFreqs.clear();
        // A core whose reading throws NumberFormatException is logged and left out of the map.
        for (Integer num : this.onlineCpus) {
            try {
                this.cpuFreqs.put(num, Long.valueOf(this.cpuInfo.getCurFreq(num)));
            } catch (NumberFormatException e) {
                Log.e("FreqTracker", "getCpuFreqs num = " + num + " failed");
            }
        }
    }

    private int readCpuCount() {
        return this.cpuInfo.getCoreCount();
    }

    private boolean updateOnlineCpus() {
        this.onlineCpus.clear();
        for (int i = 0; i < this.cpuCount; i++) {
            // Online state is checked through the hardware core id, but the loop index is what
            // gets stored.
            if (this.cpuInfo.isCoreOnline(this.cpuInfo.getCoreId(i))) {
                this.onlineCpus.add(i);
            }
        }
        return true;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getText() {
        // Builds the data object with one entry per core; missing cores are written as 0.0 and
        // entries are separated by commas without spaces. With two cores the result looks like
        // FREQ{"gpu": g, "cpu": {"num": 2, "data": {"cpu0": a,"cpu1": 0.0}}}.
        StringBuilder cpuBuf = new StringBuilder("\"data\": {");
        for (int i = 0; i < this.cpuCount; i++) {
            cpuBuf.append("\"cpu");
            cpuBuf.append(i);
            cpuBuf.append("\": ");
            if (this.cpuFreqs.containsKey(i)) {
                cpuBuf.append(String.format("%.2f", CommonUtil.bytesToMegaFloat(this.cpuFreqs.get(i))));
            } else {
                cpuBuf.append(0.0f);
            }
            if (i != this.cpuCount - 1) {
                cpuBuf.append(",");
            }
        }
        cpuBuf.append("}");
        return String.format("FREQ{\"gpu\": %d, \"cpu\": {\"num\": %d, %s}}", this.gpuFreq, this.cpuCount, cpuBuf.toString());
    }

    @Override
    public boolean isActive() {
        String gpuFreqStr = this.gpuInfo.getCurFreq();
        try {
            // An unparsable GPU reading keeps the previous gpuFreq.
            this.gpuFreq = Long.valueOf(gpuFreqStr).longValue();
        } catch (NumberFormatException e) {
            Log.e("FreqTracker", "get gpu freq on fail!");
        }
        // updateOnlineCpus always returns true, so the frequencies are refreshed on every poll,
        // and isActive itself always reports true.
        if (updateOnlineCpus()) {
            refreshCpuFreqs();
        }
        return true;
    }
}
