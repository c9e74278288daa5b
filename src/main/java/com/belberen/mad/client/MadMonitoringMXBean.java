package com.belberen.mad.client;

import javax.management.MXBean;

/**
 * MXBean that allows retrieval of thread dumps.
 */
@MXBean
public interface MadMonitoringMXBean {
    
    /**
     * Create a formatted thread dump for all the threads in the JVM.
     * 
     * @return the thread dump
     */
    public String dumpAllThreads();

    /**
     * Dump the thread cpu usage for one minute
     */
    public String dumpThreadCpuUsageAverageWithinOneMinute();
    
    /**
     * Dump the thread cpu usage for two minutes
     */
    public String dumpThreadCpuUsageAverageWithinTwoMinutes();
    
    /**
     * Dump the thread cpu usage for five minutes
     */
    public String dumpThreadCpuUsageAverageWithinFiveMinutes();
}
