/*
 * Spring configuration whose only bean is a local factory built without a notification sender, so
 * its notifications are dropped.
 */
package com.belberen.mad.client;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MadClientLocalConfig {
    @Bean
    public MadFactory madFactory() {
        return new MadFactoryLocal();
    }
}
