package com.belberen.mad.zabbix.jmx;

import com.belberen.mad.zabbix.ZabbixUtils;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * This class is responsible for receiving JMX notifications from our particular
 * MBeans and handing results off to a ZabbixUtils object
 *
 */

public class ZabbixNotificationListener implements NotificationListener {
	
    /**
     * Constructor
     * @param utils ZabbixUtils object that the notification listener will use
     *          to submit data to a Zabbix proxy/server
     */
    public ZabbixNotificationListener(ZabbixUtils utils) {
        _utils = utils;
    }
    
    /**
     * Called when the listener receives a notification
     * Uses the ZabbixUtils object to submit metrics if the JMX notification was
     * our particular JMX notification
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void handleNotification(Notification notification, Object handback) {
        // Only notifications of type "Monitoring" are forwarded; all others are ignored.
        if (notification.getType().equals("Monitoring")) {
            // The user data is cast to Map without a check. A payload of another type throws
            // ClassCastException here.
            _utils.submit((Map)notification.getUserData());
        }
    }
    
    private ZabbixUtils _utils;
}
