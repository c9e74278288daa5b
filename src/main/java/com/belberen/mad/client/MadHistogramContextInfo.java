/*
 * Records values in a Metrics histogram registered under the given name, then passes the
 * histogram's current max and min, the new value and its context to the parent's setMaxContext and
 * setMinContext; clear resets both the parent's state and the histogram.
 */
package com.belberen.mad.client;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;

/**
 * Histogram that keeps the context of its minimum and maximum values.
 */
public class MadHistogramContextInfo extends MadProbeContextInfo {
	private final Histogram _histogram;

	public MadHistogramContextInfo(MetricName metricName) {
	    super(metricName);
	    _histogram = Metrics.newHistogram(getMetricName());
	}

	public MadHistogramContextInfo(MetricName metricName, boolean biased) {
	    super(metricName);
	    _histogram = Metrics.newHistogram(getMetricName(), biased);
	}

	public void update(long value, String context) {
	    // Updating first means max and min already include this value when passed to the context
	    // setters.
	    _histogram.update(value);
        setMaxContext(_histogram.max(), value, context);
        setMinContext(_histogram.min(), value, context);
	}

    @Override
	public void clear() {
	    clearInternal();
		_histogram.clear();
	}
}
