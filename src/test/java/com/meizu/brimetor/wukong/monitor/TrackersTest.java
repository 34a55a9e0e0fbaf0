/*
 * Robolectric tests that hold each tracker's readings against the host's own /proc files, read
 * again here by value(). ShadowSystemClock moves Robolectric's clock to set the interval between a
 * tracker's readings, so rates can be checked exactly. Counters that keep rising in real time are
 * bracketed between a read just before and one just after the tracker's call. The CPU and load
 * tests install ProcFilesShadow so that Process's hidden /proc readers have a body.
 */
package com.meizu.brimetor.wukong.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The trackers' readings against the same /proc files as read here. */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Field number field of the first line of file whose field keyField is key. */
    private static long value(String file, int keyField, String key, int field) throws IOException {
        // Lines are trimmed and split on colons and whitespace, so "MemTotal:  16318480 kB" gives
        // MemTotal, 16318480, kB, and field 1 is the number; in /proc/diskstats the device is
        // field 2 and sectors read field 5, and "cpu" matches only the summed line of /proc/stat,
        // not cpu0. The length check skips lines too short for the field.
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] fields = line.trim().split("[:\\s]+");
            if (fields.length > field && fields[keyField].equals(key)) {
                return Long.parseLong(fields[field]);
            }
        }
        throw new AssertionError(key + " not in " + file);
    }

    private static void inRange(long value, long low, long high) {
        assertTrue(low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    @Test
    public void memoryIsReadFromMeminfo() throws Exception {
        MemTracker mem = new MemTracker(context);
        // Unlike the rate trackers below, MemTracker has a reading on its first call; totals don't
        // change while the host runs, so they must match exactly.
        assertTrue(mem.isActive());
        assertEquals(value("/proc/meminfo", 0, "MemTotal", 1), mem.total);
        assertEquals(value("/proc/meminfo", 0, "SwapTotal", 1), mem.swapTotal);
        // Used must be exactly total minus free, with nothing else subtracted.
        assertEquals(mem.total - mem.free, mem.used);
        assertTrue(mem.getText().startsWith("MEM{\"size\":{\"total\": " + mem.total + ","));
    }

    @Test
    public void vmRatesAreCounterChangesPerSecond() throws Exception {
        VmTracker vm = new VmTracker(context);
        assertFalse(vm.isActive());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The host's counter keeps rising, so the tracker's value is bracketed by reads just
        // before and after its call.
        long ctxtBefore = value("/proc/stat", 0, "ctxt", 1);
        assertTrue(vm.isActive());
        inRange(vm.prevContextSwitches, ctxtBefore, value("/proc/stat", 0, "ctxt", 1));
        // The first rate covers the whole counter, over the 2 seconds since the first call.
        assertEquals(vm.prevContextSwitches / 2, vm.contextSwitches);

        long ctxt = vm.prevContextSwitches;
        long pageIn = vm.prevPageIn;
        // One virtual second later, each rate is the plain change since the last reading.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        long pageInBefore = value("/proc/vmstat", 0, "pgpgin", 1);
        assertTrue(vm.isActive());
        inRange(vm.prevPageIn, pageInBefore, value("/proc/vmstat", 0, "pgpgin", 1));
        assertEquals(vm.prevContextSwitches - ctxt, vm.contextSwitches);
        // Pages of 4 kB.
        assertEquals((vm.prevPageIn - pageIn) * 4, vm.pageIn);

        // A call under a second later reads nothing; the next, 1.9 s after the last read, divides
        // by 1.9.
        ctxt = vm.prevContextSwitches;
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertFalse(vm.isActive());
        // A real sleep gives up the CPU, so the host's context-switch counter rises before the
        // next read, as the check below needs.
        Thread.sleep(20);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1400));
        assertTrue(vm.isActive());
        assertTrue(vm.prevContextSwitches - ctxt > 1);
        // Worked: a rise of 3800 switches over 1.9 s gives 2000; the cast truncates.
        assertEquals((long) ((vm.prevContextSwitches - ctxt) / 1.9), vm.contextSwitches);
    }

    @Test
    public void diskRatesAreSectorChangesOfWholeDisks() throws Exception {
        IoTracker io = new IoTracker(context);
        assertFalse(io.isActive());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(io.isActive());
        for (int i = 0; i < io.deviceCount; i++) {
            IoTracker.IoDelta delta = io.samples.get(i);
            // Whole disks only, not their partitions.
            assertFalse(delta.device.matches("\\w+p\\d+|sd\\w\\d+"));
            // The sectors read in the interval can't exceed the disk's total since boot.
            inRange(delta.readSectors, 0, value("/proc/diskstats", 2, delta.device, 5));
            // As in VmTracker, the first call returns false and the reading 2 s later halves each
            // sector change.
            assertEquals(delta.readSectors / 2.0, delta.readRate, 0.001);
            assertEquals(delta.writeSectors / 2.0, delta.writeRate, 0.001);
        }
    }

    @Test
    public void diskRatesShowInKilobytesASecond() {
        IoTracker io = new IoTracker(context);
        // IoDelta is an inner class, so it is made from this tracker; fields left unset stay 0 and
        // show as the four zero columns.
        IoTracker.IoDelta delta = io.new IoDelta();
        delta.device = "vda";
        delta.readRate = 1000;
        delta.writeRate = 300;
        io.deviceCount = 1;
        io.samples = new java.util.ArrayList<>(java.util.Collections.singletonList(delta));
        // Sectors of 512 bytes, two to a kB.
        String shown = com.meizu.brimetor.DrawnText.of(new IoView(context, io));
        // Worked: 1000 sectors/s read shows as 500 and 300 written as 150.
        assertTrue(shown, shown.contains("vda  0     0     0     0     500      150"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ProcFilesShadow.class)
    public void cpuTimesAreChangesOfProcStatInMilliseconds() throws Exception {
        LocalCpuTracker cpu = new LocalCpuTracker();
        // Idle is read on both sides of each isAvailable call, so the tracker's interval lies
        // between the inner pair and the outer pair.
        long idleBefore = value("/proc/stat", 0, "cpu", 4);
        assertTrue(cpu.isAvailable());
        long idleBetween = value("/proc/stat", 0, "cpu", 4);
        // Busy for 300 ms, so at least this process has CPU time between the two readings.
        for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) {
            Thread.onSpinWait();
        }
        long idleAfterwards = value("/proc/stat", 0, "cpu", 4);
        assertTrue(cpu.isAvailable());
        CpuTracker.CpuStat stat = cpu.getCpuStat();
        // Ticks of 10 ms since the first reading.
        inRange(stat.idle, (idleAfterwards - idleBetween) * 10, (value("/proc/stat", 0, "cpu", 4) - idleBefore) * 10);
        // The total must equal the sum of exactly these six fields.
        assertEquals(stat.user + stat.system + stat.iowait + stat.irq + stat.softirq + stat.idle, cpu.getTotalTime());
        assertTrue(cpu.getProcessCount() > 0);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ProcFilesShadow.class)
    public void loadIsReadFromLoadavg() throws Exception {
        TempTracker temp = new TempTracker(context);
        // The result is ignored; the call is there only to take a reading.
        temp.isActive();
        String[] load = Files.readAllLines(Paths.get("/proc/loadavg")).get(0).split(" ");
        // The third field of /proc/loadavg is the 15-minute average; the 0.05 tolerance allows for
        // the file changing between the two reads.
        assertEquals(Float.parseFloat(load[2]), temp.load15.floatValue(), 0.05);
    }
}
