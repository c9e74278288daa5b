package com.belberen.mad.client;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Timer that keeps the context of its minimum and maximum durations.
 */
public class MadTimerContextInfo extends MadProbeContextInfo {
    public MadTimerContextInfo(MetricName metricName, TimeUnit durationUnit, TimeUnit rateUnit) {
        super(metricName);
        _timer = Metrics.newTimer(getMetricName(), durationUnit, rateUnit);
    }
    
    /**
     * Context is kept only for the extremes, compared in the timer's duration unit.
     */
    public void update(long duration, TimeUnit unit, String context) {
        _timer.update(duration, unit);
        final double value = unit.toNanos(duration) /
                (double) _timer.durationUnit().toNanos(1);
        setMaxContext(_timer.max(), value, context);
        setMinContext(_timer.min(), value, context);
    }
    
    @Override
    public void clear() {
        clearInternal();
        _timer.clear();
    }
    
    private final Timer _timer;
}
