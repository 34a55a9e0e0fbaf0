/*
 * Exercises the process-selection strategies against one fixed process table, installed through
 * ProcessesShadow before each test. Each test calls sample() and then reads either the flat
 * entries list or the lists in entriesByKey. The last test repeats sample and report into the
 * shared ProcessMemoryRecorder and checks the tick window that recorder keeps.
 */
package com.meizu.brimetor.memory.strategy;

import static org.junit.Assert.assertEquals;

import com.meizu.brimetor.memory.ProcessesShadow;
import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessesShadow.class)
public class StrategiesTest {
    @Before
    public void processes() {
        // Each row is name, pid and memory: com.game 300_000, system 150_000, com.mail 90_000,
        // com.game:push 40_000. Every expected order and cut below follows from these sizes.
        ProcessesShadow.set(new Object[]{"com.game", 11, 300_000}, new Object[]{"com.game:push", 12, 40_000},
                new Object[]{"com.mail", 21, 90_000}, new Object[]{"system", 1, 150_000});
    }

    private static List<String> names(List<ProcessMemoryInfo> entries) {
        List<String> names = new ArrayList<>();
        for (ProcessMemoryInfo entry : entries) {
            names.add(entry.processName);
        }
        return names;
    }

    /**
     * Flattens every keyed list into a sorted set, so the assertions ignore key order and repeated
     * names.
     */
    private static TreeSet<String> keyedNames(KeyedStrategy strategy) {
        strategy.sample();
        TreeSet<String> names = new TreeSet<>();
        for (ArrayList<ProcessMemoryInfo> list : strategy.entriesByKey.values()) {
            names.addAll(names(list));
        }
        return names;
    }

    @Test
    public void topNKeepsTheLargestByPss() {
        LimitedStrategy strategy = new LimitedStrategy(2);
        strategy.sample();
        // With a limit of 2, the two largest are com.game (300_000) and system (150_000), in
        // descending order.
        assertEquals(Arrays.asList("com.game", "system"), names(strategy.entries));
        assertEquals(300_000, strategy.entries.get(0).totalMemory);
    }

    @Test
    public void overNMbKeepsThoseAtOrAboveTheThreshold() {
        // com.mail at exactly 90_000 is kept, so the bound is inclusive. com.game:push at 40_000
        // is dropped.
        ThresholdStrategy strategy = new ThresholdStrategy(90);
        strategy.sample();
        assertEquals(Arrays.asList("com.game", "system", "com.mail"), names(strategy.entries));
    }

    @Test
    public void byPackageTakesEveryProcessOfThePackage() {
        ProcessListStrategy strategy = new ProcessListStrategy(new ArrayList<>(Arrays.asList("com.game")));
        assertEquals(new TreeSet<>(Arrays.asList("com.game", "com.game:push")), keyedNames(strategy));
    }

    @Test
    public void byNameTakesOnlyThatProcess() {
        // The exact name matches the push process only, not its parent com.game. "gone" matches no
        // process and adds nothing.
        KeyedStrategy strategy = new KeyedStrategy(new ArrayList<>(Arrays.asList("com.game:push", "gone")));
        assertEquals(new TreeSet<>(Arrays.asList("com.game:push")), keyedNames(strategy));
    }

    @Test
    public void theTopActivityFollowsTheForegroundPackage() {
        // Expected to give the same two processes as selecting the com.game package.
        assertEquals(new TreeSet<>(Arrays.asList("com.game", "com.game:push")), keyedNames(new CurrentProcessStrategy()));
    }

    @Test
    public void theWindowKeepsOnePointPerTick() {
        com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryRecorder recorder =
                com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryRecorder.getInstance();
        // The recorder is a singleton shared across tests, so it is reset before counting ticks.
        recorder.reset();
        LimitedStrategy strategy = new LimitedStrategy(1);
        for (int i = 0; i < 70; i++) {
            strategy.sample();
            strategy.report();
        }
        ArrayList<Integer> ticks = recorder.getSortedSamples().get(0).tickIndices;
        // A set the same size as the list means no tick index appears twice.
        assertEquals(new TreeSet<>(ticks).size(), ticks.size());
        // The newest point is expected in the window's last slot, at window size minus one.
        assertEquals(Integer.valueOf(recorder.getWindowSize() - 1), ticks.get(ticks.size() - 1));
    }
}
