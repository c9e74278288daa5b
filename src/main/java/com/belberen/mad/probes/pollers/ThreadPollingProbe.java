/*
 * Samples per-thread CPU time on each scheduled Quartz run and turns the samples into CPU
 * percentages for reports. execute moves five static snapshot slots one step older and fills the
 * newest one. Each slot is an uptime plus a map of thread id to CPU nanoseconds. getReport and
 * getThreadCpuUsage compare live CPU times against one slot without changing any slot, and all
 * three hold the class lock while touching the slots. Until the first poll finishes, the older
 * slot maps are null and both readers return early; that first poll fills them with copies of its
 * own snapshot.
 */
package com.belberen.mad.probes.pollers;

import com.belberen.mad.annotations.PollingInterval;
import com.belberen.mad.annotations.ProbeGroup;
import com.belberen.mad.annotations.ProbeName;
import com.belberen.mad.annotations.ProbeType;
import com.belberen.mad.probes.PollingProbe;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz runs execute on the PollingInterval schedule; DisallowConcurrentExecution keeps two polls
 * of this job from overlapping, and the class lock in execute also excludes the static readers.
 */
@ProbeGroup("com.belberen.mad")
@ProbeType("Threads")
@ProbeName("cpu-percentage")
@PollingInterval(60)
@DisallowConcurrentExecution
public class ThreadPollingProbe extends PollingProbe
{

    static {
        // Read once when the class loads; if thread CPU time measurement is off, polls do nothing
        // and reports only carry a message, even if measurement is switched on later.
        _isCpuTimeEnabled = true;
        final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        if(!bean.isThreadCpuTimeEnabled()) {
            _isCpuTimeEnabled = false;
        }
        // Stamps all five uptime slots with the load-time uptime and creates only an empty newest
        // map.
        init();
        _intervalCount = 0;
        _threadBean = ManagementFactory.getThreadMXBean();
        _numProcessors = Runtime.getRuntime().availableProcessors();
    }   

    private static boolean _isCpuTimeEnabled;
    /**
     * Counts finished polls; zero marks the state where the 2m to 5m maps may still be null.
     */
    private static long _intervalCount;
    /**
     * Uptime in milliseconds at each of the last five polls, newest in the 1m slot; each poll
     * moves every value one slot older, so the 1m slot is the latest poll rather than a point a
     * minute ago.
     */
    private static long _prevUptime1m;
    private static long _prevUptime2m;
    private static long _prevUptime3m;
    private static long _prevUptime4m;
    private static long _prevUptime5m;
    /**
     * Thread id to cumulative CPU nanoseconds taken at the poll matching the same-numbered uptime;
     * a thread started after a slot's poll has no entry in it.
     */
    private static Map<Long, Long> _prevThreadCpuTimes1m;
    private static Map<Long, Long> _prevThreadCpuTimes2m;
    private static Map<Long, Long> _prevThreadCpuTimes3m;
    private static Map<Long, Long> _prevThreadCpuTimes4m;
    private static Map<Long, Long> _prevThreadCpuTimes5m;
    
    private static ThreadMXBean _threadBean;
    private static final int _numProcessors;
    
    /**
     * Enum for the possible length of the interval for how much
     * CPU data to return.
     */
    public enum ReportSpan {
        /**
         * Data for just the most recent minute
         */
        ONE,
        /**
         * Data for just the most recent 2 minutes
         */
        TWO,
        /**
         * Data for the most recent 5 minutes.
         */
        FIVE;
    }

    @Override
    public void execute(JobExecutionContext executionCtx)
            throws JobExecutionException 
    {
        if(_isCpuTimeEnabled) {
            // Under the class lock, so reports never see a poll half done.
            synchronized (ThreadPollingProbe.class) {
                getAllThreadData(true);
                // Incremented after getAllThreadData returns, so fillInitialTimes ran inside it on
                // the first poll while the count was still zero.
                _intervalCount++;
            }
        }

    }
    
