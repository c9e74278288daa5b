/*
 * Builds Zabbix JSON-RPC 2.0 request bodies as strings, posts them over HTTPS and returns the
 * parsed JSON reply. Most non-private methods pair a private build…String method with
 * zabbixApiCall: the builder writes one request with org.json's JSONWriter, and zabbixApiCall
 * sends it and parses the response. Many callers then pull an id or a boolean out of "result". The
 * constructor logs in first and keeps the returned key, which every later request carries as
 * "auth". All instances share one static counter that stamps each built request with its "id".
 * Several host updates first fetch the host with host.get, then use its interface or group ids to
 * build a second request.
 */
package com.belberen.mad.zabbix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * A simple Java Api for Zabbix.
 * Builds JSON-RPC request strings and sends them to the Zabbix API.
 */
class ZabbixApi {

    private String _zabbixIp;
    /**
     * Session key returned by user.login and written as "auth" into every request built after the
     * constructor finishes. It is still null while the login request itself is built, and
     * buildLoginString writes no auth key.
     */
    private String _authKey;


    /**Constructor, create a zabbix api object that can be used to make JSON api calls*/
    ZabbixApi(String serverIp, String username, String password) throws IOException, JSONException {
        // This assignment must come before login, because login sends its request through
        // zabbixApiCall, which reads _zabbixIp to build the URL. If login throws IOException or
        // JSONException, the exception leaves the constructor and no object is produced.
        _zabbixIp = serverIp;
        _authKey = login(username, password);
    }


    /**
     * Writes an application.create request whose params is a one-element array holding the name
     * and the numeric host id; applicationCreate parses the reply. Like every builder here, it
     * takes the next id from the shared counter, so building a string uses up an id whether or not
     * the string is ever sent.
     */
    private String buildApplicationCreateString(String appName, int hostId) throws JSONException{
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.
            object().
                key("jsonrpc").value("2.0").
                key("method").value("application.create").
                key("params").
                    array().
                        object().
                            key("name").value(appName).
                            key("hostid").value(hostId).
                        endObject().
                    endArray().
                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
            endObject();
        return writer.toString();
    }


    /**
     * application.exists names the host by its name, while application.create and application.get
     * above and below take a numeric host id.
     */
    private String buildApplicationExistsString(String appName, String hostName) throws JSONException{
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("application.exists").
            key("params").
                object().
                    key("host").value(hostName).
                    key("name").value(appName).
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }
    
    /**
     * Narrows the query to a single host id in "hostids" and to the given name in "filter".
     * "output":"extend" asks for every field of the matching applications, and the whole reply is
     * handed back by applicationGet.
     */
    private String buildApplicationGetString(String appName, int hostId) throws JSONException{
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("application.get").
            key("params").
                object().
                    key("output").value("extend").
                    key("hostids").
                    array().value(hostId).endArray().
                    key("filter").
                    object().
                        key("name").value(appName).
                    endObject().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }

    /** Build the JSON string for creating hosts in Zabbix*/
    private String buildHostCreateString(String hostName, String visibleName, String ipAddress, String dnsName, int use, String agentPort, String jmxPort, List<Integer> templateIds, List<Integer> hostgroupIds) throws JSONException {

        // A null template list is replaced by an empty one, so the templates loop below writes an
        // empty array instead of throwing. hostgroupIds has no such guard and must be non-null.
        if (templateIds == null) {
            templateIds = new ArrayList<Integer>();
        }

        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The chain stops with the interfaces array still open. The optional agent and JMX
        // interface objects below are appended to it before the chain resumes, and the writer
        // keeps its nesting state across these separate statements.
        w.
            object().
                key("jsonrpc").value("2.0").
                key("method").value("host.create").
                key("params").
                    object().
                        key("host").value(hostName).
                        key("name").value(visibleName).
                        key("interfaces").
                            array();

        // The agent interface is written only when an agent port is given. With both ports null,
        // the interfaces array stays empty. When both are set, the agent interface comes first,
        // and both share ipAddress, dnsName and the same useip flag.
        if (agentPort != null) {

            w.object().
                key("type").value(ZabbixConstants.INTERFACE_TYPE_AGENT).
                key("main").value(ZabbixConstants.INTERFACE_TYPE_PRIMARY);

            // Any use value other than USE_DNS is written as USE_IP, so an unrecognised mode does
            // not pass through as given.
            if (use == ZabbixConstants.USE_DNS) {
                w.key("useip").value(ZabbixConstants.USE_DNS);
            }
            else {
                w.key("useip").value(ZabbixConstants.USE_IP);
            }

            // Both ip and dns are written whatever useip says. The port goes out as the string the
            // caller passed, not as a number.
            w.key("ip").value(ipAddress).
                key("dns").value(dnsName).
                key("port").value(agentPort).
            endObject();
        }

        // Same layout as the agent interface, but typed as JMX and carrying jmxPort.
        if (jmxPort != null) {

            w.object().
                key("type").value(ZabbixConstants.INTERFACE_TYPE_JMX).
                key("main").value(ZabbixConstants.INTERFACE_TYPE_PRIMARY);

            if (use == ZabbixConstants.USE_DNS) {
                w.key("useip").value(ZabbixConstants.USE_DNS);
            }
            else {
                w.key("useip").value(ZabbixConstants.USE_IP);
            }

            w.key("ip").value(ipAddress).
                key("dns").value(dnsName).
                key("port").value(jmxPort).
            endObject();
        }

        // Closes the interfaces array, then writes one {"groupid":n} object per host group id in
        // list order. A duplicate id in the list is written twice.
        w.
                    endArray().
                    key("groups").
                    array();
                    for (Integer g : hostgroupIds) {
                        w.object().
                            key("groupid").value(g).
                        endObject();
                    }
                    w.endArray().
                    key("templates").
                    array();
                    // One {"templateid":n} object per template id. The array is empty when
                    // templateIds was null on entry.
                    for (Integer t : templateIds) {
                        w.object().
                            key("templateid").value(t).
                        endObject();
                    }
                    // The two endObject calls close params and then the outer request after auth
                    // and id. JSONWriter throws JSONException when object/array calls are
                    // unbalanced or a value comes without a key, so any change to the nesting must
                    // keep each opener paired.
                    w.endArray().
                endObject().
                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
            endObject();
        return writer.toString();
    }


