/*
 * Static helpers that turn deletions into messages for the server. One name becomes a delete
 * message; a group, type and scope become a delete-tree message, and nothing is removed locally.
 */
package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageDelete;
import com.belberen.mad.protocol.MadMessageDeleteTree;
import com.yammer.metrics.core.MetricName;

class MadDeleteRemote {    
    public static void removeMetric(MadName name, MadClient client) {
        MetricName metricName = MadUtil.convertToMetricName(name);
        MadMessageDelete msg = new MadMessageDelete(metricName);
        client.sendMessage(msg);
    }
    
    public static void removeMetrics(String group, 
                                     String type,
                                     String scope,
                                     MadClient client) {
        // The name part is always empty here, so only group, type and scope describe what the tree
        // message covers.
        final MetricName name = new MetricName(group, type, "", scope);
        MadMessageDeleteTree msg = new MadMessageDeleteTree(name);
        client.sendMessage(msg);
    }
    
    public static void removeMetrics(String group, String type, MadClient client) {
        // Shorter forms fill the missing parts with empty strings; removeMetrics("db", client)
        // sends a tree name with group "db" and empty type, name and scope.
        removeMetrics(group, type, "", client);
    }
    
    public static void removeMetrics(String group, MadClient client) {
        removeMetrics(group, "", "", client);
    }
}
