package com.belberen.mad.client;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

class MadGaugeLocal {
    /**
     * Create a new gauge local mad
     * @param name Name of the mad
     * @param gauge Gauge source
     */
    public static <T> void newMadGaugeLocal(MadName name, MadGauge<T> gauge) {
        Gauge<T> madGauge;
        
        madGauge = new MadGaugeImpl<>(gauge);
        
        // Registers the adapter in the default Metrics registry under the converted name; nothing
        // is sent to any server.
        Metrics.newGauge(MadUtil.convertToMetricName(name), madGauge);
    }
}
