/*
 * Implements the Tracker interface by forwarding each call over binder to the "processinfo"
 * service, looked up once when the object is created. Every query writes the
 * "android.os.IProcessInfoService" interface token, transacts with its own code, calls
 * readException, and reads one reply value. When the service is missing or a RemoteException
 * occurs it logs and returns a default: 0, null, an empty CpuStat or false. Settings live on the
 * service as a bit mask. Getters refresh the local copy with readFlags before testing a bit, while
 * setters change the local copy and send the whole mask with writeFlags.
 */
package com.meizu.brimetor.wukong.monitor;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.brimetor.ServiceManagerHelper;
import com.meizu.brimetor.wukong.monitor.CpuTracker.CpuStat;
import com.meizu.brimetor.wukong.monitor.CpuTracker.ProcessInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker that fetches CPU usage data from the system "processinfo" binder service.
 * Flags: 1 = memory, 2 = pids, 4 = cpusets, 8 = detail mode.
 */
public class ProxyCpuTracker extends Tracker
{
    /**
     * Local copy of the service's flag mask, current only as of the last readFlags or successful
     * writeFlags.
     */
    private int flags = 0;
    /**
     * Looked up during field initialization; when it is null, every call skips the transaction and
     * returns its default.
     */
    private IBinder binder = ServiceManagerHelper.getService("processinfo");
    /**
     * Converts one service reply map into ProcessInfo; an empty map yields null, and pss and the
     * rel_ times are parsed from their string values.
     */
    private ProcessInfo parseProcess(Map<String, String> map) {
        ProcessInfo p = null;
        if (!map.isEmpty()) {
            int pid = Integer.parseInt(map.get("pid"));
            String name = map.get("name");
            String parentName = map.get("pName");
            long pss = Long.parseLong(map.get("pss"));
            String cpuset = map.get("cpuset");
            int userTime = Integer.parseInt(map.get("rel_utime"));
            int systemTime = Integer.parseInt(map.get("rel_stime"));
            p = new ProcessInfo(pid);
            p.name = name;
            p.threadName = parentName;
            p.memory = pss;
            p.group = cpuset;
            p.userTime = userTime;
            p.systemTime = systemTime;
        }
        return p;
    }

    public ProxyCpuTracker() {
        if (binder != null) {
            Log.i("MzSysCpuTrackerProxy", "get processinfo success");
        } else {
            Log.w("MzSysCpuTrackerProxy", "get processinfo fail");
        }
    }

    @Override
    public int getProcessCount() {
        int result = 0;
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                // Reply carries the process count as an int; threads use the same layout under
                // transaction 8.
                binder.transact(7, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the result is
                // read.
                reply.readException();
                result = reply.readInt();
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return result;
    }

    @Override
    public int getThreadCount() {
        int result = 0;
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                binder.transact(8, data, reply, 0);
                reply.readException();
                result = reply.readInt();
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return result;
    }

    @Override
    public String getLabel() {
        // The service provides no label, so this tracker always reports an empty one.
        return "";
    }

    @Override
    public String getMode() {
        readFlags();
        // Bit 8 set means detail mode; a cleared bit, or a failed read that leaves the cached mask
        // unchanged, is reported from the cached value.
        return hasFlag(8) ? MODE_DETAIL : MODE_SIMPLE;
    }

    @Override
    public CpuStat getCpuStat() {
        CpuStat s = new CpuStat();
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                binder.transact(5, data, reply, 0);
                reply.readException();
                // The service returns aggregate times as a map whose mRel* values are unboxed as
                // Long.
                Map stat = reply.readHashMap(HashMap.class.getClassLoader());
                s.user = (Long) stat.get("mRelUserTime");
                s.iowait = (Long) stat.get("mRelIoWaitTime");
                s.idle = (Long) stat.get("mRelIdleTime");
                s.irq = (Long) stat.get("mRelIrqTime");
                s.softirq = (Long) stat.get("mRelSoftIrqTime");
                s.system = (Long) stat.get("mRelSystemTime");
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return s;
    }

    @Override
    public long getTotalTime() {
        long result = 0;
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                binder.transact(6, data, reply, 0);
                reply.readException();
                result = reply.readLong();
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return result;
    }

    @Override
    public ProcessInfo getProcess(int i) {
        ProcessInfo p = null;
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                // The index is passed straight to the service, which decides which process it
                // names.
                data.writeInt(i);
                binder.transact(9, data, reply, 0);
                reply.readException();
                Map map = reply.readHashMap(HashMap.class.getClassLoader());
                p = parseProcess(map);
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return p;
    }

    @Override
    public ProcessInfo getThread(int i) {
        ProcessInfo p = null;
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                data.writeInt(i);
                binder.transact(10, data, reply, 0);
                reply.readException();
                Map map = reply.readHashMap(HashMap.class.getClassLoader());
                p = parseProcess(map);
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return p;
    }

    @Override
    public boolean isCsEnabled() {
        readFlags();
        return hasFlag(4);
    }

    @Override
    public boolean isPidEnabled() {
        readFlags();
        return hasFlag(2);
    }

    @Override
    public boolean isMemEnabled() {
        readFlags();
        return hasFlag(1);
    }

    @Override
    public void setMode(String mode) {
        // Only the local copy is changed before the write, so the mask sent is built from the last
        // read or written value; calling readFlags first sends the service's current bits.
        setFlag(8, mode.equals(MODE_DETAIL));
        writeFlags(flags);
    }

    @Override
    public void setCsEnabled(boolean enabled) {
        setFlag(4, enabled);
        writeFlags(flags);
    }

    @Override
    public void setPidEnabled(boolean enabled) {
        setFlag(2, enabled);
        writeFlags(flags);
    }

    @Override
    public void setMemEnabled(boolean enabled) {
        setFlag(1, enabled);
        writeFlags(flags);
    }

    @Override
    public boolean isAvailable() {
        boolean result = false;
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                // The service reports availability as a single boolean.
                binder.transact(11, data, reply, 0);
                reply.readException();
                result = reply.readBoolean();
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return result;
    }

    /**
     * clearFlags and setFlags change only the local copy; writeFlags must follow for the service
     * to see them.
     */
    public void clearFlags(int flags) {
        this.flags &= ~flags;
    }

    public void setFlags(int flags) {
        this.flags |= flags;
    }

    /**
     * Returns the previous cached mask when the binder is missing or the call fails.
     */
    public int readFlags() {
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                binder.transact(4, data, reply, 0);
                reply.readException();
                flags = reply.readInt();
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
        return this.flags;
    }

    /**
     * True only when every bit of flag is set; with flags 5, hasFlag(4) is true and hasFlag(2) is
     * false.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void writeFlags(int flags) {
        try {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("android.os.IProcessInfoService");
                data.writeInt(flags);
                binder.transact(3, data, reply, 0);
                reply.readException();
                // The local copy takes the new mask only after the service accepted the write.
                this.flags = flags;
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            Log.w("MzSysCpuTrackerProxy", "get data fail: " + e.getMessage());
        }
    }

    /**
     * Sets or clears the bits in flag on the local copy only.
     */
    public void setFlag(int flag, boolean value) {
        if (value) {
            setFlags(flag);
        } else {
            clearFlags(flag);
        }
    }
}
