/*
 * Abstract data source behind a MonitorView; isActive decides between interval redraws and
 * one-second polling.
 */
package com.meizu.brimetor.wukong;

import android.content.Context;

public abstract class MonitorSource {
    protected Context context;

    public MonitorSource(Context context) {
        this.context = context;
    }

    public abstract boolean isActive();
    public abstract String getText();
}
