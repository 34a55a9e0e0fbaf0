/*
 * Turns the kernel's cumulative per-disk counters in /proc/diskstats into per-tick differences for
 * display. The constructor reads the file once through initDevices to fill previous with a
 * baseline for every tracked disk. After that, each isActive call measures the whole seconds since
 * the previous call; when at least one has passed, sample rereads the file, matches each tracked
 * line to previous by disk name, stores one IoDelta per disk in samples and keeps the new
 * counters. samples and deviceCount are public so the view can read them directly.
 */
package com.meizu.brimetor.wukong.monitor;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.meizu.brimetor.wukong.MonitorSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples /proc/diskstats on each active tick and reports, per tracked disk, the change since the
 * previous read. previous keeps the last raw counters of each disk, in the order the disks were
 * first found.
 */
public class IoTracker extends MonitorSource {
  private int intervalSeconds = 0;
  private long lastTime = 0;

  /**
   * Number of tracked disks. It also grows in sample when a new disk passes the filter, and the
   * view uses it both to decide whether to draw and to size itself.
   */
  public int deviceCount = 0;
  private List<DiskStat> previous;
  public List<IoDelta> samples;

  public IoTracker(Context context) {
    super(context);

    initDevices();
    // samples stays null when no disk was found; sample returns before touching it in that case.
    if (deviceCount > 0) {
      samples = new ArrayList<>(deviceCount);
    }
  }

  /**
   * Example: readSectors 1000 at the last read and 1600 now, over a 2 second interval, gives
   * readSectors 600 and readRate 300 sectors per second.
   */
  private IoDelta computeDelta(DiskStat current, DiskStat previous) {
    IoDelta delta = new IoDelta();
    delta.device = current.name;
    delta.readOps = current.readOps - previous.readOps;
    delta.readMerges = current.readMerges - previous.readMerges;
    delta.readSectors = current.readSectors - previous.readSectors;
    delta.writeOps = current.writeOps - previous.writeOps;
    delta.writeMerges = current.writeMerges - previous.writeMerges;
    delta.writeSectors = current.writeSectors - previous.writeSectors;

    delta.readRate = perSecond(delta.readSectors);
    delta.writeRate = perSecond(delta.writeSectors);

    return delta;
  }
  private float perSecond(double value) {
    // With no measured interval, the raw difference is returned undivided.
    if (intervalSeconds <= 0) {
      return (float)value;
    }
    return (float)(value / intervalSeconds);
  }

  /**
   * Returns truncated whole seconds since the previous call, and 0 on the first call. lastTime
   * moves on every call, so a 2500 ms gap gives 2 and a 900 ms gap gives 0.
   */
  private int elapsedSeconds() {
    long time = SystemClock.uptimeMillis();
    int elapsed = 0;
    if (lastTime > 0) {
      elapsed = (int) ((time - lastTime) / 1000);
    }
    lastTime = time;

    return elapsed;
  }

  private void sample() {
    if (deviceCount <= 0) {
      return;
    }

    try {
      // Cleared first so samples holds only the disks seen in this read.
      samples.clear();
      FileReader fileReader = new FileReader("/proc/diskstats");
      BufferedReader bufReader = new BufferedReader(fileReader, 1024);

      String line;
      while ((line = bufReader.readLine()) != null) {
        DiskStat diskStat = parseLine(line);
        if (diskStat != null && isTrackedDevice(diskStat)) {
          // Disks are matched by name. A disk first tracked now starts from its own counters.
          int index = 0;
          // Linear search by name; index ends equal to previous.size() when no stored disk
          // matches.
          while (index < previous.size() && !previous.get(index).name.equals(diskStat.name)) {
            index++;
          }
          if (index == previous.size()) {
            previous.add(diskStat);
            deviceCount++;
          }
          IoDelta delta = computeDelta(diskStat, previous.get(index));
          samples.add(delta);

          // update previous
          previous.set(index, diskStat);
        }
      }

      bufReader.close();
      fileReader.close();
    } catch (IOException e) {
      Log.e("IOTracker", "IOException: " + e.getMessage());
    }
  }

