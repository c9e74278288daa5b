package com.belberen.mad.zabbix.jmx;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines Zabbix JMX Discovery Rules, which are used
 * to list items and prototypes.  This helper class serves to make it possible
 * to get a list of scopes in a specific group/type combination (ex. to get 
 * all of the scopes of search metrics or all of the scopes of transaction 
 * metrics).  Currently, this class only lists scopes.
 * 
 **/

public class ZabbixDiscoveryHelper {
    
    /**
     * ObjectName string for this helper: domain com.belberen.mad, with a single key property
     * type=zabbix-helper.
     */
    public final static String OBJECT_NAME = "com.belberen.mad:type=zabbix-helper";
    
    /**
     * This is the key in the JSON discovery rule data that Zabbix uses
     */
    public final static String ZABBIX_DATA_KEY = "data";
    
    /**
     * This is the macro name that will be used used in the output and 
     * when creating items from this discovery rule
     */
    private final static String MACRO_SCOPE = "SCOPE";
    
    /**
     * Matches metrics whose type and group both equal the given values exactly, with no wildcards.
     */
    public static class GroupTypePredicate implements MetricPredicate {
        
        /**
         * MetricPredicate implementation that allows metrics to be filtered
         * on group and type
         * @param group Metric group to match
         * @param type Metric type to match
         */
        public GroupTypePredicate(String group, String type) {
            _group = group;
            _type = type;
        }
        
        @Override
        public boolean matches(MetricName mName, Metric metric) {
            return mName.getType().equals(_type) && mName.getGroup().equals(_group);
        }
        
        private String _group;
        private String _type;
    }
    
    public static class GroupTypeWithNamePredicate extends GroupTypePredicate {
        
        /**
         * MetricPredicate implementation that allows metrics to be filtered
         * on group, type, and name
         * @param group Metric group to match
         * @param type Metric type to match
         * @param name Metric name to match
         */
        public GroupTypeWithNamePredicate(String group, String type, String name) {
            super(group, type);
            _name = name;
        }

        @Override
        public boolean matches(MetricName mName, Metric metric) {
            // The name is checked first, so a mismatched name skips the group and type test.
            return mName.getName().equals(_name) && super.matches(mName, metric);
        }
        
        private String _name;
    }
    
    /**
     * Get all of the scopes that are within a specified group and type
     * @param groupName Name of the metric group
     * @param type Name of the metric type
     * @return Zabbix-compatible macro names to be used in later Zabbix items
     */
    public String getScopesForType(String groupName, String type) {
        return getScopesOutput(new GroupTypePredicate(groupName, type));
    }
    
    /**
     * Get all of the scopes that are within a specified group, type, and name.
     * This can be used so that only datasource names are included and not
     * other deeper level hierarchy data like search/transaction names
     * @param groupName Name of the metric group
     * @param type Name of the metric type
     * @param probeName Metric name
     * @return Zabbix-compatible macro names to be used in later Zabbix items
     */
    public String getScopesWithName(String groupName, String type, String probeName) {
        return getScopesOutput(new GroupTypeWithNamePredicate(groupName, type, probeName));
    }
    
    /**
     * Builds the JSON output from a list of values
     * @param macroName Name of the macro being used
     * @param macroValues List of dynamic values for Zabbix items to be created
     *                  from this discovery rule
     * @return JSON-formatted discovery rule data
     */
    protected String buildDiscoveryOutput(String macroName, List<String> macroValues) {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // Stays empty if JSON building fails, so callers get "" rather than partial JSON. An empty
        // value list still yields {"data":[]}.
        String output = "";
        try {
            for (String value : macroValues) {
                JSONObject taskObj = new JSONObject();
                // Zabbix macros are wrapped as {#NAME}. With macroName "SCOPE" and values db1, db2
                // the output is {"data":[{"{#SCOPE}":"db1"},{"{#SCOPE}":"db2"}]}.
                taskObj.put(String.format("{#%s}", macroName), value);
                jsonArray.put(taskObj);
            }
            jsonObj.put(ZABBIX_DATA_KEY, jsonArray);
            output = jsonObj.toString();
        } catch (JSONException e) {
            _logger.warn("Unable to build Zabbix JSON discovery output", e);
        }
        
        return output;
    }
    
    private String getScopesOutput(MetricPredicate predicate) {
        // The predicate is applied here, so only matching metrics reach the groups.
        SortedMap<String, SortedMap<MetricName, Metric>> groupedMetrics = Metrics.defaultRegistry().groupedMetrics(predicate);
        List<String> scopes = new ArrayList<String>();
        Collection<SortedMap<MetricName,Metric>> metrics = groupedMetrics.values();
        for (SortedMap<MetricName, Metric> metricGroup : metrics) {
            // Each registry group contributes exactly one value: the scope of its first (lowest
            // sorted) metric name. Values follow the sorted order of the group keys.
            scopes.add(metricGroup.firstKey().getScope());
        }
        return buildDiscoveryOutput(MACRO_SCOPE, scopes);
    }
    
    private static final Logger _logger = Logger.getLogger(ZabbixDiscoveryHelper.class);
}
