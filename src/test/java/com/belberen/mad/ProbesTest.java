/*
 * Exercises three parts of probe management. A class-path scan under the configured base packages
 * finds probe classes. A polling probe is scheduled on a real Quartz scheduler. Registered metrics
 * are removed by group, type and scope from the default Metrics registry. The scheduling test
 * schedules before it reads the trigger and removes the job before it checks the job detail. It
 * shuts the scheduler down in finally, so worker threads do not outlive the test.
 */
package com.belberen.mad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belberen.mad.annotations.PollingInterval;
import com.belberen.mad.annotations.ProbeGroup;
import com.belberen.mad.annotations.ProbeName;
import com.belberen.mad.annotations.ProbeType;
import com.belberen.mad.configuration.AbstractMadConfiguration;
import com.belberen.mad.exceptions.ProbeSchedulerException;
import com.belberen.mad.probes.PollingProbe;
import com.belberen.mad.probes.Probe;
import com.belberen.mad.probes.pollers.ThreadPollingProbe;
import com.belberen.mad.probes.reporters.ProbeCountProbe;
import com.belberen.mad.zabbix.ZabbixConfiguration;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class ProbesTest {

    @ProbeGroup("probes-test")
    @ProbeType("Polling")
    @ProbeName("ticker")
    @PollingInterval(1)
    public static class TickingProbe extends PollingProbe {
        @Override
        public void execute(JobExecutionContext context) {
            _ticks.countDown();
        }
        /**
         * Static, so the count holds across every probe object the scheduler builds. Reaching zero
         * needs two runs, at least one interval apart.
         */
        static final CountDownLatch _ticks = new CountDownLatch(2);
    }

    /**
     * Only classPathScanner and probeBasePackages of this configuration are called below.
     */
    private static final AbstractMadConfiguration CONFIGURATION = new AbstractMadConfiguration() {
        @Override
        public ZabbixConfiguration zabbixConfiguration() {
            return null;
        }
    };

    @Test
    public void scanningFindsTheBuiltInProbesOnly() throws Exception {
        ProbeFinder finder = new ProbeFinder(CONFIGURATION.classPathScanner(),
            CONFIGURATION.probeBasePackages());
        // Compared as sets, so order is ignored. The probe classes nested in these tests must not
        // be found.
        assertEquals(new HashSet<Object>(Arrays.asList(ThreadPollingProbe.class, ProbeCountProbe.class)),
            new HashSet<Object>(finder.findProbes()));
    }

    @Test
    public void aPollingProbeRunsAtItsIntervalUnderItsJobName() throws Exception {
        Properties properties = new Properties();
        // A named scheduler instance with one worker thread is enough for the single job here.
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "probes-test");
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".threadCount", "1");
        Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
        try {
            PollingProbeScheduler probeScheduler = new PollingProbeScheduler(scheduler);
            probeScheduler.scheduleJob(TickingProbe.class);
            String jobName = PollingProbe.getPollingJobName(TickingProbe.class);
            assertEquals(Probe.getMadName(TickingProbe.class).toString(), jobName);
            // The trigger shares the job's name, and PollingInterval(1) becomes a repeat interval
            // of 1000 milliseconds.
            assertEquals(1000L, ((SimpleTrigger) scheduler.getTrigger(new TriggerKey(jobName)))
                .getRepeatInterval());
            // Waits at most five seconds for the two runs that bring the latch to zero.
            assertTrue(TickingProbe._ticks.await(5, TimeUnit.SECONDS));
            try {
                // Scheduling the same class again clashes on the job name and must raise
                // ProbeSchedulerException.
                probeScheduler.scheduleJob(TickingProbe.class);
                fail("a second job of the same name was scheduled");
            } catch (ProbeSchedulerException expected) {
            }
            probeScheduler.removeJob(TickingProbe.class);
            // After removeJob the scheduler no longer holds a job under that name.
            assertNull(scheduler.getJobDetail(new JobKey(jobName)));
        } finally {
            // In finally, so the scheduler stops even when an assertion fails.
            scheduler.shutdown();
        }
    }

    private static void register(String type, String name, String scope) {
        // Registers a counter in the shared default registry under a fixed group, so the removals
        // below touch only this test's metrics.
        Metrics.newCounter(new MetricName("probes-remove", type, name, scope));
    }

    private static boolean registered(String type, String name, String scope) {
        // MetricName equality covers the scope as well, so a null scope is a key of its own.
        return Metrics.defaultRegistry().allMetrics()
            .containsKey(new MetricName("probes-remove", type, name, scope));
    }

    @Test
    public void removalsFollowGroupTypeAndScope() {
        register("a", "scoped", "s");
        register("a", "other", "t");
        register("a", "unscoped", null);
        register("b", "kept", "s");

        // Only type a with scope s goes. "other" has another scope and "unscoped" has none, so
        // both remain.
        ProbeManager.removeProbesByScope("probes-remove", "a", "s");
        assertFalse(registered("a", "scoped", "s"));
        assertTrue(registered("a", "other", "t"));
        assertTrue(registered("a", "unscoped", null));

        // Removal by type ignores the scope, so both remaining type-a metrics go, the unscoped one
        // included, while type b stays.
        ProbeManager.removeProbesByType("probes-remove", "a");
        assertFalse(registered("a", "other", "t"));
        assertFalse(registered("a", "unscoped", null));
        assertTrue(registered("b", "kept", "s"));

        // Removal by group takes everything still left under it.
        ProbeManager.removeProbesByGroup("probes-remove");
        assertFalse(registered("b", "kept", "s"));
    }
}
