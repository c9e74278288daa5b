package com.belberen.mad.zabbix;

import java.util.Map;

/**
 * An interface for creating ZabbixUtils object that specify metrics to send to
 * Zabbix.
 * 
 *
 */
public interface ZabbixUtils {
    
    /**
     * @return the configuration used by MAD to register with a remote Zabbix Server.
     */
    ZabbixConfiguration getConfiguration();
    
    /**
     * This method provides a way for submitting a metric to the Zabbix Sender's queue.
     * @param zabbixKey This key should correspond to an item registered with Zabbix.
     *  If no such key is registered then the metric will be ignored.
     * @param value The current value of the metric.
     */
    void submit(String zabbixKey, Object value);
    
    /**
     * Provides a way for submitting multiple metrics to the Zabbix Sender's queue.
     * @param zabbixItems Pairs of keys and values that correspond to well known
     *  Zabbix items.
     */
    void submit(Map<String, Object> zabbixItems);
    
    /**
     * 
     * @return The name of the host that has been registered in Zabbix
     */
    String getHostName();
}
