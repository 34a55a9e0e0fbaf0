/*
 * Refreshes the temperature and load fields each time isActive runs. On a sprd SoC with a non-null
 * ThermalHelper result, both temperatures come from that result. Otherwise each temperature is
 * read from a sysfs file, and a second path is tried when the first gives 0. Both routes end in
 * updateLoad, which parses /proc/loadavg into a reused buffer. getText formats the fields and
 * passes the temperatures through CommonUtil.scaleToFloat.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import app.brimetor.CommonUtil;
import app.brimetor.ProcessHelper;
import app.brimetor.SystemPropertiesHelper;
import app.brimetor.ThermalHelper;
import app.brimetor.common.hardware.CpuInfo;

import com.meizu.brimetor.wukong.MonitorSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Samples CPU and PCB temperatures plus the three load averages. getText and TempView read the
 * public fields after update.
 */
public class TempTracker extends MonitorSource {
    // Three space-terminated fields, each parsed as a float.
    private static final int[] loadFormat = new int[]{16416, 16416, 16416};
    /**
     * Read once when the class is initialized and shared by all instances; isActive compares it
     * with "sprd" to choose the temperature source.
     */
    private static final String socVendor = SystemPropertiesHelper.getWithDefault("ro.soc.vendor", "");
    /**
     * Raw readings, scaled only when formatted. A value of 0 also marks a failed or empty read,
     * and it sends isActive to the fallback path.
     */
    public long cpuTemp = 0;
    public long pcbTemp = 0;
    /**
     * Built from floats, so each holds the float's exact binary value: 0.52f becomes
     * 0.519999980926513671875, which %.2f still prints as 0.52.
     */
    public BigDecimal load1 = new BigDecimal(0);
    public BigDecimal load5 = new BigDecimal(0);
    public BigDecimal load15 = new BigDecimal(0);
    private final float[] loadBuffer = new float[3];

    public TempTracker(Context context) {
        super(context);
    }

    private void updateLoad() {
        float[] loads = loadBuffer;
        // When readProcFile returns false, the three loads keep their previous values.
        if (ProcessHelper.readProcFile("/proc/loadavg", loadFormat, null, null, loads)) {
            BigDecimal newLoad1 = new BigDecimal(loads[0]);
            BigDecimal newLoad5 = new BigDecimal(loads[1]);
            BigDecimal newLoad15 = new BigDecimal(loads[2]);
            if (newLoad1.compareTo(load1) != 0 || newLoad5.compareTo(load5) != 0 || newLoad15.compareTo(load15) != 0) {
                load1 = newLoad1;
                load5 = newLoad5;
                load15 = newLoad15;
            }
        }
    }

    /**
     * Returns the first line as a long, and 0 for an empty file or an IOException; isActive treats
     * that 0 as no reading.
     */
    private long readTempFile(String path) {
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 512);
            long value = 0;
            String line = bufferedReader.readLine();
            if (null != line) {
                value = Long.parseLong(line);
            }
            bufferedReader.close();
            fileReader.close();
            return value;
        } catch (IOException exception) {
            Log.e("TempTracker", "IOException: " + exception.getMessage());
            return 0;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getText() {
        return String.format("TEMP{\"temp\": {\"cpu\": %.1f, \"pcb\": %.1f}, \"load\": {\"load1\": %.2f, \"load5\": %.2f, \"load15\": %.2f}}",
                CommonUtil.scaleToFloat(cpuTemp), CommonUtil.scaleToFloat(pcbTemp), load1, load5, load15);
    }

    @Override
    public boolean isActive() {
        int[] result;
        // On sprd SoCs the temperatures come from the thermal helper.
        if ("sprd".equals(socVendor) && null != (result = ThermalHelper.getInstance().getBoardAndSocTemperatures())) {
            pcbTemp = result[0];
            cpuTemp = result[1];
            // Called here too because the early return skips the updateLoad call at the end.
            updateLoad();
            return true;
        }
        pcbTemp = readTempFile(CpuInfo.SYS_DIR + "class/meizu/pcb_temp/temp");
        if (pcbTemp == 0) {
            pcbTemp = readTempFile(CpuInfo.SYS_DIR + "class/meizu/pcb_temp/pcb_temp");
        }

        cpuTemp = readTempFile(CpuInfo.SYS_DIR + "class/meizu/cpu_temp/temp");
        if (cpuTemp == 0) {
            cpuTemp = readTempFile(CpuInfo.SYS_DIR + "class/thermal/thermal_zone1/temp");
        }

        updateLoad();
        return true;
    }
}
