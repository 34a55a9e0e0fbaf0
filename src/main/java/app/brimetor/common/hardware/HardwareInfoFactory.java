package app.brimetor.common.hardware;

/**
 * Gives the CPU and GPU information of this device.
 */
public class HardwareInfoFactory {
    private static final CpuInfo cpuInfo = new CpuInfo();
    private static final GpuInfo gpuInfo = new GpuInfo();

    public static CpuInfo getCpuInfo() {
        return cpuInfo;
    }

    public static GpuInfo getGpuInfo() {
        return gpuInfo;
    }
}
