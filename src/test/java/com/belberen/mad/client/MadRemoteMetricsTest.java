/*
 * Runs a full round trip in one JVM: the test server's context and a client context built from
 * MadClientRemoteConfig start side by side. Over a socket, the client sends metric updates,
 * clears, removals, JMX and string gauges, a custom message and a notification. The results are
 * read from the default Metrics registry, the server's custom handler and the monitoring bean. All
 * sending happens before madClient.destroy and every check after it. The last loop makes sure no
 * client thread outlives it.
 */
package com.belberen.mad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belberen.mad.protocol.CustomMessageDispatcher;
import com.belberen.mad.protocol.LocalJmx;
import com.belberen.mad.protocol.MadMessageGauge;
import com.belberen.mad.protocol.MadMessageStringGauge;
import com.belberen.mad.protocol.MadProtocolRoundTripTest;
import com.belberen.mad.server.MadServerStart;
import com.belberen.mad.server.TestServer;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A remote client's metrics go over a real socket to the test JVM's MAD server.
 */
public class MadRemoteMetricsTest {

    /**
     * The unchanged remote setup, but for the port of the test server; the JMX URL stays null.
     */
    @Configuration
    public static class RemoteConfig extends MadClientRemoteConfig {
        @Bean
        @Override
        public Integer port() {
            // The only change to the remote setup is the port the test server listens on.
            return MadServerStart.getPort();
        }
    }

    /**
     * Group of every metric read back through the helpers below. The three-argument helper looks
     * up unscoped names.
     */
    private static final String G = "remote";

    private static Metric metric(String type, String name) {
        return Metrics.defaultRegistry().allMetrics().get(new MetricName(G, type, name));
    }

    private static Metric metric(String type, String name, String scope) {
        return Metrics.defaultRegistry().allMetrics().get(new MetricName(G, type, name, scope));
    }

