/*
 * Checks that the local factory registers each kind of metric in the default Metrics registry
 * under the same group, type and name. A name already held by another kind is refused. Metrics are
 * removed by name, type, scope or group, from the factory and the registry alike. Each test uses a
 * group of its own, because the registry is shared by every test in the JVM.
 */
package com.belberen.mad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MadFactoryLocalTest {

    private static Metric registered(String group, String type, String name) {
        // A three-part name with no scope, matching how these metrics are created.
        return Metrics.defaultRegistry().allMetrics().get(new MetricName(group, type, name));
    }

    @Test
    public void everyKindReachesTheRegistryWithItsValue() {
        MadFactory factory = new MadFactoryLocal();
        String g = "local-kinds";

        factory.newCounter(g, "t", "counter").inc(5);
        // getCounter returns the registered counter, so the registry ends at 5 minus 2, that is 3.
        factory.getCounter(g, "t", "counter").dec(2);
        factory.newGauge(g, "t", "gauge", new MadGauge<Integer>() {
            @Override
            public Integer getValue() {
                return 42;
            }
        });
        // A value set on the returned gauge afterwards is what the registry's gauge reports.
        MadSettableGauge<String> settable =
            factory.newGauge(g, "t", "settable", new MadGenericGauge<String>());
        settable.setValue("up");
        MadHistogram histogram = factory.newHistogram(g, "t", "histogram");
        histogram.update(3);
        // Two updates give a count of 2 and a maximum of 9.
        histogram.update(9);
        factory.newMeter(g, "t", "meter", TimeUnit.SECONDS).mark(4);
        // Durations are held in the duration unit, milliseconds, so 2 seconds reads back as a
        // maximum of 2000.0.
        factory.newTimer(g, "t", "timer", TimeUnit.MILLISECONDS, TimeUnit.SECONDS)
            .update(2, TimeUnit.SECONDS);
        // Also registers a gauge named hctx-max-context holding the context of the largest value,
        // here "six".
        factory.newHistogramWithContext(g, "t", "hctx").update(6, "six");
        // A single update is both minimum and maximum, so tctx-min-context holds "seven" and the
        // maximum reads 7.0.
        factory.newTimerWithContext(g, "t", "tctx", TimeUnit.MILLISECONDS, TimeUnit.SECONDS)
            .update(7, TimeUnit.MILLISECONDS, "seven");

        assertEquals(3, ((Counter) registered(g, "t", "counter")).count());
        assertEquals(42, ((Gauge<?>) registered(g, "t", "gauge")).value());
        assertEquals("up", ((Gauge<?>) registered(g, "t", "settable")).value());
        assertEquals(2, ((Histogram) registered(g, "t", "histogram")).count());
        assertEquals(9.0, ((Histogram) registered(g, "t", "histogram")).max(), 0.0);
        assertEquals(4, ((Meter) registered(g, "t", "meter")).count());
        assertEquals(2000.0, ((Timer) registered(g, "t", "timer")).max(), 0.0);
        assertEquals(6.0, ((Histogram) registered(g, "t", "hctx")).max(), 0.0);
        assertEquals("six", ((Gauge<?>) registered(g, "t", "hctx-max-context")).value());
        assertEquals(7.0, ((Timer) registered(g, "t", "tctx")).max(), 0.0);
        assertEquals("seven", ((Gauge<?>) registered(g, "t", "tctx-min-context")).value());
        
        // Asking again hands back the same metric.
        assertSame(histogram, factory.newHistogram(g, "t", "histogram", true));
    }

    @Test
    public void aNameHeldByAnotherKindThrows() {
        MadFactory factory = new MadFactoryLocal();
        factory.newCounter("local-clash", "t", "n");
        try {
            // The name is held by a counter, so a histogram under it must throw, with the group in
            // the message.
            factory.newHistogram("local-clash", "t", "n");
            fail("a counter's name was taken by a histogram");
        } catch (MadNameExistsException expected) {
            assertTrue(expected.getMessage().contains("local-clash"));
        }
        // A getter for an unknown name returns null instead of creating the metric.
        assertNull(factory.getMeter("local-clash", "t", "other"));
    }

    @Test
    public void removalsDropFromTheFactoryAndTheRegistry() {
        MadFactory factory = new MadFactoryLocal();
        String g = "local-remove";
        // Two scoped counters under type a and one unscoped counter under type b. The counter in
        // "local-keep" is touched by no removal.
        factory.newCounter(g, "a", "one", "s1");
        factory.newCounter(g, "a", "two", "s2");
        factory.newCounter(g, "b", "three");
        factory.newCounter("local-keep", "a", "four");

        // Scope s1 matches only "one", so a single metric is removed, and it is gone from the
        // registry too.
        assertEquals(1, factory.removeMetrics(g, "a", "s1").size());
        assertNull(registered(g, "a", "one"));
        // "one" is already gone, so removing type a now returns only "two".
        assertEquals(1, factory.removeMetrics(g, "a").size());
        factory.removeMetric(factory.newMadName(g, "b", "three"));
        assertNull(factory.getCounter(g, "b", "three"));
        assertTrue(factory.getMadNames(g, "a").isEmpty());
        assertFalse(Metrics.defaultRegistry().allMetrics()
            .containsKey(new MetricName(g, "b", "three")));
        // Nothing is left in the group, so group removal returns an empty collection.
        assertEquals(0, factory.removeMetrics(g).size());
        assertTrue(factory.getMadNames().contains(factory.newMadName("local-keep", "a", "four")));
    }
}
