package com.belberen.mad.protocol;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Default implementation for keeping track of remote JMX connections.
 */
public class RemoteJMXManagerImpl implements RemoteJMXManager {
    
    @Override
    public synchronized MBeanServerConnection getConnection(String jmxUrl) throws 
            MalformedURLException, IOException {
        // Connections are cached per URL string, with their connectors; only a successful connect
        // is stored, and a malformed URL throws before anything is cached. Synchronized, so two
        // callers do not both connect to the same URL.
        MBeanServerConnection connection = _connections.get(jmxUrl);
        if (connection == null) {
            JMXServiceURL url = new JMXServiceURL(jmxUrl);
            JMXConnector jmxc = JMXConnectorFactory.connect(url);
            connection = jmxc.getMBeanServerConnection();
            _connections.put(jmxUrl, connection);
            _connectors.put(jmxUrl, jmxc);
        }
        return connection;
    }

    @Override
    public void addMetric(String jmxUrl, MetricName metricName) {
        RemoteJMXAttribute attribute = new RemoteJMXAttribute(jmxUrl, 
                metricName);
        _metrics.add(attribute);
    }
    
    @Override
    public void removeMetric(String jmxUrl, MetricName metricName) {
        RemoteJMXAttribute attribute = new RemoteJMXAttribute(jmxUrl, 
                metricName);
        // Removing from the default registry stops the gauge being reported; the tracked entry is
        // then matched by URL and metric name.
        Metrics.defaultRegistry().removeMetric(metricName);
        _metrics.remove(attribute);
    }
    
    @Override
    public void removeConnection(String jmxUrl) {
        // The range [url, url + "\0") covers every attribute tracked for url
        RemoteJMXAttribute begin = new RemoteJMXAttribute(jmxUrl, null);
        // The end key is exclusive and the start key sorts before every real metric, so exactly
        // the attributes with this URL fall inside.
        RemoteJMXAttribute end = new RemoteJMXAttribute(jmxUrl + "\0", null); 
        
        // subSet is a live view of _metrics, so clearing it removes the entries from the tracked
        // set.
        SortedSet<RemoteJMXAttribute> subSet = _metrics.subSet(begin, end);
        synchronized(subSet) {
            for (RemoteJMXAttribute attribute : subSet) {
                Metrics.defaultRegistry().
                removeMetric(attribute.getMetricName());
            }
            subSet.clear();
        }
        // The connection is dropped and closed after its metrics, so the next getConnection for
        // this URL opens a new one.
        synchronized (this) {
            _connections.remove(jmxUrl);
            JMXConnector jmxc = _connectors.remove(jmxUrl);
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException e) {
                    // The connection is gone either way.
                }
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_connections == null) ? 
            0 : _connections.hashCode());
        result = prime * result + (
                (_metrics == null) ? 0 : _metrics.hashCode());
        return result;
    }

    /**
     * Two managers are equal when they hold equal connection maps and equal tracked attribute
     * sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        RemoteJMXManagerImpl other = (RemoteJMXManagerImpl)obj;
        if (_connections == null) {
            if (other._connections != null) return false;
        } else if (!_connections.equals(other._connections)) return false;
        if (_metrics == null) {
            if (other._metrics != null) return false;
        } else if (!_metrics.equals(other._metrics)) return false;
        return true;
    }

    
    private final Map<String, MBeanServerConnection> _connections = 
            new ConcurrentHashMap<String, MBeanServerConnection>();
    private final Map<String, JMXConnector> _connectors =
            new ConcurrentHashMap<String, JMXConnector>();
    private final SortedSet<RemoteJMXAttribute> _metrics = 
            new ConcurrentSkipListSet<RemoteJMXAttribute>();
}