    /**
     * The timeout makes a hung client or server fail the test instead of stalling the run.
     */
    @Test(timeout = 60000)
    public void everyUpdateTakesEffectOnTheServer() throws Exception {
        ApplicationContext server = TestServer.context();
        MadProtocolRoundTripTest.TextHandler serverHandler = new MadProtocolRoundTripTest.TextHandler();
        // The server's dispatcher gets the handler meant to process the custom message. Its
        // _processed field is checked at the end.
        server.getBean(CustomMessageDispatcher.class)
            .registerCustomHandler(MadProtocolRoundTripTest.CUSTOM_TYPE, serverHandler);
        // Notifications may arrive on another thread, so they are collected in a blocking queue
        // and polled with a timeout.
        final BlockingQueue<Notification> notifications = new ArrayBlockingQueue<Notification>(8);
        NotificationListener listener = new NotificationListener() {
            @Override
            public void handleNotification(Notification notification, Object handback) {
                notifications.add(notification);
            }
        };
        MadMonitoringInformation.getInstance().addNotificationListener(listener, null, null);

        ApplicationContext client = new AnnotationConfigApplicationContext(RemoteConfig.class);
        // The client context registers a handler for the same custom type as well.
        client.getBean(CustomMessageDispatcher.class).registerCustomHandler(
            MadProtocolRoundTripTest.CUSTOM_TYPE, new MadProtocolRoundTripTest.TextHandler());
        MadFactory factory = client.getBean(MadFactory.class);
        MadClient madClient = client.getBean(MadClient.class);
        // The default configuration has no JMX URL; the client must keep working after it.
        factory.newGauge(G, "t", "local-gauge", new MadGenericGauge<Integer>());
        // The value 23 sits in a local JMX bean. The message asks the server to read the gauge
        // from that JMX URL, and the value is checked near the end.
        LocalJmx.registerValue(new MetricName(G, "t", "jmx-gauge"), 23);
        madClient.sendMessage(new MadMessageGauge(new MetricName(G, "t", "jmx-gauge"), LocalJmx.url()));

        factory.newCounter(G, "t", "counter").inc(5);
        // The server should end with 5 minus 2, that is 3.
        factory.getCounter(G, "t", "counter").dec(2);
        MadHistogram histogram = factory.newHistogram(G, "t", "histogram");
        histogram.update(4);
        // Clearing between the updates leaves only 9 on the server: a count of 1 and a maximum of
        // 9.
        histogram.clear();
        histogram.update(9);
        factory.newMeter(G, "t", "meter", TimeUnit.SECONDS).mark(6);
        MadTimer timer = factory.newTimer(G, "t", "timer", TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
        timer.update(1, TimeUnit.SECONDS);
        // After the clear only 2500 microseconds remain, which reads as a maximum of 2.5 in the
        // millisecond duration unit.
        timer.clear();
        timer.update(2500, TimeUnit.MICROSECONDS);
        MadHistogramWithContext hctx = factory.newHistogramWithContext(G, "t", "hctx");
        hctx.update(3, "three");
        // Only the update after the clear counts, so the minimum is 5 and the max context is
        // "five".
        hctx.clear();
        hctx.update(5, "five");
        MadTimerWithContext tctx = factory.newTimerWithContext(G, "t", "tctx",
            TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
        tctx.update(4, TimeUnit.MILLISECONDS, "four");
        // Likewise only "seven" is left as the minimum context, and the count is 1.
        tctx.clear();
        tctx.update(7, TimeUnit.MILLISECONDS, "seven");
        madClient.sendMessage(new MadMessageStringGauge(new MetricName(G, "t", "string"), "text"));
        madClient.sendMessage(new MadProtocolRoundTripTest.TextMessage("custom"));
        // Arrives at the server as a monitoring notification whose user data maps "state" to "up".
        factory.sendNotification("state", "up");

        factory.newCounter(G, "deleted", "one");
        factory.newCounter(G, "group", "a").inc();
        factory.newCounter(G, "type", "a", "s1").inc();
        factory.newCounter(G, "type", "b", "s2").inc();
        factory.newCounter(G, "scope", "a", "s1").inc();
        factory.newCounter(G, "scope", "b", "s2").inc();
        // The same counter is asked for twice in the other group.
        factory.newCounter(G + "-other", "group", "a").inc();
        factory.newCounter(G + "-other", "group", "a").inc();
        // Deletes one metric by its full name.
        factory.removeMetric(factory.newMadName(G, "deleted", "one"));
        // Scope removal within type "scope" drops only the s1 counter.
        factory.removeMetrics(G, "scope", "s1");
        // Type removal drops both "type" counters, whatever their scope.
        factory.removeMetrics(G, "type");
        // Created after the earlier removals, yet still removed by the group removal that follows.
        factory.newCounter(G + "-other", "group", "b").inc();
        factory.removeMetrics(G + "-other");
        
        // destroy returns once the server has taken every message and closed the link.
        madClient.destroy();

        assertEquals(3, ((Counter) metric("t", "counter")).count());
        assertEquals(1, ((Histogram) metric("t", "histogram")).count());
        assertEquals(9.0, ((Histogram) metric("t", "histogram")).max(), 0.0);
        assertEquals(6, ((Meter) metric("t", "meter")).count());
        assertEquals(1, ((Timer) metric("t", "timer")).count());
        assertEquals(2.5, ((Timer) metric("t", "timer")).max(), 1e-9);
        assertEquals("five", ((Gauge<?>) metric("t", "hctx-max-context")).value());
        assertEquals(5.0, ((Histogram) metric("t", "hctx")).min(), 0.0);
        assertEquals("seven", ((Gauge<?>) metric("t", "tctx-min-context")).value());
        assertEquals(1, ((Timer) metric("t", "tctx")).count());
        assertEquals("text", ((Gauge<?>) metric("t", "string")).value());
        assertEquals(23, ((Gauge<?>) metric("t", "jmx-gauge")).value());
        assertEquals("custom", serverHandler._processed);
        // Polls with a timeout rather than assuming the notification is already queued.
        Notification notification = notifications.poll(5, TimeUnit.SECONDS);
        assertEquals(MadMonitoringInformation.NOTIFICATION_TYPE_MONITORING, notification.getType());
        assertEquals("up", ((Map<?, ?>) notification.getUserData()).get("state"));
        MadMonitoringInformation.getInstance().removeNotificationListener(listener);

        assertNull(metric("deleted", "one"));
        assertNull(metric("scope", "a", "s1"));
        assertTrue(metric("scope", "b", "s2") instanceof Counter);
        assertNull(metric("type", "a", "s1"));
        assertNull(metric("type", "b", "s2"));
        // Removing G plus "-other" leaves G itself alone, even though one group name starts with
        // the other.
        assertTrue(metric("group", "a") instanceof Counter);
        assertFalse(Metrics.defaultRegistry().allMetrics()
            .containsKey(new MetricName(G + "-other", "group", "b")));

        // Nothing of the client is left running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads of MadClient itself or of classes nested in it match this prefix, and each
            // gets five seconds to finish.
            if (thread.getClass().getName().startsWith(MadClient.class.getName())) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