    /**
     * Gets the Cpu Report. This holds the % of Cpu used out of the total cpu available
     * to all threads over the requested interval span,
     * and information regarding each thread's Cpu usage over that span.
     * @param intervalSpan The length of the interval to report on.
     * @return The report of Cpu usage.
     */
    public static synchronized CpuReport getReport(ReportSpan intervalSpan) {
        // Both early results carry a zero total and span ONE whatever span was requested.
        if(_isCpuTimeEnabled && _intervalCount == 0) {
            return new CpuReport(0.0, "The polling probe has not run yet!", 0, ReportSpan.ONE);
        }
        else if(! _isCpuTimeEnabled) {
            return new CpuReport(0.0, "Thread CPU time is not enabled. Cannot calculate CPU usage.", 0, ReportSpan.ONE);
        }
        else {
            double sum = 0.0;
            
            // With recordData false this only lists the current thread ids; the slots are read,
            // not shifted.
            List<ThreadData> results = getAllThreadData(false);
            for(ThreadData data : results) {
                // parseData stores each thread's percent, name and state on the object, which the
                // sort and toString below rely on.
                sum += data.parseData(intervalSpan);
            }

            // Reverse order puts established threads before new ones, each group by percent
            // descending, with ties by name ascending.
            Collections.sort(results, Collections.reverseOrder());
            
            StringBuilder b = new StringBuilder();

            for(ThreadData data : results) {
                if(data != null) {
                    b.append(data.toString() + "\n");
                }
            }
            double totalPercent = round(sum, 2, BigDecimal.ROUND_HALF_UP);
            // The read time is the uptime now; getFormattedReport subtracts a slot uptime from it
            // to print the window length.
            return new CpuReport(totalPercent, b.toString(), ManagementFactory.getRuntimeMXBean().getUptime(), intervalSpan);
        }   
    }
    

    /**
     * Method for getting cpu utilization for a specific thread.
     * The utilization is specified as percentage of available cpu 
     * available to ALL threads. Therefore if 4 processors are present
     * then the maximum value that will be returned is 25.
     * This is done so that all CPU utilization is measured with the same scale.
     * 
     * @param threadId The id of the thread to get usage for.
     * @param span The length of the interval to measure over.
     * @return The utilization, or null if the thread's CPU time is not available
     */
    public static synchronized Double getThreadCpuUsage(Long threadId, ReportSpan span)
    {
        // Returns early before the first poll, because the 2m to 5m maps are still null and
        // parseData would dereference them. With CPU time disabled, null is returned below.
        if(_isCpuTimeEnabled && _intervalCount == 0) {
            return 0.0;
        }
        
        // getThreadCpuTime gives -1 when the thread is not alive or measurement is off, which maps
        // to null here.
        final double cpuTime = _threadBean.getThreadCpuTime(threadId);
        
        if(!_isCpuTimeEnabled || cpuTime  == -1) {
            return null;
        }
        
        // This object is not recorded anywhere; parseData looks its id up in the slot maps, and a
        // thread missing from every usable slot goes through the guess path.
        final ThreadData td = new ThreadData(threadId);
        
        return td.parseData(span);
    }
    
