package app.brimetor.common.hardware;

import android.text.TextUtils;

/**
 * Reads the GPU's frequencies and load from its kgsl files. A missing file reads as nothing.
 */
public class GpuInfo {
    private static final String GPU_DIR = CpuInfo.SYS_DIR + "class/kgsl/kgsl-3d0/";

    /** The frequencies (Hz) the GPU can run at, or null. */
    public String[] getFrequencies() {
        String line = CpuInfo.readLine(GPU_DIR + "gpu_available_frequencies");
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        return line.split("\\s+");
    }

    /** The current frequency in Hz, or null. */
    public String getCurFreq() {
        return CpuInfo.readLine(GPU_DIR + "gpuclk");
    }

    /** The busy percentage, or -1 when there is no reading. */
    public float getBusy() {
        String line = CpuInfo.readLine(GPU_DIR + "gpu_busy_percentage");
        if (line == null) {
            return -1;
        }
        try {
            return Float.parseFloat(line.replace("%", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
