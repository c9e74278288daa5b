package com.belberen.mad.zabbix;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class to provide a simple means of queueing requests to send some items/values
 * to a Zabbix server.
 * 
 *
 */
public class ZabbixSenderQueue {
    public ZabbixSenderQueue(String zabbixIpAddress, int zabbixTrapperPort) {
        _sender = new ZabbixSender(zabbixIpAddress, zabbixTrapperPort);
        // A single worker runs sends one at a time in submit order, so a slow server delays every
        // later item. The default thread factory makes a non-daemon thread, which can keep the JVM
        // alive until shutdown is called.
        _ex = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Provides an interface for passing multiple items/metrics to the queue.
     * If the Zabbix server has everything set up the way it should, the host
     * name and the item keys will match those in Zabbix.
     * @param zabbixHost The host name that has been registered with the Zabbix server.
     * @param zabbixItems A map that contains pairs of item keys and their current values.
     */
    public void submit(String zabbixHost, Map<String, Object> zabbixItems) {
        // The map is handed over without a copy, so changing it before the task runs changes what
        // is sent.
        _ex.execute(new ZabbixSenderRunner(_sender, zabbixHost, zabbixItems));
    }
    
    /**
     * Provides an interface for passing a single item/metric to the queue.
     * If the Zabbix server has everything set up the way it should, the host
     * name and the item key will match those in Zabbix.
     * @param zabbixHost The host name that has been registered with the Zabbix server.
     * @param itemKey The key of an item that has been registered with the Zabbix server.
     * @param value The current value for the item with the key specified.
     */
    public void submit(String zabbixHost, String itemKey, Object value) {
        _ex.execute(new ZabbixSenderRunner(_sender, zabbixHost, itemKey, value));
    }
    
    public void shutdown() {
        // Queued sends still run after this. Submitting afterwards throws
        // RejectedExecutionException.
        _ex.shutdown();
    }
    
    private ExecutorService _ex;
    private ZabbixSender _sender;
}
