/*
 * Builds two server contexts from Config, the first with Zabbix disabled and the second enabled,
 * and checks what reaches the trapper of a ZabbixServerStandIn. Config reads the static
 * _zabbixConfiguration when each context creates its bean, so the field must be set before each
 * new context. Notifications sent through MadFactory and through MadMessageProcessor both arrive
 * in send order, tagged with the configuration's application host name.
 */
package com.belberen.mad.zabbix;

import static org.junit.Assert.assertEquals;

import com.belberen.mad.client.MadFactory;
import com.belberen.mad.protocol.MadMessageNotify;
import com.belberen.mad.protocol.MadMessageProcessor;
import com.belberen.mad.server.AbstractMadServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import zabbix.ZabbixServerStandIn;

/**
 * Notifications reach the trapper when the configuration enables Zabbix.
 */
public class ZabbixNotificationTest {
    
    private static StandInConfiguration _zabbixConfiguration;
    
    @Configuration
    public static class Config extends AbstractMadServerConfiguration {
        @Bean
        @Override
        public ZabbixConfiguration zabbixConfiguration() {
            return _zabbixConfiguration;
        }
    }

    @Test
    public void notificationsAreForwardedOnlyWhenEnabled() throws Exception {
        ZabbixServerStandIn zabbix = new ZabbixServerStandIn(0, 0, new ArrayList<String>());
        try {
            _zabbixConfiguration = new StandInConfiguration("localhost", zabbix.getTrapperPort());
            _zabbixConfiguration._enabled = false;
            // Sent while disabled; the later count of exactly two shows that this notification
            // never reaches the trapper.
            new AnnotationConfigApplicationContext(Config.class).getBean(MadFactory.class)
                .sendNotification("mad.disabled", "lost");

            // A fresh configuration, enabled by default, for the second context.
            _zabbixConfiguration = new StandInConfiguration("localhost", zabbix.getTrapperPort());
            ApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
            context.getBean(MadFactory.class).sendNotification("mad.state", "up");
            context.getBean(MadMessageProcessor.class).process(new MadMessageNotify("mad.message", "sent"));

            // received is asked for two items. The first carries host application-1, the
            // configuration's default application host name.
            List<JSONObject> received = ZabbixSenderTest.received(zabbix, 2);
            assertEquals(2, received.size());
            assertEquals("application-1", received.get(0).getString("host"));
            assertEquals("mad.state", received.get(0).getString("key"));
            assertEquals("up", received.get(0).getString("value"));
            assertEquals("mad.message", received.get(1).getString("key"));
        } finally {
            // Stops the server even when an assertion fails.
            zabbix.stop();
        }
    }
}
