/*
 * Checks the monitoring bean's reports before and after ThreadPollingProbe has polled. Before any
 * poll, every CPU report returns a fixed warning and the thread dump shows this test method. After
 * three polls, the covered span of each CPU report grows with the number of polls it takes in.
 */
package com.belberen.mad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belberen.mad.probes.pollers.ThreadPollingProbe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs in a JVM of its own, where ThreadPollingProbe has not polled yet.
 */
public class MadMonitoringInformationTest {
    
    private static long seconds(String report) {
        // The covered span is read from the first line, which has two spaces before the number and
        // ends in CRLF.
        Matcher matcher = Pattern.compile("^Over last  (\\d+) seconds\r\n").matcher(report);
        assertTrue(report, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    @Test
    public void threadDumpAndCpuReportsBeforeAndAfterPolls() throws Exception {
        MadMonitoringMXBean monitoring = MadMonitoringInformation.getInstance();
        String warning = "The polling probe has not run yet!";
        assertEquals(warning, monitoring.dumpThreadCpuUsageAverageWithinOneMinute());
        assertEquals(warning, monitoring.dumpThreadCpuUsageAverageWithinTwoMinutes());
        assertEquals(warning, monitoring.dumpThreadCpuUsageAverageWithinFiveMinutes());
        
        String dump = monitoring.dumpAllThreads();
        assertTrue(dump.contains("\"main\" Id=1 RUNNABLE\n"));
        assertTrue(dump.contains(getClass().getName() + ".threadDumpAndCpuReportsBeforeAndAfterPolls("));

        ThreadPollingProbe probe = new ThreadPollingProbe();
        // Called directly with a null context, not through a scheduler. The three calls are spaced
        // a little over a second apart.
        probe.execute(null);
        Thread.sleep(1100);
        probe.execute(null);
        // Spins the main thread for 1.1 seconds so it uses CPU between the second and third polls.
        // The sqrt result is discarded.
        long end = System.nanoTime() + 1100000000L;
        while (System.nanoTime() < end) {
            Math.sqrt(end);
        }
        probe.execute(null);
        
        String one = monitoring.dumpThreadCpuUsageAverageWithinOneMinute();
        assertTrue(one, one.split("\r\n")[1].endsWith("% TOTAL"));
        assertTrue(one.contains("Thread Name: main\t State: RUNNABLE"));
        // The one-minute report states a span of 0 seconds, and the two-minute one a span of 1
        // second.
        assertEquals(0, seconds(one));
        String two = monitoring.dumpThreadCpuUsageAverageWithinTwoMinutes();
        assertEquals(1, seconds(two));
        // The busy second shows up in the main thread's share over two polls.
        assertTrue(two, !two.split("\r\n")[1].startsWith("0.0%"));
        assertTrue(seconds(monitoring.dumpThreadCpuUsageAverageWithinFiveMinutes()) >= 2);
    }
}
