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
     * The port that MadClientRemoteConfig connects to.
     */
    @Bean
    @Override
    public Integer serverPort() {
        return 5980;
    }
    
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
