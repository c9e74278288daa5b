/*
 * Collects the strings and numeric codes used to talk to Zabbix. These are the JSON-RPC field and
 * method names for the web API and the numeric codes Zabbix expects for item types, data types,
 * statuses, deltas, interface types and value types. They also cover OS template and host group
 * names, timeouts and the keys of the sender (trapper) JSON protocol. The private constructor
 * keeps it a constants-only holder.
 */
package com.belberen.mad.zabbix;

/**
 * This class contains all of the constants used for communicating with Zabbix.
 * 
 */
public class ZabbixConstants {
	
	// HTTP Headding Constants
	public static final String CONTENT_TYPE = "Content-Type";
	/**
	 * Value for the Content-Type header on API POST requests.
	 */
	public static final String APP_JRPC = "application/json-rpc";
	public static final String POST = "POST";
	
	// Zabbix Constants
	public static final String JSON_RPC = "jsonrpc";
	/**
	 * Version sent under the jsonrpc key. A request looks like
	 * {"jsonrpc":"2.0","method":"user.login","params":{...},"auth":...,"id":1}, and the reply
	 * carries its data under result.
	 */
	public static final String JSON_RPC_VER = "2.0";
	public static final String RESULT = "result";
	public static final String METHOD = "method";
	public static final String PARAMS = "params";
	/**
	 * As an output or select value, extend asks the API to return every field of the objects
	 * found.
	 */
	public static final String EXTEND = "extend";
	public static final String AUTH = "auth";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String DNS = "dns";
	public static final String IP = "ip";
	public static final String PORT = "port";
	public static final String MAIN = "main";
	public static final String DELAY = "delay";
	public static final String HISTORY = "history";
	public static final String TRENDS = "trends";
	public static final String USEIP = "useip";
	public static final String USER = "user";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String SEARCH = "search";
	public static final String HOST = "host";
	public static final String DESCRIPTION = "description";
	/**
	 * The item key field is spelled key_ with a trailing underscore in the Zabbix API, unlike the
	 * trapper key near the end of the class.
	 */
	public static final String KEY_ = "key_";
	public static final String DATA_TYPE = "data_type";
	public static final String GROUPID = "groupid";
	public static final String DELTA = "delta";
	public static final String TEMPLATEID = "templateid";
	/**
	 * Kept apart from the INTERFACE_TYPE_* codes further down, even though INTERFACE_TYPE_PRIMARY
	 * and INTERFACE_TYPE_AGENT share the value 1.
	 */
	public static final int INTERFACE_TYPE_PRIMARY = 1;
	public static final int INTERFACE_TYPE_SECONDARY = 0;
	public static final String VALUE_TYPE = "value_type";
	public static final String INTERFACEID = "interfaceid";	
	public static final String AUTHTYPE = "authtype";
	public static final String _UNITS = "units";
	public static final String HOSTS = "hosts";
	public static final String HOSTID = "hostid";
	public static final String FILTER = "filter";
	/**
	 * selectParentTemplates, selectInterfaces and selectGroups are get options that add linked
	 * templates, interfaces or groups to each returned host.
	 */
	public static final String SELECT_TEMPLATES = "selectParentTemplates";
	public static final String APPLICATIONS = "applications";
	public static final String GROUPS = "groups"; 
	public static final String SELECT_INTERFACES = "selectInterfaces";
	public static final String TEMPLATES = "templates";
	public static final String INTERFACES = "interfaces";
	public static final String NODEIDS = "nodeids";
	public static final String SELECT_GROUPS = "selectGroups";
	public static final String GROUPIDS= "groupids";
	public static final String TEMPLATEIDS= "templateids";
	public static final String ITEMID= "itemid";
	public static final String ITEMIDS= "itemids";
	public static final String TIME_FROM= "time_from";
	public static final String TIME_TILL= "time_till";
	public static final String OUTPUT = "output";
	/**
	 * shorten is an output mode that returns only object ids.
	 */
	public static final String SHORTEN = "shorten";	
	public static final String APPLICATIONID = "applicationid";
	public static final String HOSTIDS = "hostids";

