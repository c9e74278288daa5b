/*
 * Snapshots the JVM system properties when constructed, copies them into a TreeMap sorted by key,
 * and returns that same map to every caller.
 */
package com.belberen.mad.reporters;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SystemPropertyInformation {
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public SystemPropertyInformation() {
        final Properties properties = System.getProperties();
        _map = new TreeMap<String, String>((Map) properties); // Order properties
    }
    
    public Map<String, String> getSystemProperties() {
        return _map;
    }
    
    private final Map<String, String> _map;
}
