/*
 * Builds a text dump of every live thread from the platform thread MXBean, either into a String or
 * onto a caller-supplied Writer. Each thread gets a header line with its name, id and state, plus
 * any lock it waits on and that lock's owner. Then comes one "at" line per stack frame with the
 * monitors locked at that frame, then any owned synchronizers, and a blank line between threads.
 */
package com.belberen.mad.reporters;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * Writes a jstack-like dump of every live thread: name, id, state, the lock it waits on, its
 * whole stack with the monitors it holds, and the synchronizers it owns.
 */
public class ThreadDumper {
    
    private ThreadDumper() {}
    
    public static String dumpThreadInfo() throws IOException {
        StringWriter writer = new StringWriter();
        dumpThreadInfo(writer);
        return writer.toString();
    }
    
    public static void dumpThreadInfo(Writer writer) throws IOException {
        // Both flags true ask the JVM for locked monitors and synchronizers; with false the two
        // arrays read below would be empty.
        ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        for (ThreadInfo info : threads) {
            writer.write('"' + info.getThreadName() + "\" Id=" + info.getThreadId() + " " +
                    info.getThreadState());
            if (info.getLockName() != null) {
                writer.write(" on " + info.getLockName());
            }
            if (info.getLockOwnerName() != null) {
                writer.write(" owned by \"" + info.getLockOwnerName() + "\" Id=" +
                        info.getLockOwnerId());
            }
            writer.write('\n');
            StackTraceElement[] stack = info.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                writer.write("\tat " + stack[i] + '\n');
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    // A monitor is printed under the frame whose index equals its locked stack
                    // depth, so one taken in the top frame appears after the first "at" line.
                    if (monitor.getLockedStackDepth() == i) {
                        writer.write("\t- locked " + monitor + '\n');
                    }
                }
            }
            LockInfo[] synchronizers = info.getLockedSynchronizers();
            if (synchronizers.length > 0) {
                writer.write("\n\tLocked synchronizers:\n");
                for (LockInfo lock : synchronizers) {
                    writer.write("\t- " + lock + '\n');
                }
            }
            writer.write('\n');
        }
        writer.flush();
    }
}