    /** Build the JSON string for telling whether host in Zabbix exists*/
    private String buildHostExistsString(String hostName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // Only the host name goes in params. hostExists reads the reply's result as a boolean.
        w.object()
            .key("jsonrpc").value("2.0")
            .key("method").value("host.exists")
            .key("params").object()
            .key("host").value(hostName)
            .endObject().key("auth").value(_authKey).key("id").value(_requestId.getAndIncrement())
            .endObject();
        return writer.toString();
    }

    /**Builds JSON string for getting a specific host in Zabbix*/
    private String buildHostGetString(String hostName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The select options ask for the host's interfaces, groups and linked templates along with
        // the host. hostGetInterfaceId, hostUpdateAddress, hostUpdateInterfacePort,
        // hostUpdateInterfaceIps and hostAddHostgroups all read the nested "interfaces" or
        // "groups" from this reply. The filter is on "host", the field buildHostCreateString fills
        // from hostName, not the visible name.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.get").
            key("params").object().
                key("output").value("extend").
                key("selectInterfaces").value("extend").
                key("selectGroups").value("extend").
                key("selectParentTemplates").value("extend").
                key("filter").object().
                    key("host").value(hostName).
                endObject().
            endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for deleting a Zabbix host*/
    private String buildHostDeleteString(List<Integer> hostIds) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // params is an array of {"hostid":n} objects, one per id. An empty list yields an empty
        // array.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.delete").
            key("params").
                array();
                for (Integer hostId : hostIds) {
                    w.object().
                        key("hostid").value(hostId).
                    endObject();
                }
                w.endArray().
                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**
     * Sends host.massAdd with "hosts" as a single {"hostid":n} object and the templates as
     * {"templateid":n} objects. buildHostSetTemplates instead sends host.update carrying the
     * template list.
     */
    private String buildHostMassAddTemplates(int hostId, List<Integer> templateIds) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.massAdd").
            key("params").
                object().
                    key("hosts").object().key("hostid").value(hostId).endObject().
                    key("templates").array();
                for (Integer i : templateIds) {
                    w.object().key("templateid").value(i).endObject();
                }
                w.endArray().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for overwriting a set of Zabbix template IDs attached to a host*/
    private String buildHostSetTemplates(int hostId, List<Integer> templateIds) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The templates list here goes in a host.update for one host id. hostSetTemplates
        // documents it as the host's full template set, in contrast to the massAdd request above.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.update").
            key("params").
                object().
                    key("hostid").value(hostId).
                    key("templates").array();
                for (Integer i : templateIds) {
                    w.object().key("templateid").value(i).endObject();
                }
                w.endArray().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for updating a Zabbix host's IP address and DNS name*/
    private String buildHostUpdateAddressString(int hostId, List<Integer> interfaceIds, int addressMode, String ipAddress, String dnsName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.update").
            key("params").
                object().
                    key("hostid").value(hostId).
                    key("interfaces").
                        array();
        // Every listed interface gets the same ip, dns and useip, so all the host's interfaces end
        // up on one address. addressMode is written as given, without the USE_DNS/USE_IP mapping
        // used in buildHostCreateString.
        for (Integer interfaceId : interfaceIds) {

            w.object().
                key("interfaceid").value(interfaceId).
                key("ip").value(ipAddress).
                key("dns").value(dnsName).
                key("useip").value(addressMode).
            endObject();
        }

            w.endArray().
            endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for updating a Zabbix host's interface port*/
    private String buildHostUpdateInterfacePortString(List<Integer> otherInterfaceIds, int hostId, String chosenInterfaceId, String port) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.update").
            key("params").
                object().
                    key("hostid").value(hostId).
                    key("interfaces").
                        array();
            // The other interfaces are listed with their id alone, so the update names every
            // interface of the host while setting a field on just one.
            for (Integer interfaceId : otherInterfaceIds) {

            w.object().
                key("interfaceid").value(interfaceId).
            endObject();
            }

                       // chosenInterfaceId is a String, so it is written as a JSON string while
                       // the other ids are numbers. Example: others [11], chosen "12", port
                       // "12345" gives [{"interfaceid":11},{"interfaceid":"12","port":"12345"}].
                       w.object().
                key("interfaceid").value(chosenInterfaceId).
                key("port").value(port).
            endObject()    ;

            w.endArray().
            endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Update all of a host's interfaces to point at a new IP*/
    private String buildHostUpdateIpString(int hostId, String ipAddress, List<Integer> interfaceIds) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.update").
            key("params").
                object().
                    key("hostid").value(hostId).
                    key("interfaces").
                        array();
        // Only ip is set on each interface. dns and useip are not sent in this request.
        for (Integer interfaceId :interfaceIds) {
            w.object().
                key("interfaceid").value(interfaceId).
                key("ip").value(ipAddress).
            endObject();
        }

            w.endArray().
            endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for overwriting a set of Zabbix hostgroup IDs attached to a host*/
    private String buildHostSetHostgroupsString(List<Integer> hostgroupIds, int hostId) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.update").
            key("params").
                object().
                    key("hostid").value(hostId).
                    key("groups").
                        array();
        // The groups written here form the whole list sent for the host. hostAddHostgroups merges
        // the host's current groups into the list before calling this, so existing memberships are
        // included.
        for (Integer hostgroupId : hostgroupIds) {
            w.object().
                key("groupid").value(hostgroupId).
            endObject();
        }

            w.endArray().
            endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }

    /**Build JSON string for setting what a Zabbix's host's visible name is*/
    private String buildHostSetVisibleNameString(int applicationHostId, String applicationHostVisibleName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);

        // params holds only hostid and name, the field that buildHostCreateString fills from
        // visibleName.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("host.update").
            key("params").
                object().
                    key("hostid").value(applicationHostId).
                    key("name").value(applicationHostVisibleName).
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for creating a Zabbix hostgroup*/
    private String buildHostgroupCreateString(String hostgroupName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // params is a one-element array, and hostgroupCreate reads the first id from "groupids" in
        // the reply.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("hostgroup.create").
            key("params").
                array().
                    object().
                        key("name").value(hostgroupName).
                    endObject().
                endArray().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for checking whether a Zabbix hostgroup exists*/
    private String buildHostgroupExistsString(String hostgroupName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The group is named by "name", not by id.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("hostgroup.exists").
            key("params").
                object().
                    key("name").value(hostgroupName).
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Builds JSON string for getting a Zabbix host group*/
    private String buildHostgroupGetString(String hostgroupName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The name filter is written as a one-element array, while the application, host and
        // template filters use a plain string.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("hostgroup.get").
            key("params").
                object().
                    key("output").value("extend").
                    key("filter").
                    object().
                        key("name").
                            array().value(hostgroupName).endArray().
                    endObject().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for deleting a Zabbix hostgroup*/
    private String buildHostgroupDeleteString(List<Integer> hostgroupIds) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("hostgroup.delete").
            key("params").
                array();
                // hostgroup.delete gets a flat array of bare ids, not {"groupid":n} objects as
                // host.delete does with host ids.
                for (Integer id : hostgroupIds) {
                    w.value(id);
                }
                w.endArray().
                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Builds JSON string for getting a history set of Zabbix items*/
    private String buildHistoryGetString(List<Integer> itemIds, int itemValueType, int timeFrom, int timeTill) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // "history" carries itemValueType, and that one value applies to every id in itemids.
        // time_from and time_till are written as plain ints, bounding the query.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("history.get").
            key("params").
                object().
                    key("history").value(itemValueType).
                    key("output").value("extend").
                    key("itemids").
                        array();
                        for (Integer itemId : itemIds) {
                            w.value(itemId);
                        }
                        w.endArray().
                    key("time_from").value(timeFrom).
                    key("time_till").value(timeTill).
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for creating a JMX item in Zabbix*/
    private String buildItemCreateJMXString(String itemName, int owningHostId, String jmxObjectName, String jmxAttributeName,
                                            int jmxInterfaceId, boolean useJmxAuth, String jmxUsername, String jmxPassword,
                                            int itemValueType, int itemDataType, String itemUnits, int jmxCheckInterval,
                                            int historyDays, int trendDays, int delta, List<Integer> applicationIds,
                                            String itemDescription) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // "key_" is assembled by concatenation. Object name "java.lang:type=Memory" with attribute
        // "HeapMemoryUsage.used" gives jmx["java.lang:type=Memory","HeapMemoryUsage.used"], and
        // JSONWriter then escapes the inner quotes for the JSON body.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("item.create").
            key("params").
                object().
                    key("name").value(itemName).
                    key("key_").value("jmx[\"" + jmxObjectName + "\",\"" + jmxAttributeName + "\"]").
                    key("hostid").value(owningHostId).
                    key("interfaceid").value(jmxInterfaceId).
                    key("type").value(ZabbixConstants.ITEM_TYPE_JMX);   // Required: JMX agent

                    // Credentials are added only when useJmxAuth is true. Otherwise no authtype,
                    // username or password key appears, and jmxUsername and jmxPassword are
                    // ignored. The password lands in the request string, which zabbixApiCall masks
                    // only in its debug log.
                    if (useJmxAuth) {
                w.key("authtype").value(1).      // Optional: BASIC authentication
                    key("username").value(jmxUsername).
                    key("password").value(jmxPassword);
                    }
                w.key("delay").value(jmxCheckInterval).                          // Required: check interval
                    key("value_type").value(itemValueType).                          // Required: value type (numeric integer is 3)
                    key("history").value(historyDays).
                    key("units").value(itemUnits).
                    key("trends").value(trendDays).
                    key("delta").value(delta);
                    // data_type is written only for the unsigned value type, so itemDataType is
                    // ignored for every other value type.
                    if (itemValueType == ZabbixConstants.ITEM_VALUE_TYPE_UNSIGNED) {
                        w.key("data_type").value(itemDataType);
                    }
            // applicationIds must be non-null. Each id is written as a bare number in the
            // applications array.
            w.key("description").value(itemDescription).
                    key("applications").
                    array();
                        for (Integer applicationId : applicationIds) {
                             w.value(applicationId);
                        }
                    w.endArray().
                    endObject().
                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
            endObject();
        return writer.toString();
    }


    /**Build JSON string for creating a Zabbix data trapper item*/
    private String buildItemCreateTrapperString(String itemName, int hostId, String itemKey, int itemValueType, int itemDataType, String itemUnits, int historyDays, int trendDays, int delta, List<Integer> applicationIds, String itemDescription) throws JSONException {

        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // Unlike the JMX item, this request carries no interfaceid, delay or authentication
        // fields. The item key is taken as given rather than built from parts.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("item.create").
            key("params").
                object().
                key("name").value(itemName).
                    key("key_").value(itemKey).
                    key("hostid").value(hostId).
                    key("type").value(ZabbixConstants.ITEM_TYPE_TRAPPER).           // Required: Zabbix Trapper
                    key("delta").value(delta).
                key("value_type").value(itemValueType);
            // Same rule as the JMX builder: data_type appears only when the value type is
            // unsigned.
            if (itemValueType == ZabbixConstants.ITEM_VALUE_TYPE_UNSIGNED) {
                    w.key("data_type").value(itemDataType);
            }
            w.key("description").value(itemDescription).
                key("units").value(itemUnits).
                key("applications").
                    array();
                        for (Integer applicationId : applicationIds) {
                            w.value(applicationId);
                        }
                    // history and trends come after applications here. Key order inside a JSON
                    // object carries no meaning, so this differs from the JMX builder only in
                    // layout.
                    w.endArray().
                key("history").value(historyDays).
                key("trends").value(trendDays).
                    endObject().

                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
            endObject();
        return writer.toString();
    }


    /**Build JSON string to check whether a Zabbix item exists*/
    private String buildItemExistsString(String itemKey, String hostName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The item is identified by host name plus key, not by ids. itemExists reads the boolean
        // result.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("item.exists").
            key("params").
                object().
                    key("host").value(hostName).
                    key("key_").value(itemKey).
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for deleting a set of one or more items specified by zabbix itemids*/
    private String buildItemDeleteString(List<Integer> itemIds) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // item.delete gets a flat array of bare item ids. An empty list yields an empty array.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("item.delete").
            key("params").
                array();
                    for (Integer itemId : itemIds) {
                        w.value(itemId);
                    }
                    w.endArray().
                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for getting items by zabbix itemids on a given host*/
    private String buildItemGetString(List<Integer> itemIds, int hostid) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // Both itemids and hostids are sent, so the query names the listed item ids together with
        // one host id.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("item.get").
            key("params").
                object().
                    key("output").value("extend").
                    key("itemids").
                        array();
                            for (Integer itemId : itemIds) {
                                w.value(itemId);
                            }
                            w.endArray().
                    key("hostids").
                        array().value(hostid).endArray().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for searching item ids by item key*/
    private String buildItemGetIdString(String itemKey) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // "output":"shorten" with a "search" on key_. The query is not limited to a host, and
        // itemGetId reads only the first entry of the result.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("item.get").
            key("params").
                object().
                    key("output").value("shorten").
                    key("search").object().key("key_").value(itemKey).endObject().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for attempting to login to Zabbix*/
    private String buildLoginString(String username, String password) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // No "auth" key is written, because this request is built while _authKey is still unset.
        // The password goes into the body as given; only the debug log line masks it.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("user.login").
            key("params").
                object().
                    key("user").value(username).
                    key("password").value(password).
                endObject().
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for creating a Zabbix template*/
    private String buildTemplateCreateString(String templateName, List<Integer> groupIds) throws JSONException {

        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The template name is written under "host". Its groups are {"groupid":n} objects, and
        // groupIds must be non-null.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("template.create").
            key("params").
                object().
                    key("host").value(templateName).
                    key("groups").
                        array();
                        for (Integer groupId : groupIds) {
                            w.object().
                                key("groupid").value(groupId).
                            endObject();
                        }
                        w.endArray().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for checking whether a Zabbix template exists*/
    private String buildTemplateExistsString(String templateName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // The template is looked up by the "host" field, which buildTemplateCreateString fills
        // from the template name.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("template.exists").
            key("params").
                object().
                    key("host").value(templateName).
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for getting a Zabbix template*/
    private String buildTemplateGetString(String templateName) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // Filters on "host" with the template name, and asks for all fields with
        // "output":"extend". templateGetId reads "templateid" from the first match.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("template.get").
            key("params").
                object().
                    key("output").value("extend").
                    key("filter").
                        object().
                            key("host").value(templateName).
                        endObject().
                endObject().
            key("auth").value(_authKey).
            key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Build JSON string for deleting a set of templates specified by Zabbix templateids*/
    private String buildTemplateDeleteString(List<Integer> templateIds) throws JSONException {
        StringWriter writer = new StringWriter();
        JSONWriter w = new JSONWriter(writer);
        // template.delete gets a flat array of bare template ids.
        w.object().
            key("jsonrpc").value("2.0").
            key("method").value("template.delete").
            key("params").
                array();
                for (Integer templateId : templateIds) {
                    w.value(templateId);
                }
                w.endArray().
                key("auth").value(_authKey).
                key("id").value(_requestId.getAndIncrement()).
        endObject();
        return writer.toString();
    }


    /**Add a Zabbix application*/
    int applicationCreate(String appName, int hostId) throws IOException, JSONException {
        String call = buildApplicationCreateString(appName, hostId);
        // Reads result.applicationids[0] as a string and parses it. Example:
        // {"result":{"applicationids":["42"]}} returns 42. An error reply has no "result", so
        // getJSONObject throws JSONException rather than returning an id.
        return Integer.parseInt(zabbixApiCall(call).getJSONObject("result").getJSONArray("applicationids").getString(0));
    }


    /**Check if a Zabbix application exists*/
    boolean applicationExists(String appName, String hostName) throws IOException, JSONException {
        String call = buildApplicationExistsString(appName, hostName);
        // get("result") throws JSONException when the reply has no result, as with an error reply.
        // Otherwise the value's text goes to parseBoolean, which returns true only for "true" in
        // any case, so any other value yields false.
        return Boolean.parseBoolean(zabbixApiCall(call).get("result").toString());
    }
    
    /**Get a Zabbix application*/
    JSONObject applicationGet(String appName, int hostId) throws JSONException, IOException{
        String call = buildApplicationGetString(appName, hostId);
        // Returns the whole reply, so callers must read "result" themselves and handle an "error"
        // reply.
        return zabbixApiCall(call);
    }


    /**Create a Zabbix host
     @return The ID of the created Zabbix host*/
    int hostCreate(String hostName, String visibleName, String ipAddress, String dnsName, int use, String agentPort, String jmxPort,  List<Integer> templateIds, List<Integer> hostgroupIds) throws IOException, JSONException{
        String call = buildHostCreateString(hostName, visibleName, ipAddress, dnsName,  use, agentPort, jmxPort, templateIds, hostgroupIds);

        // Only the first entry of "hostids" is used; it arrives as a string and is parsed to an
        // int.
        return Integer.parseInt(zabbixApiCall(call).getJSONObject("result").getJSONArray("hostids").getString(0));
    }


    /**Get whether a Zabbix host exists*/
    boolean hostExists(String hostname) throws IOException, JSONException {
        String call = buildHostExistsString(hostname);
        return Boolean.parseBoolean( zabbixApiCall(call).get("result").toString() );
    }


    /**Get a Zabbix host*/
    JSONObject hostGet(String hostName) throws IOException, JSONException {
        String call = buildHostGetString(hostName);
        return zabbixApiCall(call);
    }


    /**Get a Zabbix host ID*/
    int hostGetId(String hostName) throws JSONException, IOException {
        // Takes the first matching host. An empty result array makes getJSONObject(0) throw
        // JSONException, so a missing host surfaces as an exception.
        return Integer.parseInt(hostGet(hostName).getJSONArray("result").getJSONObject(0).getString("hostid"));
    }


    /**Get the ID of a particular interface on a Zabbix host*/
    int hostGetInterfaceId(int interfaceType, String hostName) throws IOException, JSONException {
        JSONObject hostResp = hostGet(hostName);
        // The interfaces value is read as a JSON object whose keys are interface ids. Each value
        // describes one interface.
        JSONObject interfaces = hostResp.getJSONArray("result").getJSONObject(0).getJSONObject("interfaces");
        String interfaceId = null;

        Iterator<?> it = interfaces.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            // Entries that are not objects are skipped. The type is compared as text, so
            // interfaceType 4 matches "type":"4". When several interfaces share the type, the one
            // visited last wins, and JSONObject key order is not fixed.
            if (interfaces.get(key) instanceof JSONObject) {
                if (interfaces.getJSONObject(key).getString("type").equals(interfaceType + "")) {
                    interfaceId = key;
                }
            }
        }
        // No match throws JSONException naming the host and type, instead of returning a
        // placeholder id.
        if (interfaceId == null) {
            throw new JSONException("Host " + hostName + " has no interface of type " + interfaceType);
        }
        return Integer.parseInt(interfaceId);
    }


    /**Update the host address and DNS name for a Zabbix host*/
    JSONObject hostUpdateAddress(String hostname, int hostId, int addressMode, String ipAddress, String dnsName) throws IOException, JSONException{

        // First we have to get all the host interfaces from Zabbix, then update each one to have the new ip address and dns name
        String call = buildHostGetString(hostname);
        JSONObject resp = zabbixApiCall(call);

        // An empty result makes getJSONObject(0) throw, so the host must already exist. getNames
        // returns the interface id keys of the nested object.
        JSONObject intfcs = resp.getJSONArray("result").getJSONObject(0).getJSONObject("interfaces");
        String[] interfacesArray = JSONObject.getNames(intfcs);

        List<Integer> interfaces = new ArrayList<Integer>();
        // Each key is parsed as an integer, so keys "7" and "8" become [7, 8]. A non-numeric key
        // throws NumberFormatException.
        for (String interfaceString : interfacesArray) {
            interfaces.add(Integer.valueOf(interfaceString));
        }
        // The update targets hostId as passed in; the lookup by name only supplies the interface
        // ids.
        call = buildHostUpdateAddressString(hostId, interfaces, addressMode, ipAddress, dnsName);
        return zabbixApiCall(call);

    }


    /**Only update the port of a specific interface in Zabbix. The other interfaces of the host are
     * listed by id alone in the same update.*/
    JSONObject hostUpdateInterfacePort(int interfaceId, int hostId, String hostname, String port) throws JSONException, IOException {

        // First we have to get all the host interfaces from Zabbix, then set the new port on the chosen one
        String call = buildHostGetString(hostname);
        JSONObject resp = zabbixApiCall(call);

        JSONObject intfcs = resp.getJSONArray("result").getJSONObject(0).getJSONObject("interfaces");
        String[] interfacesArray = JSONObject.getNames(intfcs);

        List<Integer> otherInterfaces = new ArrayList<Integer>();
        String chosenInterface = null;
        // Splits the host's interface ids into the one whose id equals interfaceId and all the
        // others. Example: keys "11", "12" with interfaceId 12 give otherInterfaces [11] and
        // chosenInterface "12".
        for (String s : interfacesArray) {
            if (Integer.parseInt(s) == interfaceId) {
                chosenInterface = s;
            }
            else {
                otherInterfaces.add(Integer.parseInt(s));
            }
        }
        // The chosen id is passed on as its original key string, and the others as parsed
        // integers.
        call = buildHostUpdateInterfacePortString(otherInterfaces, hostId, chosenInterface, port);
        return zabbixApiCall(call);
    }


    /**Update the IP address for all of a host's interfaces to a new IP address*/
    JSONObject hostUpdateInterfaceIps(int hostId, String ipAddress, String hostname) throws JSONException, IOException {
        // First Get the host to get its interfaces
        String call = buildHostGetString(hostname);
        JSONObject resp = zabbixApiCall(call);
        JSONObject intfcs = resp.getJSONArray("result").getJSONObject(0).getJSONObject("interfaces");
        String[] interfacesArray = JSONObject.getNames(intfcs);
        List<Integer> interfaceIds = new ArrayList<Integer>();
        // Collects every interface id of the host, so the new IP is applied to all of them in one
        // host.update.
        for (String interfaceId : interfacesArray) {
            interfaceIds.add(Integer.valueOf(interfaceId));
        }
        call = buildHostUpdateIpString(hostId, ipAddress, interfaceIds);
        return zabbixApiCall(call);
    }


    /**Assign a host to a set of host groups*/
    JSONObject hostSetHostgroups(List<Integer> hostGroupIds, int hostId) throws IOException, JSONException {
        String call = buildHostSetHostgroupsString(hostGroupIds, hostId);
        return zabbixApiCall(call);
    }


    /**Set the visible name in Zabbix for a particular host*/
    JSONObject hostSetVisibleName(int applicationHostId, String applicationHostVisibleName) throws IOException, JSONException {
        String call = buildHostSetVisibleNameString(applicationHostId, applicationHostVisibleName);
        return zabbixApiCall(call);
    }


    /**Add to the set of hostgroups a host belongs to, in addition to what groups it already is in */
    JSONObject hostAddHostgroups(List<Integer> hostGroupIds, int hostId, String hostname) throws IOException, JSONException{

        String call = buildHostGetString(hostname);
        JSONObject resp = zabbixApiCall(call);

        // "groups" in the host.get reply is an array of objects whose "groupid" is a string, hence
        // getString and parseInt.
        JSONArray hostgroupsArray = resp.getJSONArray("result").getJSONObject(0).getJSONArray("groups");
        for (int i = 0; i < hostgroupsArray.length(); i++) {

            int id = Integer.parseInt(((JSONObject) hostgroupsArray.get(i)).getString("groupid"));

            // contains compares boxed Integers by value, so ids already in the list are not added
            // again. The caller's list is changed in place and must support add. Example: the
            // caller passes [5] and the host is in groups 2 and 5, so the list becomes [5, 2].
            if (!hostGroupIds.contains(id)) {
                hostGroupIds.add(id);
            }
        }
        // Sends the merged list, so the host keeps its current groups plus the new ones.
        return hostSetHostgroups(hostGroupIds, hostId);
    }


    /**Add to the set of templates a host is linked to, in addition to what templates it is already linked to*/
    JSONObject hostAddTemplates(int hostId, List<Integer> templateIds) throws JSONException, IOException {
        // A single host.massAdd request, with no host.get lookup first, unlike hostAddHostgroups.
        String call = buildHostMassAddTemplates(hostId, templateIds);
        return zabbixApiCall(call);
    }


    /**Set the full set of templates a host is linked to*/
    JSONObject hostSetTemplates(int hostId, List<Integer> templateIds) throws JSONException, IOException {
        // Sends the given list as the host's templates in one host.update.
        String call = buildHostSetTemplates(hostId, templateIds);
        return zabbixApiCall(call);
    }


    /**Delete a set of Zabbix hosts*/
    JSONObject hostDelete(List<Integer> hostIds) throws IOException, JSONException{
        // Returns the raw reply; a JSON-RPC error is returned, not thrown.
        String call = buildHostDeleteString(hostIds);
        return zabbixApiCall(call);
    }


    /**Create a Zabbix hostgroup
     @return The ID of the hostgroup*/
    int hostgroupCreate(String hostgroupName) throws IOException, JSONException{
        String call = buildHostgroupCreateString(hostgroupName);
        // Parses the first entry of "groupids". A reply without "result" throws JSONException.
        return Integer.parseInt(zabbixApiCall(call).getJSONObject("result").getJSONArray("groupids").getString(0));
    }


    /**Check if a host group exists in Zabbix*/
    boolean hostgroupExists(String hostGroupName) throws IOException, JSONException {
        String call = buildHostgroupExistsString(hostGroupName);
        return Boolean.parseBoolean(zabbixApiCall(call).get("result").toString());
    }


    /** Get a hostgroup JSONObject */
    JSONObject hostgroupGet(String hostgroupName) throws JSONException, IOException{
        String call = buildHostgroupGetString(hostgroupName);
        return zabbixApiCall(call);
    }


    /**Get a hostgroup ID*/
    int hostgroupGetId(String hostgroupName) throws JSONException, IOException {
        // Takes the first group matching the name. An empty result throws JSONException from
        // getJSONObject(0).
        return Integer.parseInt(hostgroupGet(hostgroupName).getJSONArray("result").getJSONObject(0).getString("groupid"));
    }


    /**Delete a set of Zabbix hostgroups*/
    JSONObject hostgroupDelete(List<Integer> hostgroupIds)  throws JSONException, IOException{
        String call = buildHostgroupDeleteString(hostgroupIds);
        return zabbixApiCall(call);
    }


    /**Get history of a Zabbix item.
     * @param timeFrom Unix timestamp to start retrieving history at
     * @param timeTill Unix timestamp to retrieve history up until*/
    JSONObject historyGet(List<Integer> itemIds, int itemValueType, int timeFrom, int timeTill) throws JSONException, IOException{
        String call = buildHistoryGetString(itemIds, itemValueType, timeFrom, timeTill);
        // The whole reply is returned; the history records sit under "result".
        return zabbixApiCall(call);
    }


    /**Create a JMX item in Zabbix.
     * @return The ID of the created item*/
    int itemCreateJMX(String itemName, int owningHostId, String jmxObjectName, String jmxAttributeName, int interfaceId,
                      boolean useJmxAuth, String jmxUsername, String jmxPassword, int itemValueType, int itemDataType, String itemUnits,
                      int jmxCheckIntervalSeconds, int historyDays, int trendDays, int delta, List<Integer> applicationIds, String itemDescription) throws IOException, JSONException{
        String call = buildItemCreateJMXString(itemName, owningHostId, jmxObjectName, jmxAttributeName, interfaceId, useJmxAuth, jmxUsername, jmxPassword,
                itemValueType, itemDataType, itemUnits, jmxCheckIntervalSeconds, historyDays, trendDays, delta, applicationIds, itemDescription);
        // Returns the first id in "itemids", parsed from its string form.
        return Integer.parseInt(zabbixApiCall(call).getJSONObject("result").getJSONArray("itemids").getString(0));
    }


    /**Creates a trapper item in Zabbix
     * @return ID of the created item
     * @param itemValueType The Zabbix specific numeric type (float=0, character=1,log=2,numeric=3,text=4)
     * @param itemDataType The Zabbix specific data type (decimal=0, octal=1, hexadecimal=2)*/
    int itemCreateTrapper(String itemName, int hostId, String itemKey, int itemValueType, int itemDataType, String itemUnits,
                          int historyDays, int trendDays, int delta, List<Integer> applicationIds, String itemDescription) throws JSONException, IOException{
        String call = buildItemCreateTrapperString(itemName, hostId, itemKey, itemValueType, itemDataType, itemUnits, historyDays, trendDays, delta, applicationIds, itemDescription);
        // Same parsing as itemCreateJMX. An error reply has no "result" and throws JSONException.
        return Integer.parseInt(zabbixApiCall(call).getJSONObject("result").getJSONArray("itemids").getString(0));
    }


    /**Checks whether a Zabbix item key exists on a given host
     @return Whether or not a zabbix item with itemKey exists on host with name hostname*/
    boolean itemExists(String itemKey, String hostName) throws JSONException, IOException {
        String call = buildItemExistsString(itemKey, hostName);
        return Boolean.parseBoolean(zabbixApiCall(call).get("result").toString());
    }


    /**Delete a set of Zabbix items*/
    JSONObject itemDelete(List<Integer> itemIds) throws IOException, JSONException{
        String call = buildItemDeleteString(itemIds);
        return zabbixApiCall(call);
    }


    /**Get an item by Zabbix ids*/
    JSONObject itemGet(List<Integer> itemIds, int hostid) throws JSONException, IOException{
        String call = buildItemGetString(itemIds, hostid);
        return zabbixApiCall(call);
    }


    /**Get the ID of the first item whose key matches itemKey. The query output is shortened to
     * show nothing but the id itself.*/
    int itemGetId(String itemKey) throws JSONException, IOException {
        String call = buildItemGetIdString(itemKey);
        // getInt converts the numeric string in "itemid" to an int. If nothing matches,
        // getJSONObject(0) throws JSONException; if several match, only the first is used.
        return zabbixApiCall(call).getJSONArray("result").getJSONObject(0).getInt("itemid");
    }


    /**Attempt login. Returns login key if successful*/
    String login(String user, String pass) throws IOException, JSONException {
        String call = buildLoginString(user, pass);

        // getString throws JSONException when a failed login reply has no "result". Called from
        // the constructor, that exception aborts construction.
        return zabbixApiCall(call).getString("result");
    }

    /**Create a Zabbix template.
     @return The ID of the template*/
    int templateCreate(String templateVisibleName, List<Integer> groupIds) throws IOException, JSONException {
        String call = buildTemplateCreateString(templateVisibleName, groupIds);
        // Parses the first entry of "templateids" from the reply.
        return Integer.parseInt(zabbixApiCall(call).getJSONObject("result").getJSONArray("templateids").getString(0));
    }


    /**Check if a Zabbix template exists*/
    boolean templateExists(String templateName) throws JSONException, IOException{
        String call = buildTemplateExistsString(templateName);
        return Boolean.parseBoolean(zabbixApiCall(call).get("result").toString());
    }


    /**Get the Zabbix template JSONObject*/
    JSONObject templateGet(String templateName) throws IOException, JSONException {
        String call = buildTemplateGetString(templateName);
        return zabbixApiCall(call);
    }


    /**Get a Zabbix templates ID*/
    int templateGetId(String templateName) throws JSONException, IOException {
        // Takes the first template in the result. An empty result throws JSONException.
        return Integer.parseInt(templateGet(templateName).getJSONArray("result").getJSONObject(0).getString("templateid"));
    }


    /**Delete a set of Zabbix templates*/
    JSONObject templateDelete(List<Integer> templateIds) throws JSONException, IOException{
        String call = buildTemplateDeleteString(templateIds);
        // Returns the raw reply without checking for "error".
        return zabbixApiCall(call);
    }


    /** Send a JSONRPC to Zabbix, return JSONObject(json response) */
    JSONObject zabbixApiCall(String jrpc) throws IOException, JSONException {
        URL zabbixApiUrl;
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        OutputStreamWriter writer = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            // Every call opens a new HTTPS connection to the same fixed path on _zabbixIp. A
            // malformed address makes the URL constructor throw MalformedURLException, which is an
            // IOException.
            zabbixApiUrl = new URL("https://" + _zabbixIp + "/zabbix/api_jsonrpc.php");
            conn = (HttpURLConnection) zabbixApiUrl.openConnection();
            // JSON-RPC content type. setDoOutput(true) is needed before getOutputStream, so the
            // POST body can be written.
            conn.setRequestProperty("Content-Type", "application/json-rpc");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // HttpURLConnection takes both timeouts in milliseconds. The connect timeout bounds
            // opening the connection, and the read timeout bounds each wait for response data.
            conn.setConnectTimeout(ZabbixConstants.ZABBIX_DEFAULT_CONNECTION_TIMEOUT);
            conn.setReadTimeout(ZabbixConstants.ZABBIX_DEFAULT_SOCKET_TIMEOUT);

            outputStream = conn.getOutputStream();
            // Request and response are both encoded as UTF-8. Before the body is written, the
            // debug log line masks the string value of any "password" or "auth" key; the pattern
            // steps over escaped characters, so {"auth":"a\"b"} logs as {"auth":"****"}. It needs
            // no whitespace between key, colon and quote, the form this class's JSONWriter output
            // has.
            writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            // Passwords and the auth key are masked in the log
            _log.debug("Request=" + jrpc.replaceAll("\"(password|auth)\":\"(?:[^\"\\\\]|\\\\.)*\"", "\"$1\":\"****\""));
            // flush pushes the writer's buffered characters into the connection's stream before
            // the response is requested.
            writer.write(jrpc);
            writer.flush();

            String part="";
            StringBuilder builder = new StringBuilder();
            // getInputStream completes the exchange, and for HTTP status 400 or above
            // HttpURLConnection throws IOException here, so only successful bodies reach the
            // parser.
            inputStream = conn.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(inputStreamReader);
            // Lines are joined without separators. JSON needs no newlines outside strings, and
            // newlines inside strings arrive escaped, so the joined text still parses.
            while ( (part = reader.readLine()) != null ) {
                builder.append(part);
            }
            String response = builder.toString();
            // A body that is not a JSON object, such as an HTML page, makes this constructor throw
            // JSONException.
            JSONObject resp = new JSONObject(response);

            _log.debug("Response=" + response);

            // A JSON-RPC error is only logged at warn level and then returned. Callers that read
            // "result" then throw JSONException, while those returning the raw object pass the
            // error on.
            if(resp.has("error")) {
                _log.warn("ERROR: The request did not succeed: " + resp.toString());
            }

            return resp;
        } finally {
            // The finally block runs after success and after any exception. Each resource is
            // closed only if it was created before the point of failure.
            if(conn!=null) {conn.disconnect();}
            if (reader != null) {reader.close();};
            if (inputStreamReader != null) {inputStreamReader.close();};
            if(inputStream != null) {inputStream.close();}
            if(outputStream!=null) {outputStream.close();}
            if (writer!=null) {writer.close();}
        }
    }//End zabbixApiCall



    /**
     * Static, so it is shared by every instance and thread. getAndIncrement is atomic, so
     * concurrent builders never get the same value. The first request built in the JVM gets id 0,
     * and the counter wraps to negative after Integer.MAX_VALUE.
     */
    private static final AtomicInteger _requestId = new AtomicInteger();
    /**
     * log4j logger for the class. Requests and responses are logged at debug level, and error
     * replies at warn.
     */
    private static final Logger _log = Logger.getLogger(ZabbixApi.class);

}//End ZabbixApi
