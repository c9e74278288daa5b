package com.belberen.mad.zabbix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Performs one queued send. Failures are logged and dropped, never retried.
 */
class ZabbixSenderRunner implements Runnable {
    
    public ZabbixSenderRunner(ZabbixSender sender, String zabbixHost, Map<String, Object> zabbixItems) {
        _sender = sender;
        _host = zabbixHost;
        _items = zabbixItems;
    }

    /**
     * Creates a worker object that will send a single data point to a Zabbix
     * server.
     * 
     * @param sender A {@link ZabbixSender} object.
     * @param zabbixHost The name of the host that has been registered in Zabbix
     *            where the item should go.
     * @param itemKey The key for the Zabbix item. This should match an item key
     *            on the host.
     * @param value The value of the item/metric
     */
    public ZabbixSenderRunner(ZabbixSender sender, String zabbixHost, String itemKey, Object value) {
        _sender = sender;
        _host = zabbixHost;
        _items = new HashMap<String, Object>(1);
        _items.put(itemKey, value);
    }
    
    @Override
    public void run() {
        // JSON and IO failures are only logged, so one failed send does not stop the queue. Other
        // runtime exceptions are not caught here.
        try {
            // The items are stamped with the time they were queued.
            _sender.send(_host, _items, _queueTime);
        } catch (JSONException e) {
            _log.warn("Unable to build message:" + e.getMessage());
        } catch (IOException e) {
            _log.warn("Unable to send data to Zabbix server:" + e.getMessage());
        }
    }

    private ZabbixSender _sender;
    private String _host;
    private Map<String, Object> _items;
    /**
     * This is set when the runner is built, i.e. at submit time, so a delayed send still carries
     * the queue time.
     */
    private long _queueTime = System.currentTimeMillis();
    private static final Logger _log = Logger.getLogger(ZabbixSender.class);
}
