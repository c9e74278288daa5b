/*
 * Registers five counters in the default Yammer metrics registry under the group discovery. It
 * then checks the discovery JSON that ZabbixDiscoveryHelper builds from their scopes: each scope
 * once and in sorted order, filtered by type and optionally by name, and an empty data array when
 * no metric matches.
 */
package com.belberen.mad.zabbix.jmx;

import static org.junit.Assert.assertEquals;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

import org.junit.Test;

public class ZabbixDiscoveryHelperTest {

    @Test
    public void scopesOfAGroupAndTypeBecomeDiscoveryJson() {
        Metrics.newCounter(new MetricName("discovery", "Db", "queries", "orders"));
        Metrics.newCounter(new MetricName("discovery", "Db", "errors", "orders"));
        Metrics.newCounter(new MetricName("discovery", "Db", "queries", "users"));
        Metrics.newCounter(new MetricName("discovery", "Db", "errors", "audit"));
        // Type Web differs, so the scope other must not appear for Db.
        Metrics.newCounter(new MetricName("discovery", "Web", "queries", "other"));

        ZabbixDiscoveryHelper helper = new ZabbixDiscoveryHelper();
        assertEquals("{\"data\":[{\"{#SCOPE}\":\"audit\"},{\"{#SCOPE}\":\"orders\"},{\"{#SCOPE}\":\"users\"}]}",
            helper.getScopesForType("discovery", "Db"));
        assertEquals("{\"data\":[{\"{#SCOPE}\":\"orders\"},{\"{#SCOPE}\":\"users\"}]}",
            helper.getScopesWithName("discovery", "Db", "queries"));
        assertEquals("{\"data\":[]}", helper.getScopesForType("discovery", "None"));
    }
}
