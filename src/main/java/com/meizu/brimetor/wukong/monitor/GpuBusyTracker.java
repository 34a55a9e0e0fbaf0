/*
 * Reads the GPU busy percentage on each isActive call and keeps it in busyPercent for GpuBusyView
 * and getText.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;

import app.brimetor.common.hardware.GpuInfo;
import app.brimetor.common.hardware.HardwareInfoFactory;

import com.meizu.brimetor.wukong.MonitorSource;

public class GpuBusyTracker extends MonitorSource {
    private final GpuInfo gpuInfo;
    public float busyPercent = 0.0f;

    public GpuBusyTracker(Context context) {
        super(context);
        gpuInfo = HardwareInfoFactory.getGpuInfo();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getText() {
        return String.format("GPUBUSY{\"gpu\": %.2f}", this.busyPercent);
    }

    @Override
    public boolean isActive() {
        this.busyPercent = this.gpuInfo.getBusy();
        // A reading of exactly -1.0 marks the source inactive, yet that value is still stored in
        // busyPercent.
        return Float.compare(this.busyPercent, -1.0f) != 0;
    }
}
