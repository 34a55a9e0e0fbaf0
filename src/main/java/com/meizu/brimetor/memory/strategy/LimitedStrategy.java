/*
 * Turns the sorted list from the base class into a top-N ranking by keeping only the first limit
 * entries after each sample.
 */
package com.meizu.brimetor.memory.strategy;

import com.meizu.brimetor.memory.monitor.monitorcontroler.ProcessMemoryInfo;

import java.util.ArrayList;

public class LimitedStrategy extends RecordListStrategy {
    private int limit;

    public LimitedStrategy(int limit) {
        needsRefresh = true;
        this.limit = limit;
    }

    public int getType() {
        return MonitorStrategy.ORDER_LIST;
    }

    @Override
    public void sample() {
        super.sample();
        // For example, with limit 5 and 12 entries, the first 5 are kept; a list at or under the
        // limit is left as it is.
        if (entries.size() > limit) {
            ArrayList<ProcessMemoryInfo> newList = new ArrayList<>();
            for (int i = 0; i < limit; i++) {
                newList.add(entries.get(i));
            }
            entries = newList;
        }
    }
}