    /**
     * Item type codes in Zabbix numbering; a trapper item (2) accepts values pushed with the
     * sender protocol keys at the end of this class.
     */
    public static final int ITEM_TYPE_AGENT           = 0;
    public static final int ITEM_TYPE_SNMPV1          = 1;
    public static final int ITEM_TYPE_TRAPPER         = 2;
    public static final int ITEM_TYPE_SIMPLE          = 3;
    public static final int ITEM_TYPE_SNMPV2          = 4;
    public static final int ITEM_TYPE_INTERNAL        = 5;
    public static final int ITEM_TYPE_SNMPV3          = 6;
    public static final int ITEM_TYPE_AGENT_ACTIVE    = 7;
    public static final int ITEM_TYPE_AGGREGATE       = 8;
    public static final int ITEM_TYPE_HTTP_TEST       = 9;
    public static final int ITEM_TYPE_EXTERNAL        = 10;
    public static final int ITEM_TYPE_DATABASE        = 11;
    public static final int ITEM_TYPE_IPMI            = 12;
    public static final int ITEM_TYPE_SSH             = 13;
    public static final int ITEM_TYPE_TELNET          = 14;
    public static final int ITEM_TYPE_CALCULATED      = 15;
    public static final int ITEM_TYPE_JMX             = 16;
    public static final int ITEM_TYPE_SNMP_TRAP       = 17;
	
	// Call names
	public static final String CALL_LOGIN = "user.login";
	/**
	 * JSON-RPC method names in object.action form, sent under the method key.
	 */
	public static final String CALL_APPLICATION_CREATE = "application.create";
	public static final String CALL_ITEM_CREATE = "item.create";
	public static final String CALL_ITEM_GET = "item.get";
	public static final String CALL_HISTORY_GET = "history.get";
	public static final String CALL_LOGOUT = "user.logout";
	public static final String CALL_HOST_CREATE = "host.create";
	public static final String CALL_HOST_EXISTS = "host.exists";
	public static final String CALL_ITEM_EXISTS = "item.exists";
	public static final String CALL_APPLICATION_EXISTS = "application.exists";	
	public static final String CALL_HOST_GET = "host.get";
	public static final String CALL_HOST_UPDATE = "host.update";
	public static final String CALL_HOST_MASS_ADD = "host.massAdd";

    public static final String CALL_TEMPLATE_GET = "template.get";
    public static final String CALL_TEMPLATE_CREATE = "template.create";
    public static final String CALL_TEMPLATE_DELETE = "template.delete";
    public static final String CALL_TEMPLATE_EXISTS = "template.exists";
    
    // Hosts
    public static final String CALL_HOST_DELETE = "host.delete";
    
    // Host groups
    public static final String CALL_HOSTGROUP_CREATE = "hostgroup.create";
    public static final String CALL_HOSTGROUP_EXISTS = "hostgroup.exists";
    public static final String CALL_HOSTGROUP_DELETE = "hostgroup.delete";
    public static final String CALL_HOSTGROUP_GET = "hostgroup.get";
    
    // Items
    public static final String CALL_ITEM_DELETE = "item.delete";
    
    // Application
    public static final String CALL_APPLICATION_GET = "application.get";
	
    //Item Data Type
    public static final int ITEM_DATA_TYPE_DECIMAL = 0;
    /**
     * data_type for integer items says how the received number is written; 0 is plain decimal.
     */
    public static final int ITEM_DATA_TYPE_OCTAL = 1;
    public static final int ITEM_DATA_TYPE_HEXADECIMAL = 2;
    public static final int ITEM_DATA_TYPE_BOOLEAN = 3;
    
    // Item status
    public static final int ITEM_STATUS_ACTIVE = 0;
    /**
     * Item status codes; 2 marks an item whose value could not be collected.
     */
    public static final int ITEM_STATUS_DISABLED = 1;
    public static final int ITEM_STATUS_NOT_SUPPORTED = 2;
    
