package com.belberen.mad.zabbix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * This class will provide logic for creating and maintaining templates, host groups, 
 * and hosts in Zabbix. It was created to be an abstraction layer between the JDApp
 * Java program and the ZabbixApi which communicates with the remote Zabbix server.
 * 
 *
 */
public class ZabbixModeler {
    /**
     * Synchronize metadata for both an instance of MAD and the Java application with a remote Zabbix server.
     * @param config the configuration object
     * @throws ZabbixSyncException if anything goes wrong
     */
    public static void sync(ZabbixConfiguration config) throws ZabbixSyncException {
        // A null or disabled configuration makes this a silent no-op. Nothing is logged or thrown.
        if (config != null && config.isEnabled()) {
            _log.info("Zabbix integration is enabled");
            
            try {
                // One API session serves both syncs. Machine sync runs first, and if it throws,
                // the application sync is skipped.
                ZabbixModeler m = new ZabbixModeler(config.getServerConnection(),
                        config.getApiUsername(), config.getApiPassword());
                if (config.isMachineSyncEnabled()) {
                    _log.info("Syncing this machine with Zabbix...");
                    
                    // Modeler will register this host as a platform host in Zabbix with appropriate templates/settings
                    String agentPort = config.getAgentPort().toString();
                    m.modelMachine(config.getMachineHostName(), agentPort, config.getHostGroups(), config.getIp(), config.useDNS());
                    
                    _log.info("Zabbix machine host synchronization is complete");
                } else {
                    _log.info("Zabbix machine host synchronization is disabled");
                }
                
                if (config.isApplicationSyncEnabled()) {
                    _log.info("Syncing this Java application with Zabbix...");
                    
                    // Modeler will register this host as a java app host in Zabbix with appropriate templates/settings
                    String jmxPort = config.getJmxPort().toString();
                    // Both hosts go into the same configured host groups. A null visible name here
                    // means the application host is shown under its hostname.
                    m.modelApplication(config.getApplicationHostName(), config.getHostGroups(), null, jmxPort,
                            config.getApplicationTemplates(), config.getIp(), config.useDNS());
                    
                    _log.info("Zabbix application host synchronization is complete");
                } else {
                    _log.info("Zabbix application host synchronization is disabled");
                }
            } catch (IOException ex) {
                // Only IOException and JSONException are wrapped. An IllegalArgumentException for
                // an empty hostname reaches the caller unwrapped.
                throw new ZabbixSyncException(ex);
            } catch (JSONException ex) {
                throw new ZabbixSyncException(ex);
            }
        }
    }
    /**
     * Creates a new instance of ZabbixModeler. This initializes the Zabbix API
     * so that requests can be made against the remote web server.
     * 
     * @param ip The IP of the remote Zabbix server
     * @param username The username of a valid Zabbix Server account
     * @param password The password for the above user account on the Zabbix Server
     * @throws IOException when the connection to the remote server fails or the user authentication fails
     * @throws JSONException 
     */
    ZabbixModeler(String ip, String username, String password) throws IOException, JSONException {
        try {
            this._api = new ZabbixApi(ip, username, password);
        } catch (IOException e) {
            // The failure is logged and rethrown unchanged, so the caller still sees the original
            // IOException. A JSONException passes through without logging.
            _log.error("Unable to connect to the remote Zabbix server with the given IP - " + ip);
            throw e;
        }
    }
    
