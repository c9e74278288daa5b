package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.MBeanServerConnection;

/**
 * A JMX manager that allows us to connect to JMX objects in other processes.
 */
public interface RemoteJMXManager {
    
    /**
     * Get the MBeanServerConnection for the specified URL.
     * 
     * @param jmxUrl
     *      the remote URL
     * 
     * @return
     *      the connection to the remote JMX server
     * @throws MalformedURLException
     *      if they url entered is bad
     * @throws IOException
     *      if the connection cannot be made to the remote URL
     */
    public MBeanServerConnection getConnection(String jmxUrl) 
            throws MalformedURLException, IOException;
    
    /**
     * Add a metric for tracking in order to clear it out when its removed.
     * 
     * @param jmxUrl
     *      the source jmx url
     * @param metricName
     *      the metric name
     */
    public void addMetric(String jmxUrl, MetricName metricName);
    
    /**
     * Remove the metric.
     * 
     * @param jmxUrl
     *      the source jmx url
     * @param metricName
     *      the metric name
     */
    public void removeMetric(String jmxUrl, MetricName metricName);
    
    /**
     * Remove a JMX connection.
     * 
     * @param jmxUrl
     *      the source of the JMX url
     */
    public void removeConnection(String jmxUrl);
    
}
