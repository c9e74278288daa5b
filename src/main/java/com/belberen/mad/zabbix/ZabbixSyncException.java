/*
 * Checked exception that ZabbixModeler.sync throws, carrying the IOException or JSONException that
 * stopped synchronization as its cause.
 */
package com.belberen.mad.zabbix;

public class ZabbixSyncException extends Exception {
    private static final long serialVersionUID = -7978929089088973304L;

    public ZabbixSyncException(Throwable cause) {
        super("An exception occurred during the Zabbix synchronization process", cause);
    }
}
