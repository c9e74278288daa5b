package com.belberen.mad.client;

import com.yammer.metrics.core.MetricName;

/**
 * Local implementation of the mad delegate
 */
class MadHistogramWithContextLocal implements MadHistogramWithContext {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param biased Use exponentially decaying sample if true
     */
    public MadHistogramWithContextLocal(MadName name, boolean biased) {
        _name = MadUtil.convertToMetricName(name);
        _biased = biased;
        // Uses MadHistogramContextInfo rather than a plain Histogram so the min and max keep the
        // context string of the value that produced them.
        _histogram = new MadHistogramContextInfo(_name, _biased);
    }

    @Override
    public void update(int value, String context) {
        _histogram.update(value, context);
    }

    @Override
    public void clear() {
        _histogram.clear();
    }
    
    private final MetricName _name;
    private final boolean _biased;
    private final MadHistogramContextInfo _histogram;
}
