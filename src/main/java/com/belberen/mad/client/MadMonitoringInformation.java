package com.belberen.mad.client;

import com.belberen.mad.probes.pollers.ThreadPollingProbe;
import com.belberen.mad.reporters.ThreadDumper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * MBean that broadcasts monitoring notifications and provides thread dumps.
 */
public class MadMonitoringInformation extends NotificationBroadcasterSupport
        implements MadNotificationSender, MadMonitoringMXBean
{
    public static final String NOTIFICATION_TYPE_MONITORING = "Monitoring";
    public static final String OBJECT_NAME = 
            "com.belberen.mad:type=monitoring";
    
    /**
     * Get the singleton instance of the {@link MadMonitoringInformation} class.
     * @return the singleton instance
     */
    public static MadMonitoringInformation getInstance() {
        return INSTANCE;
    }
    
    /**
     * Create a single thread notification instance.
     */
    private MadMonitoringInformation() {
        // Listeners run on one background thread, so sending never blocks the caller and
        // notifications are delivered in sending order.
        super(Executors.newSingleThreadExecutor());
    }

    @Override
    public void sendNotification(String key, Object value) {
        // One key and value become a single notification whose message reads "1 item".
        sendMonitoringNotification(Collections.singletonMap(key, value));
    }
    
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        String[] types = {NOTIFICATION_TYPE_MONITORING};
        MBeanNotificationInfo monitoringInfo = 
                new MBeanNotificationInfo(types,
                NOTIFICATION_TYPE_MONITORING,
                "Monitoring Information");
        return new MBeanNotificationInfo[] {
                monitoringInfo
        };
    }

    @Override
    public String dumpAllThreads() {
        try {
            return ThreadDumper.dumpThreadInfo();
        } catch (IOException e) {
            // The failure is returned as text instead of thrown, so a JMX client still gets a
            // readable result.
            return String.format("Unable to dump thread information: " + e);
        }
    }

    @Override
    public String dumpThreadCpuUsageAverageWithinOneMinute() {
        return ThreadPollingProbe.getReport(ThreadPollingProbe.ReportSpan.ONE).getFormattedReport();
    }

    @Override
    public String dumpThreadCpuUsageAverageWithinTwoMinutes() {
        return ThreadPollingProbe.getReport(ThreadPollingProbe.ReportSpan.TWO).getFormattedReport();
    }

    @Override
    public String dumpThreadCpuUsageAverageWithinFiveMinutes() {
        return ThreadPollingProbe.getReport(ThreadPollingProbe.ReportSpan.FIVE).getFormattedReport();
    }
    
    /**
     * Send a notification of type {@link #NOTIFICATION_TYPE_MONITORING} with
     * the given map's keys and values as user data
     * 
     * @param items the items to send, each key/value pair in the map will
     * be placed in the user data for the notification
     */
    protected void sendMonitoringNotification(Map<String, Object> items) {
        // Convert the items to Strings for the user data
        Map<String, String> changed = new HashMap<String, String>(items.size());
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            // Every value is stored as its toString form and null becomes an empty string, so the
            // user data is always a String to String map.
            changed.put(entry.getKey(), entry.getValue() == null ? "" : 
                entry.getValue().toString());
        }
        
        int size = items.size();
        // Sequence numbers start at 0 and grow by one per notification, staying unique across
        // threads; three entries give the message "3 items".
        Notification n = new Notification(
                NOTIFICATION_TYPE_MONITORING, this, 
                _sequenceId.getAndIncrement(),
                size == 1 ? size + " item" : size + " items");
        n.setUserData(changed);
        sendNotification(n);
    }

    private final AtomicLong _sequenceId = new AtomicLong();
    private static final MadMonitoringInformation INSTANCE =
            new MadMonitoringInformation();
}
