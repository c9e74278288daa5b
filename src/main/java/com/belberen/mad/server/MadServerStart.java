package com.belberen.mad.server;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class MadServerStart {
    
    public static void start(ApplicationContext context) {
        ServerBootstrap bootstrap = context.getBean(ServerBootstrap.class);
        
        start(bootstrap);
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
