/*
 * Base for memory monitors: each one is sampled and then reported, and it identifies itself with
 * one of the type constants below.
 */
package com.meizu.brimetor.memory.strategy;

public abstract class MonitorStrategy {
    public static final int CUR_PROC = 0;       //当前前台进程
    public static final int NAME_LIST = 4;      //指定进程
    public static final int THRES_LIST = 2;     //根据占用内存阈值
    public static final int PROC_LIST = 3; //指定应用
    public static final int ORDER_LIST = 1;     //根据内存排行

    public MonitorStrategy() {
    }

    /**
     * Subclasses that do not override this report -1; NativeMemoryStrategy is one of them.
     */
    public int getType(){
        return -1;
    }

    public abstract void sample();

    public abstract void report();
}
