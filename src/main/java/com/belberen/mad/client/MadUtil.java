package com.belberen.mad.client;

import com.yammer.metrics.core.MetricName;

/**
 * Conversions between Mad names and Yammer metric names.
 */
class MadUtil {
    /**
     * A null scope gives a metric name without a scope.
     */
    static MetricName convertToMetricName(MadName name) {
        return new MetricName(name.getGroup(), name.getType(), name.getName(), name.getScope());
    }
}
