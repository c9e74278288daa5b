package com.belberen.mad.protocol;

import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * A special guage that uses a server connection to a remote server
 * to get an attribute from a remote system.
 */
public class RemoteJMXGauge extends Gauge<Object> {

    /**
     * Create a Gauge which is capture from a remote JMX server.
     * 
     * @param jmxUrl
     *      the url of the JMX server
     * @param connection
     *      the connection to the remote server.
     * @param manager
     *      the JMX manager
     * @param metricName
     *  the metric name to lookup in the manager
     * @param name
     *      the ObjectName for the MBean
     * @param attribute
     *      the attribute name
     */
    public RemoteJMXGauge(String jmxUrl, MBeanServerConnection connection,
            RemoteJMXManager manager, MetricName metricName, ObjectName name, 
            String attribute) {
        _jmxUrl = jmxUrl;
        _connection = connection;
        _manager = manager;
        _metricName = metricName;
        _name = name;
        _attribute = attribute;
        
        // Registration happens at construction so that a later read failure or connection removal
        // can drop this gauge's metric from the registry.
        _manager.addMetric(jmxUrl, metricName);
        
    }

    @Override
    public Object value() {
        try {
            // Every read goes to the remote server; no value is cached.
            return _connection.getAttribute(_name, _attribute);
        }
        catch (MBeanException ex) {
            // These JMX failures mean this MBean or attribute is gone or unreadable, so only this
            // metric is dropped and the connection stays in use.
            _manager.removeMetric(_jmxUrl, _metricName);
        }
        catch (AttributeNotFoundException ex) {
            _manager.removeMetric(_jmxUrl, _metricName);
        }
        catch (InstanceNotFoundException ex) {
            _manager.removeMetric(_jmxUrl, _metricName);
        }
        catch (ReflectionException ex) {
            _manager.removeMetric(_jmxUrl, _metricName);
        }
        catch (IOException ex) {
            // An I/O failure means the connection itself is broken, so every metric on this URL
            // and the cached connection are dropped; the next getConnection reconnects.
            _manager.removeConnection(_jmxUrl);
        }
        // Reached only after a failed read, so callers see null rather than an exception.
        return null;
    }
    
    /**
     * Identity is connection, ObjectName and attribute; the URL, manager and metric name are not
     * compared, matching equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + (this._connection != null 
                ? this._connection.hashCode() : 0);
        hash = 97 * hash + (this._name != null 
                ? this._name.hashCode() : 0);
        hash = 97 * hash + (this._attribute != null 
                ? this._attribute.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RemoteJMXGauge other = (RemoteJMXGauge)obj;
        if (this._connection != other._connection && (this._connection == null
                || !this._connection.equals(other._connection))) {
            return false;
        }
        if (this._name != other._name && (this._name == null 
                || !this._name.equals(other._name))) {
            return false;
        }
        if ((this._attribute == null) ? (
                other._attribute != null) : !this._attribute.equals(
                        other._attribute)) {
            return false;
        }
        return true;
    }
    
    private final String _jmxUrl;
    private final MBeanServerConnection _connection;
    private final RemoteJMXManager _manager;
    private final MetricName _metricName;
    private final ObjectName _name;
    private final String _attribute;
}