    /**
     * Uses {@link ZabbixApi} to update this instance of MAD's host entity, or create it as a new host
     * if it is absent. Adds the machine's groups and templates to Zabbix if they are absent.
     * 
     * @param machineHostname the hostname of the machine running MAD
     * @param agentPort The port of the machine's Zabbix Agent
     * @param hostGroups
     * @param ipAddress
     * @param useDns
     * @throws IOException 
     * @throws JSONException 
     */
    protected void modelMachine(String machineHostname, String agentPort, List<String> hostGroups, String ipAddress, Boolean useDns) throws IOException, JSONException {
        // Work with MAD's "machine level" abstraction; a host for each machine that runs MAD
        try {
            // This is checked before any Zabbix call, so an empty hostname changes nothing on the
            // server.
            if (machineHostname == null || machineHostname.isEmpty()) {
                _log.error("Hostname is null or empty.");
                throw new IllegalArgumentException("Invalid hostname.");
            }
            List<String> machineHostGroups = null;
            // The list is always copied because the OS group is appended below, and the caller's
            // list must stay unchanged. Capacity 2 fits the default group plus one OS group.
            if (hostGroups == null || hostGroups.size() == 0) {
                machineHostGroups = new ArrayList<String>(2);
                machineHostGroups.add(DEFAULT_HOST_GROUP);
            } else {
                machineHostGroups = new ArrayList<String>(hostGroups);
            }
         // Determine the host's IP address and DNS name
            String ip = ipAddress;
            InetAddress localhost;
            // A configured address wins. Only a null or empty one falls back to the local host's
            // address.
            if (ipAddress == null || ipAddress.isEmpty()) {
                try {
                    localhost = InetAddress.getLocalHost();
                    ip = (localhost.getHostAddress());
                } catch (UnknownHostException e) {
                    // A fixed fallback address is used so the host is still registered with some
                    // address. The fallback is logged at warn level.
                    ip = "192.0.2.0";
                    _log.warn("MAD could not determine the host's IP address. Defaulting to " + ip);// .getLocalHost() failed to get IP address
                }
            }
            String dnsName = "unknown";
            try {
                // The DNS name is always taken from the local host, even when an IP address was
                // configured.
                localhost = InetAddress.getLocalHost();   
                dnsName = (localhost.getHostName());
                // A host name that is only an IP address means no DNS name was found.
                if (dnsName.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                    // Only dotted IPv4 forms are recognised here. Any other name is kept as the
                    // DNS name.
                    dnsName = "unknown";
                    _log.warn("MAD could not detemine the host's DNS address.");
                }
            } catch (UnknownHostException e) {
                _log.warn("MAD could not detemine the host's DNS address.");
            }
            int addressMode = ZabbixConstants.USE_IP;
            // A null useDns keeps IP mode, since only Boolean.TRUE switches to DNS.
            if (Boolean.TRUE.equals(useDns)) {
                addressMode = ZabbixConstants.USE_DNS;
            }
            
            // --------------------------------------------------- BEGIN HOST CONFIGURATION
            _log.debug("Configuring machine host with name: " + machineHostname + " with ip "+ip+"...");            
            
            List<Integer> machineTemplateIds = new LinkedList<Integer>();
            List<Integer> machineGroupIds = new LinkedList<Integer>();
            
        // ----------------------------------------------- Add OS template to host
            String os = System.getProperty("os.name");
            // ENGLISH keeps matching independent of the default locale. Under a Turkish locale,
            // "AIX" would lower-case with a dotless i and miss "aix".
            String osl = os.toLowerCase(Locale.ENGLISH);
            // The first match wins, and each supported OS adds one template and one host group. An
            // unsupported OS adds neither, so the host gets no machine templates.
            if (osl.contains("windows")) {
                machineTemplateIds.add(_api.templateGetId("OS Windows RP"));
                machineHostGroups.add("Windows Servers");
            } else if (osl.contains("linux")) {
                machineTemplateIds.add(_api.templateGetId("OS Linux RP"));
                machineHostGroups.add("Linux Servers");
            } else if (osl.contains("solaris")) {
                machineTemplateIds.add(_api.templateGetId("OS Solaris RP"));
                machineHostGroups.add("Solaris Servers");
            } else if (osl.contains("aix")) {
                machineTemplateIds.add(_api.templateGetId("OS AIX RP"));
                machineHostGroups.add("AIX Servers");
            } else if (osl.contains("hp-ux")) {
                machineTemplateIds.add(_api.templateGetId("OS HP-UX RP"));
                machineHostGroups.add("HP-UX Servers");
            } else if (osl.contains("freebsd")) {
                machineTemplateIds.add(_api.templateGetId("OS FreeBSD RP"));
                machineHostGroups.add("FreeBSD Servers");
            } else {
                _log.warn(os + " is not a supported OS. Apply machine templates manually.");
            }
            
            // ----------------------------------------------- Add host groups


            for (String hostGroup : machineHostGroups) {
                // Groups are looked up or created in list order. A name listed twice, e.g. a
                // configured "Linux Servers", yields its id twice.
                forceAddHostgroup(hostGroup, machineGroupIds);
            }
            
            // An existing host has its templates, agent port, groups, interface IPs and address
            // overwritten from this run, but its visible name is kept. A new host gets the
            // hostname as its visible name, the agent port and no JMX port.
            if (_api.hostExists(machineHostname)) {
            // If the host already exists, refresh certain config
                int machineHostId = _api.hostGetId(machineHostname);
                _log.debug("Found existing machine level host " + machineHostname + " with id " + machineHostId);
                
                // Update templates
                _log.debug("Updating templates...");
                _api.hostSetTemplates(machineHostId, machineTemplateIds);

                // Update interfaces
                _log.debug("Updating interfaces...");
                int agentInterfaceId = _api.hostGetInterfaceId(ZabbixConstants.INTERFACE_TYPE_AGENT, machineHostname);
                _api.hostUpdateInterfacePort(agentInterfaceId, machineHostId, machineHostname, agentPort);
                
                // Update host groups
                _log.debug("Updating hostgroups...");
                _api.hostSetHostgroups(machineGroupIds, machineHostId);
                
                _log.debug("Updating interface IPs...");
                _api.hostUpdateInterfaceIps(machineHostId, ip, machineHostname);
                
                _log.debug("Updating host address...");
                _api.hostUpdateAddress(machineHostname, machineHostId, addressMode, ip, dnsName);
            } else {
            // Create the host with all configuration having already been routed out to arrays
                int machineHostId = _api.hostCreate(machineHostname, machineHostname, ip,
                        dnsName, addressMode, agentPort, null, machineTemplateIds,
                        machineGroupIds);
                _log.debug("Created host " + machineHostname + " with id " + machineHostId);
            }
        } catch (IOException e) {
            _log.error("Zabbix host auto-creation failed, IO error.", e);
            throw e;
        } catch (JSONException e) {
            _log.error("Zabbix host auto-creation failed, JSON format error.", e);
            throw e;
        }
    }
    
