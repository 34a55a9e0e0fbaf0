/*
 * Keeps a snapshot of system memory from /proc/meminfo and of page-cache refaults from
 * /proc/vmstat. Each isActive call rereads both files and derives used memory and used swap by
 * subtraction. It then computes thrashing as the growth in refaults since the previous call,
 * relative to the file pages counted at that call. getText formats the meminfo figures as a
 * JSON-like string, and the view reads the public fields directly.
 */
package com.meizu.brimetor.wukong.monitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.meizu.brimetor.wukong.MonitorSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemTracker extends MonitorSource {
  /**
   * Values are stored as /proc/meminfo prints them, in kB.
   */
  public long total;
  public long used;
  public long free;
  public long available;
  public long buffers;
  public long cached;
  public long active;
  public long inactive;

  public long swapTotal;
  public long swapUsed;
  public long swapFree;
  public long swapCached;

  /**
   * Refaults since the previous call per 100 file pages; stays 0 until two reads have been made.
   */
  public long thrashing;

  private long activeFile;
  private long inactiveFile;

  private long refaults;

  public MemTracker(Context context) {
    super(context);

    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    am.getMemoryInfo(memoryInfo);
  }

  /**
   * Stops at the line parseMeminfoLine reports as SwapFree, so keys printed after it are not read;
   * returns false only on an I/O error.
   */
  private boolean readMeminfo() {
    boolean isOk = true;
    String       line;

    try
    {
      FileReader      fileReader = new FileReader("/proc/meminfo");
      BufferedReader  bufReader  = new BufferedReader(fileReader, 2048);

      while ((line = bufReader.readLine()) != null) {
        if (parseMeminfoLine(line)) {
          break;
        }
      }

      bufReader.close();
      fileReader.close();
    } catch (IOException e) {
      Log.e("MemTracker","IOException: " + e.getMessage());
      isOk = false;
    }

    return isOk;
  }

  private boolean readVmstat() {
    boolean isOk = true;
    String       line;

    try
    {
      FileReader      fileReader = new FileReader("/proc/vmstat");
      BufferedReader  bufReader  = new BufferedReader(fileReader, 2048);

      while ((line = bufReader.readLine()) != null) {
        if (parseVmstatLine(line)) {
          break;
        }
      }

      bufReader.close();
      fileReader.close();
    } catch (IOException e) {
      Log.e("MemTracker","IOException: " + e.getMessage());
      isOk = false;
    }

    return isOk;
  }

  /**
   * A line such as "MemTotal:  3891232 kB" splits into the key MemTotal and the number before the
   * unit, 3891232.
   */
  private boolean parseMeminfoLine(String line) {
    String[] split = line.split(":");
    String key = split[0];

    String valueStr = split[1].trim();
    int start = valueStr.indexOf(" ");
    long value = Long.parseLong(valueStr.substring(0, start));

    switch (key) {
      case "MemTotal":
        total = value;
        break;
      case "MemFree":
        free = value;
        break;
      case "MemAvailable":
        available = value;
        break;
      case "Buffers":
        buffers = value;
        break;
      case "Cached":
        cached = value;
        break;
      case "Active":
        active = value;
        break;
      case "Inactive":
        inactive = value;
        break;
      case "SwapTotal":
        swapTotal = value;
        break;
      case "SwapFree":
        swapFree = value;
        break;
      case "SwapCached":
        swapCached = value;
        break;
      default:
        break;
    }

    return key.equals("SwapFree");
  }

  /**
   * Each line is a name and a number separated by one space, for example "nr_active_file 52000".
   * Returning true at workingset_refault ends the read.
   */
  private boolean parseVmstatLine(String line) {
    String[] split = line.split(" ");
    String key = split[0];
    long value = Long.parseLong(split[1].trim());

    switch (key) {
      case "nr_inactive_file":
        inactiveFile = value;
        break;
      case "nr_active_file":
        activeFile = value;
        break;
      case "workingset_refault":
        refaults = value;
        break;
      default:
        break;
    }
    return key.equals("workingset_refault");
  }

  @SuppressLint("DefaultLocale")
  @Override
  public String getText() {
    return String.format("MEM{" +
      "\"size\":{\"total\": %d, \"used\": %d, \"free\": %d, \"buffers\": %d, \"cached\": %d, \"active\": %d, \"inactive\": %d}, " +
        "\"swap\":{\"total\": %d, \"used\": %d, \"free\": %d, \"cached\": %d}" +
      "}",
      total, used, free,
      buffers, cached, active, inactive,
      swapTotal, swapUsed, swapFree, swapCached);
  }

  @Override
  public boolean isActive() {
    // Taken before rereading so that thrashing compares this read with the last one.
    long prevFiles = activeFile + inactiveFile;
    long prevRefaults = refaults;

    if (!readMeminfo()) {
      return false;
    }

    if (!readVmstat()) {
      return false;
    }

    used = total - free;
    swapUsed = swapTotal - swapFree;

    // On the first call prevFiles is 0 and thrashing is left unchanged. Example: 50000 file pages
    // before and refaults up by 1000 gives 100 * 1000 / 50000 = 2, using integer division.
    if (prevFiles > 0) {
      thrashing = 100 * (refaults - prevRefaults) / prevFiles;
    }

    return true;
  }
}
