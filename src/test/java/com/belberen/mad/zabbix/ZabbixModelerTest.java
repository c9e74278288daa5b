/*
 * Runs ZabbixModeler.sync against a ZabbixServerStandIn and checks the machine and application
 * hosts it creates, updates, or refuses to create. Each test gets a new server, started in
 * startZabbix and stopped in stopZabbix. It also gets a StandInConfiguration pointing at that
 * server's API and trapper ports, whose public fields the tests change between syncs.
 */
package com.belberen.mad.zabbix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zabbix.ZabbixServerStandIn;

public class ZabbixModelerTest {
    
    private ZabbixServerStandIn _zabbix;
    private StandInConfiguration _config;
    
    @Before
    public void startZabbix() throws Exception {
        // The server knows these three template names, and the hosts below are expected to be
        // linked to them by name.
        _zabbix = new ZabbixServerStandIn(0, 0, Arrays.asList("OS Linux RP", "OS HP-UX RP", "Template App MAD"));
        // The standard JSSE trust store properties make HTTPS connections from this JVM accept the
        // server's key store certificate.
        System.setProperty("javax.net.ssl.trustStore", ZabbixServerStandIn.KEY_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", ZabbixServerStandIn.KEY_STORE_PASSWORD);
        _config = new StandInConfiguration("localhost:" + _zabbix.getApiPort(), _zabbix.getTrapperPort());
    }
    
    @After
    public void stopZabbix() throws Exception {
        _zabbix.stop();
    }
    
    private static JSONObject onlyInterface(JSONObject host) {
        JSONObject interfaces = host.getJSONObject("interfaces");
        assertEquals(1, interfaces.length());
        // The interfaces come as a JSON object keyed per entry; since exactly one is asserted, the
        // first key's value is that interface.
        return interfaces.getJSONObject(interfaces.keys().next());
    }
    
    private static String names(JSONArray references, String key) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < references.length(); i++) {
            // Puts a ';' after each value, as in "MAD Hosts;Linux Servers;", so one string
            // comparison checks both order and count.
            names.append(references.getJSONObject(i).getString(key)).append(';');
        }
        return names.toString();
    }

    @Test
    public void syncCreatesBothHostsThenUpdatesThem() throws Exception {
        // The first sync creates both hosts. The machine gets an interface of type "1" on
        // getAgentPort's 10050 at the configured IP. The application gets an interface of type "4"
        // on the JMX port 9011.
        ZabbixModeler.sync(_config);
        
        JSONObject machine = _zabbix.getHost("machine-1");
        JSONObject agent = onlyInterface(machine);
        assertEquals("1", agent.getString("type"));
        assertEquals("10050", agent.getString("port"));
        assertEquals("127.0.0.1", agent.getString("ip"));
        assertEquals("OS Linux RP;", names(machine.getJSONArray("parentTemplates"), "host"));
        // The machine gets the configured groups followed by an OS group; the application gets
        // only the configured groups.
        assertEquals("MAD Hosts;Linux Servers;", names(machine.getJSONArray("groups"), "name"));
        JSONObject application = _zabbix.getHost("application-1");
        JSONObject jmx = onlyInterface(application);
        assertEquals("4", jmx.getString("type"));
        assertEquals("9011", jmx.getString("port"));
        assertEquals("Template App MAD;", names(application.getJSONArray("parentTemplates"), "host"));
        assertEquals("MAD Hosts;", names(application.getJSONArray("groups"), "name"));
        
        String interfaceId = jmx.getString("interfaceid");
        _config._jmxPort = 9012;
        _config._ip = "127.0.0.2";
        _config._hostGroups = Arrays.asList("MAD Hosts", "Second");
        // The second sync, with a new JMX port, IP and group list, must update both existing
        // hosts.
        ZabbixModeler.sync(_config);
        
        application = _zabbix.getHost("application-1");
        jmx = onlyInterface(application);
        assertEquals("9012", jmx.getString("port"));
        assertEquals("127.0.0.2", jmx.getString("ip"));
        // An unchanged interface id shows that the existing interface is edited rather than
        // replaced.
        assertEquals(interfaceId, jmx.getString("interfaceid"));
        assertEquals("MAD Hosts;Second;", names(application.getJSONArray("groups"), "name"));
        machine = _zabbix.getHost("machine-1");
        assertEquals("127.0.0.2", onlyInterface(machine).getString("ip"));
        assertEquals("MAD Hosts;Second;Linux Servers;", names(machine.getJSONArray("groups"), "name"));
    }

    @Test
    public void anHpUxMachineGetsItsTemplateAndGroup() throws Exception {
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "HP-UX");
        try {
            ZabbixModeler.sync(_config);
        } finally {
            // os.name is restored in finally, so a failing sync cannot leave later tests seeing
            // HP-UX.
            System.setProperty("os.name", os);
        }
        JSONObject machine = _zabbix.getHost("machine-1");
        assertEquals("OS HP-UX RP;", names(machine.getJSONArray("parentTemplates"), "host"));
        assertEquals("MAD Hosts;HP-UX Servers;", names(machine.getJSONArray("groups"), "name"));
    }

    @Test
    public void anEmptyHostNameIsRefusedBeforeAnyChange() throws Exception {
        _config._machineHostName = "";
        try {
            ZabbixModeler.sync(_config);
            fail("an empty host name was synced");
        } catch (IllegalArgumentException expected) {
        }
        // No host group and no application host exist afterwards, so the empty name is rejected
        // before sync changes anything on the server.
        assertTrue(_zabbix.getHostgroups().isEmpty());
        assertNull(_zabbix.getHost("application-1"));
    }
}
