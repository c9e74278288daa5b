package com.belberen.mad.client;

import com.yammer.metrics.core.Gauge;

/**
 * Scope protected implementation of a Gauge Mad, this encapsulates a MadGauge
 * so that is can be used in Metrics
 */
class MadGaugeImpl<T> extends Gauge<T> {
    /**
     * Create a new instance with the given gauge to back it 
     * @param gauge the mad gauge that will be used to fetch values from
     */
    public MadGaugeImpl(MadGauge<T> gauge) {
        // Reads through to the wrapped gauge on every call, so Metrics reports the current value
        // rather than a copy taken at creation.
        _gauge = gauge;
    }
    
    @Override
    public T value() {
        return _gauge.getValue();
    }
    
    private final MadGauge<T> _gauge;

}
