package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageGauge;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

class MadGaugeRemote {
    /**
     * Create a new Mad gauge remote instance, note that a MadClient instance
     * should already be running before calling this
     * @param name The name of the mad
     * @param gauge Gauge source
     * @param jmxUrl The jmx url that points to who sent this
     * @param client Mad client instance used to send
     */
    public static <T> void newMadGaugeRemote(MadName name, MadGauge<T> gauge, 
            String jmxUrl, MadClient client) {
        Gauge<T> madGauge;
        
        madGauge = new MadGaugeImpl<>(gauge);

        MetricName metricName = MadUtil.convertToMetricName(name);
        
        // The gauge is registered in this JVM as well, because the message below carries only the
        // metric name and jmxUrl, never a value.
        Metrics.newGauge(metricName, madGauge);
        
        MadMessageGauge msg = new MadMessageGauge(metricName, jmxUrl);
        // Sent only after local registration has succeeded; a registration failure throws before
        // any message goes out.
        client.sendMessage(msg);
    }
}
