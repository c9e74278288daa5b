/*
 * Static helpers that delete metrics held in this process. A single name is removed from the
 * default Yammer registry, while deletion by group, type or scope goes to ProbeManager.
 */
package com.belberen.mad.client;

import com.belberen.mad.ProbeManager;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

class MadDeleteLocal {    
    public static void removeMetric(MadName name) {
        MetricName metricName = MadUtil.convertToMetricName(name);
        // Only the registry entry goes here; MadFactoryLocal.removeMetric drops the factory's own
        // record itself.
        Metrics.defaultRegistry().removeMetric(metricName);
    }
    
    public static void removeMetrics(String group, String type, String scope) {
        ProbeManager.removeProbesByScope(group, type, scope);
    }
    
    public static void removeMetrics(String group, String type) {
        ProbeManager.removeProbesByType(group, type);
    }
    
    public static void removeMetrics(String group) {
        ProbeManager.removeProbesByGroup(group);
    }
}
