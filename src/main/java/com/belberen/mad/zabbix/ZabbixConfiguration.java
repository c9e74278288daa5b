/*
 * Settings the Zabbix integration reads: on/off switches for the whole feature and for machine and
 * application sync, server connection and ports, host groups, host names, API credentials,
 * templates and how hosts are addressed. DefaultMadServerConfiguration supplies null instead of an
 * instance.
 */
package com.belberen.mad.zabbix;

import java.util.List;

public interface ZabbixConfiguration {
    
    public boolean isEnabled();
    
    public boolean isMachineSyncEnabled();
    public boolean isApplicationSyncEnabled(); 
    
    public String getServerConnection();

    public Integer getTrapperPort();
    
    public Integer getAgentPort();
    
    public List<String> getHostGroups();
    
    public String getApplicationHostName();
    
    public String getMachineHostName();
    
    public Integer getJmxPort();
    
    public String getApiUsername();
    
    public String getApiPassword();
    
    public List<String> getApplicationTemplates();
    
    public String getIp();
    
    public boolean useDNS();
    
}
