package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.reporting.JmxReporter;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A client JVM's MBean server as the MAD server sees it: an MBean server of its own (apart from
 * the platform one, where this JVM's server registers its gauges) opened on a free local port,
 * holding MBeans with a Value attribute like a client's gauges.
 */
public class LocalJmx {
    
    public static synchronized String url() throws Exception {
        if (_url == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            LocateRegistry.createRegistry(port);
            String url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
            JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null,
                _server).start();
            _url = url;
        }
        return _url;
    }
    
    public static void registerValue(MetricName name, final Object value) throws Exception {
        final ObjectName objectName = new ObjectName(name.getMBeanName());
        _server.registerMBean(
            new StandardMBean(new JmxReporter.GaugeMBean() {
                @Override
                public Object getValue() {
                    return value;
                }

                @Override
                public ObjectName objectName() {
                    return objectName;
                }
            }, JmxReporter.GaugeMBean.class), objectName);
    }
    
    private static String _url;
    private static final MBeanServer _server = MBeanServerFactory.newMBeanServer();
}
