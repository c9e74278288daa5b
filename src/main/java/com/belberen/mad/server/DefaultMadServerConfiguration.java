package com.belberen.mad.server;

import com.belberen.mad.zabbix.ZabbixConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This is the default server configuration.
 * 
 */
@Configuration
public class DefaultMadServerConfiguration extends
        AbstractMadServerConfiguration {

    /**
     * No Zabbix configuration is provided by default.
     */
    @Bean
    @Override
    public ZabbixConfiguration zabbixConfiguration() {
        // Consumers of this bean receive null and must treat that as Zabbix not being configured.
        return null;
    }
    
}
