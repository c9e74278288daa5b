package com.belberen.mad.server;

import com.belberen.mad.ProbeManager;
import com.belberen.mad.client.MadMetrics;
import com.belberen.mad.client.MadMonitoringInformation;
import com.belberen.mad.zabbix.jmx.HelperReflector;
import com.belberen.mad.zabbix.jmx.ZabbixDiscoveryHelper;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jmx.export.MBeanExporter;

public class MadServerStart {
    
    /**
     * Starts the default server on port 5980 and keeps the process running until it is killed;
     * every thread of the daemon is a daemon thread.
     */
    public static void main(String[] args) throws InterruptedException {
        start(DefaultMadServerConfiguration.class);
        Thread.currentThread().join();
    }
    
    /**
     * The call that binds also sets the rest of the daemon going from the same context: MadMetrics
     * uses its factory, its probes are scheduled or initialized, and the monitoring and Zabbix
     * helper MBeans are exported to the platform MBean server.
     */
    public static synchronized void start(ApplicationContext context) {
        ServerBootstrap bootstrap = context.getBean(ServerBootstrap.class);
        final boolean first = !_once;
        
        start(bootstrap);
        
        if (first) {
            try {
                MadMetrics.init(context);
                context.getBean(ProbeManager.class).findAndInitializeProbes();
                MBeanExporter exporter = new MBeanExporter();
                exporter.setServer(ManagementFactory.getPlatformMBeanServer());
                exporter.setAssembler(new HelperReflector());
                exporter.registerManagedResource(MadMonitoringInformation.getInstance(),
                        new ObjectName(MadMonitoringInformation.OBJECT_NAME));
                exporter.registerManagedResource(context.getBean(ZabbixDiscoveryHelper.class),
                        new ObjectName(ZabbixDiscoveryHelper.OBJECT_NAME));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to start the M&D daemon", e);
            }
        }
    }
    
    /**
     * Synchronized and guarded by _once, so only the first successful call binds. Later calls,
     * even with a different bootstrap, do nothing.
     */
    public static synchronized void start(ServerBootstrap bootstrap) {
        if (!_once) {
            // If bind throws, _once stays false and a later call can try again.
            _channel = bootstrap.bind();
            
            _logger.info("Starting Remote Monitoring and Diagnostics server" +
                    " on TCP port " + getPort() + ".");
            
            _once = true;
        }
    }
    
    /**
     * Builds a new application context on every call, even when the server is already running.
     */
    public static <T> void start(Class<T> clazz) {
        ApplicationContext context =
                new AnnotationConfigApplicationContext(clazz);
        
        start(context);
    }
    
    /**
     * Returns 0 until start has bound a channel.
     */
    public static synchronized int getPort() {
        int port = 0;
        
        if (_channel != null) {
            port = ((InetSocketAddress) _channel.getLocalAddress()).getPort();
        }
        
        return port;
    }
    
    private static boolean _once = false;
    private static Channel _channel = null;
    private static final Logger _logger =
                Logger.getLogger(MadServerStart.class);
}
