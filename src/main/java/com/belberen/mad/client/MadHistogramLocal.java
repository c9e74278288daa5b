package com.belberen.mad.client;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;

/**
 * Local implementation of the mad delegate
 */
class MadHistogramLocal implements MadHistogram {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param biased Use exponentially decaying sample if true
     */
    public MadHistogramLocal(MadName name, boolean biased) {
        // The name is converted once here and reused, so every update hits the same registered
        // histogram.
        _name = MadUtil.convertToMetricName(name);
        _biased = biased;
        // Biased selects an exponentially decaying sample instead of a uniform one.
        _histogram = Metrics.newHistogram(_name, _biased);
    }
 
    @Override
    public void update(int value) {
        _histogram.update(value);
    }

    @Override
    public void clear() {
        _histogram.clear();
    }
    
    private final MetricName _name;
    private final boolean _biased;
    private final Histogram _histogram;

}
