/*
 * Samples the compositor's frame counter through a raw binder transaction on each isActive call
 * and turns the change in the counter into frames per second. The result is kept in the public fps
 * field, which FpsView draws and getText reports as a small JSON-like string.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.brimetor.ServiceManagerHelper;

import com.meizu.brimetor.wukong.MonitorSource;

public class FpsTracker extends MonitorSource {
    /**
     * The last computed rate; it keeps its previous value when the service is missing or the call
     * fails.
     */
    public float fps = 0.0f;
    private int lastFrameCount = 0;
    /**
     * The previous sample, which the next call compares against to get the rate.
     */
    private long lastTimeNanos = 0;
    private IBinder surfaceFlinger;

    public FpsTracker(Context context) {
        super(context);
        surfaceFlinger = ServiceManagerHelper.getService("SurfaceFlinger");
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getText() {
        return String.format("FPS{\"fps\": %.2f}", fps);
    }

    @Override
    public boolean isActive() {
        try {
            if (surfaceFlinger != null) {
                Parcel reply = Parcel.obtain();
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                // transaction 1013 replies with the current frame counter
                surfaceFlinger.transact(1013, data, reply, 0);
                int frameCount = reply.readInt();
                long now = System.nanoTime();
                // Frames since the last sample divided by the elapsed nanoseconds, scaled to
                // seconds; e.g. 120 frames in 2000000000 ns gives 60.0.
                fps = (float) ((frameCount - lastFrameCount) * 1.0E9 / (now - lastTimeNanos));
                lastFrameCount = frameCount;
                lastTimeNanos = now;
                reply.recycle();
                data.recycle();
            }
            // A missing SurfaceFlinger binder still reports active and leaves fps unchanged.
            return true;
        } catch (RemoteException e) {
            Log.w("FpsTracker", "get fps fail: " + e.getMessage());
            return false;
        }
    }
}