    /**
     * Called by the poller with recordData true and by getReport with false.
     */
    private static List<ThreadData> getAllThreadData(boolean recordData) {
        if(recordData) {
            // Shifted oldest-first so each value moves one slot older before the 1m slot is
            // overwritten; the old 5m values are dropped.
            _prevUptime5m = _prevUptime4m;
            _prevUptime4m = _prevUptime3m;
            _prevUptime3m = _prevUptime2m;
            _prevUptime2m = _prevUptime1m;
            _prevUptime1m = ManagementFactory.getRuntimeMXBean().getUptime();
            
            _prevThreadCpuTimes5m = _prevThreadCpuTimes4m;
            _prevThreadCpuTimes4m = _prevThreadCpuTimes3m;
            _prevThreadCpuTimes3m = _prevThreadCpuTimes2m;
            _prevThreadCpuTimes2m = _prevThreadCpuTimes1m;
            // A fresh map rather than a cleared one, because the 2m slot now holds the previous
            // map.
            _prevThreadCpuTimes1m = new HashMap<Long, Long>();
        }

        // Ids of threads alive at this moment; a thread that ends before updateData runs is still
        // stored, with CPU time -1.
        long[] threadIds = _threadBean.getAllThreadIds();

        List<ThreadData> allThreadData = new ArrayList<ThreadData>();
        for(long threadId : threadIds) {
            ThreadData t = new ThreadData(threadId);
            allThreadData.add(t);
            if(recordData) {
                t.updateData();
            }
        }
        // True only during the first poll, since the readers return early while the count is zero.
        if(_intervalCount == 0) {
            fillInitialTimes();
        }
        return allThreadData;
    }
    
    private static void init() {
        final long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        
        _prevUptime1m = uptime;
        _prevUptime2m = uptime;
        _prevUptime3m = uptime;
        _prevUptime4m = uptime;
        _prevUptime5m = uptime;
        
        // The 2m to 5m maps are created later by fillInitialTimes on the first poll.
        _prevThreadCpuTimes1m = new HashMap<Long, Long>();
    }


    /**
     * Gives every older slot its own copy of the first poll's CPU times, so each span has a
     * baseline from the first poll onward.
     */
    private static void fillInitialTimes() {
        _prevThreadCpuTimes5m = new HashMap<Long, Long>(_prevThreadCpuTimes1m);
        _prevThreadCpuTimes4m = new HashMap<Long, Long>(_prevThreadCpuTimes1m);
        _prevThreadCpuTimes3m = new HashMap<Long, Long>(_prevThreadCpuTimes1m);
        _prevThreadCpuTimes2m = new HashMap<Long, Long>(_prevThreadCpuTimes1m);
    }
    
