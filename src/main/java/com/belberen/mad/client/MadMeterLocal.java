package com.belberen.mad.client;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

class MadMeterLocal implements MadMeter {
    /**
     * Construct a Mad Meter with the given name and unit
     * @param name mad name
     * @param unit mad unit
     */
    public MadMeterLocal(MadName name, TimeUnit unit) {
        MetricName metricName = MadUtil.convertToMetricName(name);
        // The metric's own name is reused as the event type label, and unit sets the rate unit of
        // the meter.
        _meter = Metrics.newMeter(metricName,
                metricName.getName(), unit);
    }
    
    @Override
    public void mark() {
        _meter.mark();
    }

    @Override
    public void mark(int n) {
        _meter.mark(n);
    }

    private final Meter _meter;
}
