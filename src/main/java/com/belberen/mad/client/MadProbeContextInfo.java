package com.belberen.mad.client;

import com.belberen.mad.probes.GenericGauge;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

/**
 * Base of the metrics that keep the context of their minimum and maximum values. The contexts
 * are gauges in the default registry beside the metric ("name-max-context" and
 * "name-min-context"), so every instance for one MetricName shares them and JMX shows them.
 */
public abstract class MadProbeContextInfo {
    protected MadProbeContextInfo(MetricName metricName) {
        _metricName = metricName;
        _maxContext = contextGauge(MAX_CONTEXT_SUFFIX);
        _minContext = contextGauge(MIN_CONTEXT_SUFFIX);
    }
    
    public MetricName getMetricName() {
        return _metricName;
    }
    
    /**
     * Records the context when the value is the maximum.
     */
    protected void setMaxContext(double max, double value, String context) {
        if (max == value) {
            _maxContext.setValue(context);
        }
    }
    
    /**
     * Records the context when the value is the minimum.
     */
    protected void setMinContext(double min, double value, String context) {
        if (min == value) {
            _minContext.setValue(context);
        }
    }
    
    /**
     * Forgets both contexts.
     */
    protected void clearInternal() {
        _maxContext.setValue(null);
        _minContext.setValue(null);
    }
    
    public abstract void clear();
    
    @SuppressWarnings("unchecked")
    private GenericGauge<String> contextGauge(String suffix) {
        MetricName name = new MetricName(_metricName.getGroup(), _metricName.getType(),
                _metricName.getName() + suffix, _metricName.getScope());
        // The registry hands back the gauge already registered under the name, if any.
        return (GenericGauge<String>) Metrics.newGauge(name, new GenericGauge<String>());
    }
    
    public static final String MAX_CONTEXT_SUFFIX = "-max-context";
    public static final String MIN_CONTEXT_SUFFIX = "-min-context";
    
    private final MetricName _metricName;
    private final GenericGauge<String> _maxContext;
    private final GenericGauge<String> _minContext;
}