    /**
     * Rounds a double precision floating point number to the specified
     * number of decimal places.
     * @param unrounded The number to round.
     * @param precision The number of decimal places to preserve.
     * @param roundingMode The BigDecimal rounding mode constant
     * @return The rounded number
     */
    public static double round(double unrounded, int precision, int roundingMode)
    {
        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below
        // that, rounds half-up to 2.67, not 2.68.
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, roundingMode);
        return rounded.doubleValue();
    }

    /**
     * Per-thread sample and result: updateData records into the newest slot, parseData computes
     * and stores the percentage for a span, and the stored fields drive ordering and display.
     */
    private static final class ThreadData implements Comparable<ThreadData>{
        private Long _threadId;
        private Double _percent;
        private Thread.State _state;
        private String _name;

        public ThreadData(Long threadId) {
            _threadId = threadId;
            _percent = 0.0;
        }

        private void updateData() {
            // Cumulative CPU nanoseconds since the thread started, or -1 if it has ended; either
            // value goes into the newest map.
            Long curProcessTime = _threadBean.getThreadCpuTime(_threadId);
            _prevThreadCpuTimes1m.put(_threadId, curProcessTime);
            
            // Null when the thread is no longer alive.
            ThreadInfo info = _threadBean.getThreadInfo(_threadId.longValue());
            
            if(info != null) {
                _name = info.getThreadName();
                _state = info.getThreadState();
            }
            else {
                _name = "DEAD";
                _state = Thread.State.TERMINATED;
            }
        }

        private double parseData(ReportSpan intervalSpan) {
            double percent = 0.0;
            Long prevProcessTime;
            long prevUptime;
            // ONE compares with the latest poll, so its window runs from that poll to now; TWO and
            // FIVE use the second and fifth most recent polls.
            if(intervalSpan == ReportSpan.TWO) {
                prevProcessTime = _prevThreadCpuTimes2m.get(_threadId);
                prevUptime = _prevUptime2m;
            }
            else if(intervalSpan == ReportSpan.FIVE) {
                prevProcessTime = _prevThreadCpuTimes5m.get(_threadId);
                prevUptime = _prevUptime5m;
            }
            else {
                prevProcessTime = _prevThreadCpuTimes1m.get(_threadId);
                prevUptime = _prevUptime1m;
            }
            boolean found = true;
            // No sample in the chosen slot means the thread started after that poll; FIVE falls
            // back to the oldest slot that has one, TWO to the 1m slot, and ONE has no younger
            // slot.
            if(prevProcessTime == null) {
                // Marks the result as covering a shorter window, shown with an asterisk and sorted
                // after established threads.
                _isNew = true;
                if(intervalSpan == ReportSpan.FIVE) {
                    if(_prevThreadCpuTimes4m.get(_threadId) == null) {
                        if(_prevThreadCpuTimes3m.get(_threadId) == null) {
                            if(_prevThreadCpuTimes2m.get(_threadId) == null) {
                                if(_prevThreadCpuTimes1m.get(_threadId) == null) {
                                    found = false;
                                }
                                else {
                                    prevProcessTime = _prevThreadCpuTimes1m.get(_threadId);
                                    prevUptime = _prevUptime1m;
                                }
                            }
                            else {
                                prevProcessTime = _prevThreadCpuTimes2m.get(_threadId);
                                prevUptime = _prevUptime2m;
                            }
                        }
                        else {
                            prevProcessTime = _prevThreadCpuTimes3m.get(_threadId);
                            prevUptime = _prevUptime3m;
                        }
                    }
                    else {
                        prevProcessTime = _prevThreadCpuTimes4m.get(_threadId);
                        prevUptime = _prevUptime4m;
                    }

                }
                else if(intervalSpan == ReportSpan.TWO) {
                    if(_prevThreadCpuTimes1m.get(_threadId) == null) {
                        found = false;
                    }
                    else {
                        prevProcessTime = _prevThreadCpuTimes1m.get(_threadId);
                        prevUptime = _prevUptime1m;
                    }
                }
                else {
                    found = false;
                }
                
                if(found) {
                    percent = calculatePercent(prevUptime, prevProcessTime, false);
                }
                else {
                    // Guess path: the thread started after the latest poll, so its whole CPU time
                    // is spread over half the time since that poll. Example: 3 s of CPU 40 s after
                    // the poll on 4 processors gives 3e9 / (10000 × 20000 × 4) = 3.75.
                    percent = calculatePercent(_prevUptime1m, 0L, true);
                }
            }
            else {
                percent = calculatePercent(prevUptime, prevProcessTime, false);
            }

            _percent = percent;
            
            // Refreshed here because getReport builds objects without updateData, so name and
            // state would otherwise be null for toString and compareTo.
            ThreadInfo info = _threadBean.getThreadInfo(_threadId.longValue());
            
            if(info != null) {
                _name = info.getThreadName();
                _state = info.getThreadState();
            }
            else {
                _name = "DEAD";
                _state = Thread.State.TERMINATED;
            }
            
            return percent;
        }
        
        private double calculatePercent(long prevUptime, Long prevProcessTime, boolean guess) {
            double percent = 0.0;
            long curProcessTime = _threadBean.getThreadCpuTime(_threadId);
            final long curUptime = ManagementFactory.getRuntimeMXBean().getUptime();
            
            // -1 means the thread has ended or cannot be measured; it counts as zero.
            if(curProcessTime == -1) {
                return 0.0;
            }
            
            if(guess) {
                _uptimeSpan = (curUptime - prevUptime) / 2;
                percent = (double) curProcessTime / (10000L * _uptimeSpan * _numProcessors);
            }
            else {
                long upTimeSpan = curUptime - prevUptime;
                // Kept for the "over N seconds" text in toString.
                _uptimeSpan = upTimeSpan;
                
                // Zero or negative spans and CPU differences give zero instead of dividing by zero
                // or going negative.
                if(prevProcessTime != null && upTimeSpan > 0) {
                    long cpuDiff = curProcessTime - prevProcessTime;
                    if(cpuDiff > 0) {
                        // CPU nanoseconds over elapsed milliseconds: dividing by 1,000,000
                        // converts the units and multiplying by 100 gives a percent, which folds
                        // into 10000. Example: 30 s of CPU (3e10 ns) over 60,000 ms on 4
                        // processors gives 3e10 / 2.4e9 = 12.5.
                        percent = (double) cpuDiff / (10000L * upTimeSpan * _numProcessors);
                    }
                }
            }
            return percent;
        }

        @Override
        public String toString() { 
            String s = null;
            if(_isNew) {
                // Only new threads show their window, in whole seconds truncated from the
                // _uptimeSpan milliseconds.
                s = String.format("%4.2f%%* (over %d seconds)\t Thread Name: %s\t State: %s\t ID: %d", 
                        round(_percent, 2, BigDecimal.ROUND_HALF_UP),
                        (int)(_uptimeSpan / 1000),
                        _name, _state, _threadId);
            }
            else{
                s = String.format("%4.2f%%\t Thread Name: %s\t State: %s\t ID: %d", 
                        round(_percent, 2, BigDecimal.ROUND_HALF_UP),
                        _name, _state, _threadId);
            }
            return s;
        }

        @Override
        public int compareTo(ThreadData o) {
            // New threads compare lower than established ones whatever their percent, so the
            // reversed sort in getReport lists them last.
            if(_isNew != o._isNew) {
                if(_isNew) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
            else {
                int compare = _percent.compareTo(o._percent);
                if(compare == 0) {
                    // Names are compared in reverse so that, after the reversed sort, ties come
                    // out in ascending name order.
                    compare = o._name.compareTo(_name);
                }
                return compare;
            }
        }

        @Override
        public boolean equals(Object o) {
            if(o instanceof ThreadData) {
                // Equality follows compareTo, and equal objects share name and percent, so they
                // also share hashCode.
                return this.compareTo((ThreadData)o) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return _name.hashCode() + _percent.hashCode();
        }

        /**
         * Set by parseData when the chosen slot lacked the thread; _uptimeSpan holds the
         * milliseconds the last calculation covered, halved on the guess path.
         */
        private boolean _isNew = false;
        private long _uptimeSpan = 0;
    }
    
    /**
     * Class to hold a report on the CPU utilization
     */
    public final static class CpuReport {

        private CpuReport(double totalPercent, String report, long readTime, ReportSpan intervalLength) {
            this._totalPercent = totalPercent;
            this._report = report;
            this._readTime = readTime;
            this._intervalLength = intervalLength;
        }

        /**
         * Gets the formatted report of all of the CPU utilization.
         * @return The report
         */
        public String getFormattedReport() {
            // The slot uptime is read when the report is formatted, not when it was built.
            // Example: readTime 185000 with the 1m slot at 180000 prints "Over last 5 seconds".
            long uptime;
            if(_intervalLength == ReportSpan.TWO) {
                uptime = _prevUptime2m;
            }
            else if(_intervalLength == ReportSpan.FIVE) {
                uptime = _prevUptime5m;
            }
            else{
                uptime = _prevUptime1m;
            }
            String warning = "The polling probe has not run yet!";
            String report = new StringBuilder().append("Over last  ").append((_readTime - uptime)/1000).append(" seconds").append("\r\n")
                    .append(_totalPercent).append("% TOTAL").append("\r\n").append(_report).toString();
            // Before the first poll the fixed warning replaces the text; with measurement off, the
            // report text carries the disabled message instead.
            return ((_isCpuTimeEnabled && _intervalCount == 0) ? warning:report);
            
        }
        
        private double _totalPercent;
        private String _report;
        private long _readTime;
        private ReportSpan _intervalLength;
    }
}
