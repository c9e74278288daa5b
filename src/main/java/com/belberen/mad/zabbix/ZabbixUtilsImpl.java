package com.belberen.mad.zabbix;

import java.util.Map;

/**
 * A class that makes it easier to work with Zabbix.
 * 
 *
 */
public class ZabbixUtilsImpl implements ZabbixUtils {
    
    public ZabbixUtilsImpl(ZabbixConfiguration config) {
        _config = config;
        // With a null or disabled configuration, no queue is created and submits are silent
        // no-ops. In that case getHostName and getSenderQueue return null.
        if (_config == null || !_config.isEnabled()) {
            _hostName = null;
            _sender = null;
        } else {
            // Metrics are reported under the application host name, not the machine host name.
            _hostName = _config.getApplicationHostName();
            // Sends go to the trapper port on the same server connection used for the API.
            _sender = new ZabbixSenderQueue(config.getServerConnection(), config.getTrapperPort());
        }
    }
    
    @Override
    public String getHostName() {
        return _hostName;
    }
    
    @Override
    public ZabbixConfiguration getConfiguration() {
        return _config;
    }


    /**
     * This method provides a means for submitting a value to Zabbix.  The caller
     * of this method needs to know the key specified in the Zabbix Application
     * template for the value its trying to gather.  This method will automatically
     * use the host name specified in the configuration as the name of the host
     * in Zabbix.
     * @param zabbixKey The key corresponding to a well known item in Zabbix
     * @param value The current value of the item
     */
    @Override
    public final void submit(String zabbixKey, Object value) {
        if (_sender != null) {
            _sender.submit(_hostName, zabbixKey, value);
        }
    }

    /**
     * This method provides a means for submitting multiple values to Zabbix.
     * The caller of this method needs to know the keys specified in the Zabbix
     * Application template for the values its trying to gather. This method
     * will automatically use the host name specified in the configuration as
     * the name of the host in Zabbix.
     * 
     * @param zabbixItems Pairs of keys and values that correspond to well known
     *            Zabbix items.
     */
    @Override
    public final void submit(Map<String, Object> zabbixItems) {
        if (_sender != null) {
            _sender.submit(_hostName, zabbixItems);
        }
    }
    
    /**
     * This is null when Zabbix is disabled, so callers must check before calling shutdown.
     */
    protected ZabbixSenderQueue getSenderQueue() {
        return _sender;
    }
    
    
    private final String _hostName;
    private final ZabbixSenderQueue _sender;
    private final ZabbixConfiguration _config;
}
