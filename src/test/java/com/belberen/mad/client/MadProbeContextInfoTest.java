/*
 * Checks that the context-info helpers keep the context strings of the largest and smallest values
 * in gauges beside a histogram or timer metric. That state carries over to a new instance built
 * for the same metric name, and clear empties both gauges.
 */
package com.belberen.mad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MadProbeContextInfoTest {

    private static Object context(MetricName name, String suffix) {
        // The companion gauge shares the group, type and scope, and its name is the metric's name
        // plus the suffix.
        MetricName contextName = new MetricName(name.getGroup(), name.getType(),
            name.getName() + suffix, name.getScope());
        return ((Gauge<?>) Metrics.defaultRegistry().allMetrics().get(contextName)).value();
    }

    @Test
    public void histogramContextsOutliveTheInstanceUntilCleared() {
        MetricName name = new MetricName("context", "histogram", "h", "s");
        new MadHistogramContextInfo(name, false).update(5, "five");
        MadHistogramContextInfo second = new MadHistogramContextInfo(name);
        second.update(9, "nine");
        second.update(1, "one");
        second.update(4, "four");

        // 9 is the largest and 1 the smallest value, so their contexts are kept, while "four" and
        // "five" are not.
        assertEquals("nine", context(name, MadProbeContextInfo.MAX_CONTEXT_SUFFIX));
        assertEquals("one", context(name, MadProbeContextInfo.MIN_CONTEXT_SUFFIX));

        // A fresh instance for the same name is enough to clear both gauges, which then report
        // null.
        new MadHistogramContextInfo(name).clear();
        assertNull(context(name, MadProbeContextInfo.MAX_CONTEXT_SUFFIX));
        assertNull(context(name, MadProbeContextInfo.MIN_CONTEXT_SUFFIX));
    }

    @Test
    public void timerContextsCompareInTheDurationUnit() {
        MetricName name = new MetricName("context", "timer", "t");
        new MadTimerContextInfo(name, TimeUnit.MILLISECONDS, TimeUnit.SECONDS)
            .update(2, TimeUnit.SECONDS, "slow");
        MadTimerContextInfo second =
            new MadTimerContextInfo(name, TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
        // 1500 microseconds is 1.5 ms, below 30 ms. The first instance's 2 seconds stays the
        // largest, so its "slow" context carries over into this instance.
        second.update(1500, TimeUnit.MICROSECONDS, "fast");
        second.update(30, TimeUnit.MILLISECONDS, "middle");

        assertEquals("slow", context(name, MadProbeContextInfo.MAX_CONTEXT_SUFFIX));
        assertEquals("fast", context(name, MadProbeContextInfo.MIN_CONTEXT_SUFFIX));

        // Clearing needs only the name; the units may be null.
        new MadTimerContextInfo(name, null, null).clear();
        assertNull(context(name, MadProbeContextInfo.MAX_CONTEXT_SUFFIX));
    }
}
