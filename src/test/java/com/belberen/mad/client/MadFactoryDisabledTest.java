/*
 * Shows that the disabled factory accepts every metric call without registering anything in the
 * default registry, yet keeps the gauges handed to it.
 */
package com.belberen.mad.client;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MadFactoryDisabledTest {

    @Test
    public void metricsAreNoOpsAndGaugesAreKept() {
        MadFactory factory = new MadFactoryDisabled();
        MadCounter counter = factory.newCounter("disabled", "t", "c");
        counter.inc(3);
        factory.newHistogram("disabled", "t", "h").update(1);
        factory.newMeter("disabled", "t", "m", TimeUnit.SECONDS).mark();
        factory.newTimer("disabled", "t", "ti", TimeUnit.SECONDS, TimeUnit.SECONDS)
            .update(1, TimeUnit.SECONDS);
        factory.newTimerWithContext("disabled", "t", "tc", TimeUnit.SECONDS, TimeUnit.SECONDS)
            .update(1, TimeUnit.SECONDS, "ctx");
        factory.sendNotification("k", "v");

        // A counter asked for under another type comes back as the same object.
        assertSame(counter, factory.newCounter("disabled", "other", "c"));
        // No name in group "disabled" may appear in the registry after all the calls above.
        for (MetricName name : Metrics.defaultRegistry().allMetrics().keySet()) {
            assertTrue(!"disabled".equals(name.getGroup()));
        }

        MadGenericGauge<Integer> gauge = new MadGenericGauge<Integer>();
        factory.newGauge("disabled", "t", "g", gauge);
        // The settable gauge comes back as the very object passed to newGauge.
        assertSame(gauge, factory.getSettableGauge("disabled", "t", "g"));
    }
}