    /**
     * @param applicationHostname This will be set in Zabbix config
     * @param applicationHostGroupNames
     * @param applicationHostVisibleName the visible name; the hostname is used when null
     * @param jmxPort
     * @param applicationTemplates
     * @param ipAddress
     * @param useDNS
     * @throws JSONException 
     * @throws IOException 
     */
    protected void modelApplication(String applicationHostname, List<String> applicationHostGroupNames,
            String applicationHostVisibleName, String jmxPort, List<String> applicationTemplates,
            String ipAddress, Boolean useDNS) throws JSONException, IOException {
        try {
            // This is checked before any Zabbix call, so an empty hostname changes nothing on the
            // server.
            if (applicationHostname == null || applicationHostname.isEmpty()) {
                _log.error("Hostname is null or empty.");
                throw new IllegalArgumentException("Invalid hostname.");
            }   
            
            _log.debug("Configuring application host with name: " + applicationHostname + "...");            
        
            // Determine the host's IP address and DNS name
            String ip = ipAddress;
            InetAddress localhost;
            if (ipAddress == null || ipAddress.isEmpty()) {
                try {
                    localhost = InetAddress.getLocalHost();
                    ip = (localhost.getHostAddress());
                } catch (UnknownHostException e) {
                    ip = "192.0.2.0";
                    _log.warn("MAD could not determine the host's IP address. Defaulting to " + ip);// .getLocalHost() failed to get IP address
                }
            }
            String dnsName = "unknown";
            try {
                localhost = InetAddress.getLocalHost();
                dnsName = (localhost.getHostName());
                // A host name that is only an IP address means no DNS name was found.
                if (dnsName.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                    dnsName = "unknown";
                    _log.warn("MAD could not detemine the host's DNS address.");
                }
            } catch (UnknownHostException e) {
                _log.warn("MAD could not detemine the host's DNS address.");
            }
            int addressMode = ZabbixConstants.USE_IP;
            if (Boolean.TRUE.equals(useDNS)) {
                addressMode = ZabbixConstants.USE_DNS;
            }
            
            
        // ----------------------------------------------- Add application and VISdistribution templates to host
            // Add any specified application templates to a list
            List<String> copiedAppTemplates = null;
            // The list is copied so the Java template can be appended without changing the
            // caller's list. A null list still yields the Java template alone.
            if (applicationTemplates == null) {
                copiedAppTemplates = new ArrayList<String>(1);
            } else {
                copiedAppTemplates = new ArrayList<String>(applicationTemplates);
            }
            
            // Add the proper standard JMX template to the list per the current JRE
            String javaTemplate = getJavaTemplateName();
            // On a Java version with no known template nothing is added, and the host keeps only
            // the configured templates.
            if (javaTemplate != null) {
                copiedAppTemplates.add(javaTemplate);
            }
            
            // Loop through that list of templates to apply them to an array of IDs
            List<Integer> applicationTemplateIds = new LinkedList<Integer>();
            // Zabbix api doubles as an error checker against spelling/case misses in the list above
            for (String s : copiedAppTemplates) {
                // A missing template name is skipped with a warning instead of failing the sync. A
                // misspelled name therefore leaves the host without that template.
                if (_api.templateExists(s)) {
                    int templateId = _api.templateGetId(s);
                    applicationTemplateIds.add(templateId);
                } else {
                    _log.warn("Tried to add a template that doesn't exist: " + s);
                }
            }

        // ----------------------------------------------- Add host groups to Zabbix hosts
   
            List<String> appHostGroups = null;
            // No OS group is added for an application host, so capacity 1 is enough for the
            // default group.
            if (applicationHostGroupNames == null || applicationHostGroupNames.size() == 0) {
                appHostGroups = new ArrayList<String>(1);
                appHostGroups.add(DEFAULT_HOST_GROUP);
            } else {
                appHostGroups = new ArrayList<String>(applicationHostGroupNames);
            }
            
            // Now take the host group names and look up the appropriate Ids
            List<Integer> applicationGroupIds = new LinkedList<Integer>();
            
            // Check existence of and/or create host groups
            for (String groupName : appHostGroups) {
                forceAddHostgroup(groupName, applicationGroupIds);
            }
            
        // ----------------------------------------------- Add app host, templates and host groups to Zabbix
            
            // Zabbix now has the lookup ids it needs, so use them to add app host to relevant host groups and apply templates
            if (_api.hostExists(applicationHostname)) {
            // If the host already exists, refresh certain config
                int applicationHostId = _api.hostGetId(applicationHostname);
                _log.debug("Found existing application level host " + applicationHostname + " with id " + applicationHostId);
              
                // Update templates
                _log.debug("Updating templates...");
                _api.hostSetTemplates(applicationHostId, applicationTemplateIds);
                
                // Update interfaces
                _log.debug("Updating interfaces...");
                int jmxInterfaceId = _api.hostGetInterfaceId(ZabbixConstants.INTERFACE_TYPE_JMX, applicationHostname);
                _api.hostUpdateInterfacePort(jmxInterfaceId, applicationHostId, applicationHostname, jmxPort);

                // Update host groups
                _log.debug("Updating hostgroups...");
                _api.hostSetHostgroups(applicationGroupIds, applicationHostId);
                
                _log.debug("Updating interface IPs...");
                _api.hostUpdateInterfaceIps(applicationHostId, ip, applicationHostname);
                
                _log.debug("Updating host address...");
                _api.hostUpdateAddress(applicationHostname, applicationHostId, addressMode, ip, dnsName);
                
                // Unlike the machine host, the visible name is refreshed on every sync. A null
                // name resets it to the hostname.
                String visibleHostname = (applicationHostVisibleName == null) ? applicationHostname : applicationHostVisibleName;
                _log.debug("Updating visible hostname...");
                _api.hostSetVisibleName(applicationHostId, visibleHostname);
            } else {
            // Create the host with all configuration having already been routed out to arrays
                String visibleHostname = (applicationHostVisibleName == null) ? applicationHostname : applicationHostVisibleName;
                // The new host gets the JMX port and no agent port, the reverse of the machine
                // host.
                int applicationHostId = _api.hostCreate(applicationHostname, visibleHostname, ip, 
                        dnsName, addressMode, null, jmxPort, applicationTemplateIds, applicationGroupIds);
            
                _log.debug("Created host " + applicationHostname + " with id " + applicationHostId);
            }
        } catch (JSONException e) {
            _log.error("Zabbix host auto-creation failed, JSON format error.", e);
            throw e;
        } catch (IOException e) {
            _log.error("Zabbix host auto-creation failed, IO error.", e);
            throw e;
        }
    }
    