	//Items Delta
	public static final int ITEM_DELTA_AS_IS = 0;
	/**
	 * delta settings: 0 stores values as received. With 1, readings of 100 then 400 ten seconds
	 * apart store 30 per second. With 2 they store the plain difference, 300.
	 */
	public static final int ITEM_DELTA_AS_SPEED_PER_SECOND = 1;
	public static final int ITEM_DELTA_AS_SIMPLE_CHANGE = 2;
	
	//Interface types
	public static final int INTERFACE_TYPE_UNKNOWN = 0;
	/**
	 * Interface type codes sent under type when host interfaces are created.
	 */
	public static final int INTERFACE_TYPE_AGENT = 1;
	public static final int INTERFACE_TYPE_SNMP = 2;
	public static final int INTERFACE_TYPE_IPMI = 3;
	public static final int INTERFACE_TYPE_JMX = 4;
	
	//Host InterfaceType
	public static enum AddressingMethod {
		/**
		 * Chooses whether a host interface is reached by IP or by DNS name; USE_IP and USE_DNS are
		 * the matching useip values.
		 */
		IP,
		DNS;
	}
	
	/**
	 * useip is 1 to connect through the ip field and 0 through the dns field.
	 */
	public static final int USE_IP = 1;
	public static final int USE_DNS = 0;
	
	//Item Value Types
	public static final int ITEM_VALUE_TYPE_FLOAT = 0;
	/**
	 * value_type codes: 0 is float and 3 unsigned integer; 1, 2 and 4 store strings as short text,
	 * log lines or long text.
	 */
	public static final int ITEM_VALUE_TYPE_CHAR = 1;
	public static final int ITEM_VALUE_TYPE_LOG = 2;
	public static final int ITEM_VALUE_TYPE_UNSIGNED = 3;
	public static final int ITEM_VALUE_TYPE_TEXT = 4;
	
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private ZabbixConstants() {
		
	}
	/**
	 * Template names by operating system, followed by the Java ones. They are plain text to be
	 * matched against templates defined on the Zabbix server.
	 */
	public static final String WINDOWS_TEMPLATE = "OS Windows RP";

    public static final String LINUX_TEMPLATE = "OS Linux RP";
    
    public static final String SOLARIS_TEMPLATE = "OS Solaris RP";
    
    public static final String AIX_TEMPLATE = "OS AIX RP";
    
    public static final String HPUX_TEMPLATE = "OS HP-UX RP";
    
    public static final String FBSD_TEMPLATE = "OS FreeBSD RP";
    
    public static final String JAVA_6_TEMPLATE = "Java 6 JMX RP Template";
    
    public static final String JAVA_7_TEMPLATE = "Java 7 JMX JDA";
    
    /**
     * Host group names, one per operating system, paired with the OS template names above.
     */
    public static final String WINDOWS_GROUP = "Windows Servers";

    public static final String LINUX_GROUP = "Linux Servers";
    
    public static final String SOLARIS_GROUP = "Solaris Servers";
    
    public static final String AIX_GROUP = "AIX Servers";
    
    public static final String HPUX_GROUP = "HP-UX Servers";
    
    public static final String FBSD_GROUP = "FreeBSD Servers";
    
    /**
     * The connection timeout, 10000, is twice the socket timeout of 5000.
     */
    public final static int ZABBIX_DEFAULT_SOCKET_TIMEOUT = 5000;
    
    public final static int ZABBIX_DEFAULT_CONNECTION_TIMEOUT = 10000;
    
    // Zabbix trapper constants
    
    public static final String JSON_REQUEST = "request";
    
    /**
     * Keys of the sender (trapper) protocol. A push looks like {"request":"sender
     * data","data":[{"host":"h","key":"k","value":"1"}],"clock":<seconds>}, where each data
     * element names a host, a trapper item key and its value.
     */
    public static final String JSON_TIMESTAMP = "clock";
    
    public static final String JSON_REQUEST_VAL_SENDER = "sender data";
    
    public static final String JSON_SENDER_DATA = "data";
    
    public static final String JSON_HOST = "host";
    
    public static final String JSON_ITEM_KEY = "key";
    
    public static final String JSON_ITEM_VALUE = "value";
    
	
	
}
