/*
 * Builds the test Spring context once and starts the MAD server on it. context is synchronized, so
 * concurrent callers get the same context and start runs only on the first call.
 */
package com.belberen.mad.server;

import com.belberen.mad.zabbix.ZabbixConfiguration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The one MAD server of the test JVM (MadServerStart binds once), on a free port.
 */
public class TestServer {
    
    @Configuration
    public static class Config extends AbstractMadServerConfiguration {
        @Bean
        @Override
        public ZabbixConfiguration zabbixConfiguration() {
            return null;
        }
    }
    
    public static synchronized ApplicationContext context() {
        if (_context == null) {
            _context = new AnnotationConfigApplicationContext(Config.class);
            MadServerStart.start(_context);
        }
        return _context;
    }
    
    private static ApplicationContext _context;
}
