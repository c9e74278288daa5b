/*
 * Implements ZabbixConfiguration with public fields that the getters read on every call. A test
 * can change the port, IP, groups or host names between syncs, and the next sync sees the change.
 * The sync flags, the agent port of 10050 and useDNS are fixed. The API credentials come from
 * ZabbixServerStandIn's USER and PASSWORD.
 */
package com.belberen.mad.zabbix;

import java.util.Arrays;
import java.util.List;

import zabbix.ZabbixServerStandIn;

/**
 * A caller's Zabbix configuration pointing at a Zabbix stand-in on this machine; the fields are
 * set freely by the tests.
 */
public class StandInConfiguration implements ZabbixConfiguration {
    
    public StandInConfiguration(String serverConnection, int trapperPort) {
        _serverConnection = serverConnection;
        _trapperPort = trapperPort;
    }
    
    /**
     * True by default; ZabbixNotificationTest sets it to false to check that notifications are
     * then not forwarded.
     */
    public boolean _enabled = true;
    public String _serverConnection;
    public int _trapperPort;
    public int _jmxPort = 9011;
    public String _ip = "127.0.0.1";
    /**
     * Arrays.asList lists have a fixed size, so tests replace a list rather than add to it.
     */
    public List<String> _hostGroups = Arrays.asList("MAD Hosts");
    public List<String> _templates = Arrays.asList("Template App MAD");
    public String _machineHostName = "machine-1";
    public String _applicationHostName = "application-1";

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    @Override
    public boolean isMachineSyncEnabled() {
        return true;
    }

    @Override
    public boolean isApplicationSyncEnabled() {
        return true;
    }

    @Override
    public String getServerConnection() {
        return _serverConnection;
    }

    @Override
    public Integer getTrapperPort() {
        // Autoboxed from the int field, so this never returns null.
        return _trapperPort;
    }

    @Override
    public Integer getAgentPort() {
        return 10050;
    }

    @Override
    public List<String> getHostGroups() {
        return _hostGroups;
    }

    @Override
    public String getApplicationHostName() {
        return _applicationHostName;
    }

    @Override
    public String getMachineHostName() {
        return _machineHostName;
    }

    @Override
    public Integer getJmxPort() {
        return _jmxPort;
    }

    @Override
    public String getApiUsername() {
        return ZabbixServerStandIn.USER;
    }

    @Override
    public String getApiPassword() {
        return ZabbixServerStandIn.PASSWORD;
    }

    @Override
    public List<String> getApplicationTemplates() {
        return _templates;
    }

    @Override
    public String getIp() {
        return _ip;
    }

    @Override
    public boolean useDNS() {
        return false;
    }
}
