/*
 * Maps a strategy type and the start intent to a MonitorStrategy that feeds the process chart. Any
 * type not listed, including the current-process one, gives a CurrentProcessStrategy. The rank and
 * threshold cases fall back to 9 and 60 when the intent lacks the extra, and the list cases
 * receive whatever list the intent holds, possibly null.
 */
package com.meizu.brimetor.memory.monitor.monitorcontroler;

import android.content.Context;
import android.content.Intent;

import com.meizu.brimetor.memory.strategy.CurrentProcessStrategy;
import com.meizu.brimetor.memory.strategy.KeyedStrategy;
import com.meizu.brimetor.memory.strategy.LimitedStrategy;
import com.meizu.brimetor.memory.strategy.MonitorStrategy;
import com.meizu.brimetor.memory.strategy.ProcessListStrategy;
import com.meizu.brimetor.memory.strategy.ThresholdStrategy;

public class MonitorFactory
{
    public static MonitorStrategy createSource(int type, Context context, Intent intent)
    {
        switch (type)
        {
        default:
            return new CurrentProcessStrategy();
        case MonitorStrategy.ORDER_LIST:
            return new LimitedStrategy(intent.getIntExtra("key_rank_processes", 9));
        case MonitorStrategy.THRES_LIST:
            return new ThresholdStrategy(intent.getIntExtra("key_large_processes", 60));
        case MonitorStrategy.PROC_LIST:
            return new ProcessListStrategy(intent.getStringArrayListExtra("key_list_packages"));
        case MonitorStrategy.NAME_LIST:
            return new KeyedStrategy(intent.getStringArrayListExtra("key_list_processes"));
        }
    }
}