    /**
     * Looks up a host group by name, creates it when absent, and appends its id to hostGroupIds in
     * place. If an API call fails, the ids added before it stay in the list.
     */
    private void forceAddHostgroup(String group, List<Integer> hostGroupIds) throws IOException, JSONException {
        int hostgroupId;
        if (_api.hostgroupExists(group)) {
            hostgroupId = _api.hostgroupGetId(group);
            _log.debug("Found existing application group " + group + " with id " + hostgroupId);
        } else {
            hostgroupId = _api.hostgroupCreate(group);
            _log.debug("Created group " + group + " with id " + hostgroupId);
        }
        hostGroupIds.add(hostgroupId);
    }

    /**
     * Auto-detect which java-template is needed based on the runtime environment
     */
    private String getJavaTemplateName() {
        String version = System.getProperty("java.specification.version");
        // Only the exact specification versions "1.6" and "1.7" match. Values such as "1.8" or
        // "11" return null, so no JMX template is added.
        if ("1.6".equals(version)) {
            return "Java 6 JMX RP Template";
        } else if ("1.7".equals(version)) {
            return "Java 7 JMX JDA";
        } else {
            _log.warn("Detected that this application is running on a version other than Java 6 which is currently unsupported."
                    + " The standard JMX template will not be applied for Zabbix");
            return null;
        }
    }
    
    private final ZabbixApi _api;
    
    /**
     * If the user doesn't specify any host groups, MAD will register new hosts with this group.
     */
    static final String DEFAULT_HOST_GROUP = "MAD Auto Registered Hosts";
    
    private static final Logger _log = Logger.getLogger(ZabbixModeler.class);
}
