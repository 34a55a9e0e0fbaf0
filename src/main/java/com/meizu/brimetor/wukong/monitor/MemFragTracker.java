/*
 * Reads the kernel's extfrag unusable_index debug file on each isActive call and averages the last
 * eleven numbers of each line. It stores each line's percentage in fragIndexes and an overall
 * average in fragAverage. MemFragView draws both, and getText reports the average. A read or parse
 * failure makes isActive return false.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import app.brimetor.common.hardware.CpuInfo;

import com.meizu.brimetor.wukong.MonitorSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class MemFragTracker extends MonitorSource {
    private static final String FRAG_PATH = CpuInfo.SYS_DIR + "kernel/debug/extfrag/unusable_index";
    public float fragAverage = 0.0f;
    public HashMap<String, Float> fragIndexes = new HashMap<>();

    public MemFragTracker(Context context) {
        super(context);
    }

    private boolean readFragIndex() {
        // The map is cleared first, so after a failed read it holds only the lines parsed before
        // the error.
        this.fragIndexes.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(FRAG_PATH));
            int count = 0;
            double total = 0.0d;
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    // the last 11 fields are averaged and stored under the field just before them
                    String[] fields = line.split(" ");
                    double fragIndex = 0.0d;
                    for (int i = 0; i < 11; i++) {
                        // Fields are counted from the end of the line; a line with fewer than 12
                        // space-separated fields throws, and the whole read fails.
                        fragIndex += Double.parseDouble(fields[fields.length - (1 + i)]);
                    }
                    String order = fields[fields.length - 12];
                    total += fragIndex / 11.0d;
                    count++;
                    // E.g. eleven values of 0.5 sum to 5.5, average 0.5 and are stored as 50.0; a
                    // later line with the same key replaces the earlier one.
                    this.fragIndexes.put(order, (float) (fragIndex / 11.0d * 100.0d));
                } else {
                    // The average of the per-line averages, as a percent; an empty file leaves
                    // count at 0, which makes the result NaN.
                    this.fragAverage = (float) (total / count * 100.0d);
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("FragTracker", "get mem frag fail, path=" + FRAG_PATH);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("FragTracker", "close file fail, path=" + FRAG_PATH);
                }
            }
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getText() {
        return String.format("FRAG{\"frag\":%.2f}", this.fragAverage);
    }

    @Override
    public boolean isActive() {
        return readFragIndex();
    }
}
