package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageNotify;

/**
 * Notification on the server, expressed as a message through the client.
 */
class MadNotifyRemote {
    /**
     * The value goes as its toString form; null becomes an empty string, as in
     * MadMonitoringInformation.
     */
    public static void sendNotification(String key, Object value, MadClient client) {
        MadMessageNotify msg = new MadMessageNotify(key, value == null ? "" : value.toString());
        client.sendMessage(msg);
    }
}