  private void initDevices() {
    // Builds the baseline that the first sample diffs against; deviceCount starts as the number of
    // disks passing isTrackedDevice here.
    previous = new ArrayList<>();

    String line;
    try {
      FileReader fileReader = new FileReader("/proc/diskstats");
      BufferedReader bufReader = new BufferedReader(fileReader, 1024);

      while ((line = bufReader.readLine()) != null) {
        DiskStat diskStat = parseLine(line);
        if (diskStat != null && isTrackedDevice(diskStat)) {
          deviceCount++;
          previous.add(diskStat);
        }
      }

      bufReader.close();
      fileReader.close();
    } catch (IOException e) {
      Log.e("IOTracker","IOException: " + e.getMessage());
    }

  }

  private DiskStat parseLine(String line) {
    if (line == null) {
      return null;
    }

    // Lines are padded with leading spaces, so trimming keeps the major number in field 0 after
    // the split.
    line = line.trim();

    DiskStat diskStat = new DiskStat();
    String[] fields = line.split("\\s+");

    int major = Integer.parseInt(fields[0]);
    diskStat.minor = Integer.parseInt(fields[1]);
    diskStat.name = fields[2];
    diskStat.readOps = Long.parseLong(fields[3]);
    diskStat.readMerges = Long.parseLong(fields[4]);
    diskStat.readSectors = Long.parseLong(fields[5]);
    diskStat.readTime = Long.parseLong(fields[6]);
    diskStat.writeOps = Long.parseLong(fields[7]);
    diskStat.writeMerges = Long.parseLong(fields[8]);
    diskStat.writeSectors = Long.parseLong(fields[9]);
    diskStat.writeTime = Long.parseLong(fields[10]);
    // ignore field 11
    diskStat.ioTime = Long.parseLong(fields[12]);
    diskStat.weightedIoTime = Long.parseLong(fields[13]);

    return diskStat;
  }

  // whole, active disks only; partitions are skipped
  private boolean isTrackedDevice(DiskStat diskStat) {
    // A minor number divisible by 16 marks a whole disk, for example minor 0 or 16; minor 1 fails
    // this test.
    int partitionIndex = diskStat.minor & 0x0f;
    boolean isWholeDisk = partitionIndex == 0;

    boolean isWholeDisk64 = (diskStat.minor & 0x3f) == 0;

    // Disks whose I/O time or weighted I/O time is still zero are left out.
    boolean active = diskStat.ioTime > 0 && diskStat.weightedIoTime > 0;

    // The name patterns also drop partition names such as mmcblk0p1 or sda1, whatever their minor
    // number.
    return (isWholeDisk || isWholeDisk64) && active && diskStat.name != null && !diskStat.name.matches("\\w+p\\d+") && !diskStat.name.matches("^sd\\w\\d+");
  }

  @Override
  public String getText() {
    return "IO";
  }

  @Override
  public boolean isActive() {
    // A tick under one second leaves the previous samples in place and reports inactive.
    int nextIntervalSeconds = elapsedSeconds();
    if (nextIntervalSeconds > 0) {
      intervalSeconds = nextIntervalSeconds;
      sample();
      return true;
    }

    return false;
  }

  // disk device
  private class DiskStat {
    String name;
    int minor = 0;
    long readOps = 0L;
    long readMerges = 0L;
    long readSectors = 0L;
    long readTime = 0L;
    long writeOps = 0L;
    long writeMerges = 0L;
    long writeSectors = 0L;
    long writeTime = 0L;
    long ioTime = 0L;
    long weightedIoTime = 0L;
  }

  // disk ios
  class IoDelta {
    String device;

    long readOps;
    long readMerges;
    long readSectors;

    long writeOps;
    long writeMerges;
    long writeSectors;

    double readRate;
    double writeRate;
  }
}
