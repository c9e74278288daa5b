package com.belberen.mad.client;

/**
 * Sends a monitoring notification of one key and value.
 */
public interface MadNotificationSender {
    void sendNotification(String key, Object value);
}
