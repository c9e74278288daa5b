package com.belberen.mad.client;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Local implementation of the mad delegate
 */
class MadTimerLocal implements MadTimer {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param durationUnit the scale unit of the timer's durations
     * @param rateUnit the scale unit of the timer's rates
     */
    public MadTimerLocal(MadName name, TimeUnit durationUnit, TimeUnit rateUnit) {
        _name = MadUtil.convertToMetricName(name);
        _timer = Metrics.newTimer(_name, durationUnit, rateUnit);
    }

    @Override
    public void update(long duration, TimeUnit unit) {
        _timer.update(duration, unit);
    }

    @Override
    public void clear() {
        _timer.clear();
    }
    
    private final MetricName _name;
    private final Timer _timer;
}
