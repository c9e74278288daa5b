/*
 * Pairs a JMX service URL with a metric name so the manager can track which metrics came from
 * which remote server. Ordering is by URL first, then by metric name, with a null metric name
 * sorting before every non-null one. RemoteJMXManagerImpl keeps these pairs in a sorted set and
 * uses an attribute with a null name as the lower bound of the range holding all metrics of one
 * URL. equals and hashCode use the same two fields, so a repeated pair collapses to a single set
 * entry.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * A value object to keep track of JMX attributes being captured from another
 * process.
 */
public class RemoteJMXAttribute implements Comparable<RemoteJMXAttribute> {
    
    public RemoteJMXAttribute(final String jmxUrl, final MetricName metricName) {
        _jmxUrl = jmxUrl;
        _metricName = metricName;
    }
    
    @Override
    public int compareTo(final RemoteJMXAttribute o) {
        // The URL decides first: "a" against "b" returns a negative value before the metric names
        // are looked at.
        int compareValue = _jmxUrl.compareTo(o._jmxUrl);
        if (compareValue != 0) return compareValue;
        
        // A null metric name is the smallest value, so (url, null) sorts below every (url, name)
        // entry.
        if (_metricName == null && o._metricName == null) {
            return 0;
        }
        if (_metricName != null && o._metricName == null) {
            return 1;
        }
        if (_metricName == null && o._metricName != null) {
            return -1;
        }
               
        return _metricName.compareTo(o._metricName);
    }
    
    public String getJmxUrl() {
        return _jmxUrl;
    }
    
    public MetricName getMetricName() {
        return _metricName;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_jmxUrl == null) ? 
                0 : _jmxUrl.hashCode());
        result = prime * result + ((_metricName == null) ? 
                0 : _metricName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        RemoteJMXAttribute other = (RemoteJMXAttribute)obj;
        if (_jmxUrl == null) {
            if (other._jmxUrl != null) return false;
        } else if (!_jmxUrl.equals(other._jmxUrl)) return false;
        if (_metricName == null) {
            if (other._metricName != null) return false;
        } else if (!_metricName.equals(other._metricName)) return false;
        return true;
    }
    
    private final String _jmxUrl;
    private final MetricName _metricName;
}
