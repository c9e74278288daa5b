package com.belberen.mad.client;

import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

/**
 * Local implementation of the mad delegate
 */
class MadTimerWithContextLocal implements MadTimerWithContext {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param durationUnit the scale unit of the timer's durations
     * @param rateUnit the scale unit of the timer's rates
     */
    public MadTimerWithContextLocal(MadName name, TimeUnit durationUnit, TimeUnit rateUnit) {
        _name = MadUtil.convertToMetricName(name);
        // Uses MadTimerContextInfo rather than a plain Timer so the min and max keep the context
        // string of the duration that produced them.
        _timer = new MadTimerContextInfo(_name, durationUnit, rateUnit);
    }

    @Override
    public void update(long duration, TimeUnit unit, String context) {
        _timer.update(duration, unit, context);
    }

    @Override
    public void clear() {
        _timer.clear();
    }
    
    private final MetricName _name;
    private final MadTimerContextInfo _timer;
}
