/*
 * Drives MadMessageProcessorImpl with a run of messages and checks what each one leaves behind: a
 * metric in the default registry, a captured notification, a handled custom message or an
 * exception. Metrics live under the group "processor" so that other tests sharing the registry do
 * not interfere; name builds these names and metric looks them up. The JMX gauge case reads a
 * value served by LocalJmx, whose URL is created once per JVM. The second test shares that URL to
 * check that RemoteJMXManagerImpl closes a connection it drops.
 */
package com.belberen.mad.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belberen.mad.client.MadNotificationSender;
import com.belberen.mad.client.MadProbeContextInfo;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.junit.Test;

public class MadMessageProcessorImplTest {
   
   private static final String G = "processor";
   
   private static MetricName name(String type, String name) {
      return new MetricName(G, type, name);
   }
   
   private static Metric metric(String type, String name) {
      // Returns null when no metric is registered under the name; the deletion and empty-URL
      // checks rely on this.
      return Metrics.defaultRegistry().allMetrics().get(name(type, name));
   }

   @Test
   public void everyMessageTakesEffectInTheRegistry() throws Exception {
      final Map<String, Object> notified = new HashMap<String, Object>();
      // Records each notification so that the Notify message can be checked after processing.
      MadNotificationSender notifier = new MadNotificationSender() {
         @Override
         public void sendNotification(String key, Object value) {
            notified.put(key, value);
         }
      };
      CustomMessageDispatcher dispatcher = new CustomMessageDispatcher();
      MadProtocolRoundTripTest.TextHandler handler = new MadProtocolRoundTripTest.TextHandler();
      // The handler is registered under CUSTOM_TYPE so that the TextMessage below reaches its
      // process method.
      dispatcher.registerCustomHandler(MadProtocolRoundTripTest.CUSTOM_TYPE, handler);
      MadMessageProcessor processor =
         new MadMessageProcessorImpl(notifier, new RemoteJMXManagerImpl(), dispatcher);
      // Registers 17 on the LocalJmx MBean server under the MBean name of processor/t/jmx. The
      // gauge message pointing at LocalJmx.url() is expected to read this value back.
      LocalJmx.registerValue(name("t", "jmx"), 17);
      
      // Order matters here: each clear, delete and delete-tree message follows the messages whose
      // metrics it resets or removes, and the histogram gets one more value after its clear.
      MadMessage[] messages = {
         new MadMessageCounterInc(name("t", "counter"), 5),
         new MadMessageCounterDec(name("t", "counter"), 2),
         new MadMessageHistogram(name("t", "histogram"), false, 4),
         new MadMessageHistogramClear(name("t", "histogram")),
         new MadMessageHistogram(name("t", "histogram"), false, 7),
         new MadMessageHistogramContext(name("t", "hctx"), false, 6, "six"),
         new MadMessageHistogramContext(name("t", "hctx"), false, 2, "two"),
         new MadMessageHistogramContext(name("t", "hctx-cleared"), false, 2, "two"),
         new MadMessageHistogramContextClear(name("t", "hctx-cleared")),
         new MadMessageMeter(name("t", "meter"), 3, 3),
         new MadMessageTimer(name("t", "timer"), 3, 4, 1, 500000),
         new MadMessageTimer(name("t", "timer-cleared"), 3, 4, 1, 0),
         new MadMessageTimerClear(name("t", "timer-cleared")),
         new MadMessageTimerContext(name("t", "tctx"), 3, 4, 0, 3000000, "three"),
         new MadMessageTimerContext(name("t", "tctx-cleared"), 3, 4, 0, 3000000, "three"),
         new MadMessageTimerContextClear(name("t", "tctx-cleared")),
         new MadMessageBooleanGauge(name("t", "boolean"), true),
         new MadMessageIntegerGauge(name("t", "integer"), 8),
         new MadMessageFloatGauge(name("t", "float"), 1.5f),
         new MadMessageStringGauge(name("t", "string"), "s"),
         new MadMessageGauge(name("t", "jmx"), LocalJmx.url()),
         new MadMessageGauge(name("t", "no-jmx"), ""),
         new MadMessageCounterInc(name("t", "deleted"), 1),
         new MadMessageDelete(name("t", "deleted")),
         new MadMessageCounterInc(new MetricName(G, "tree", "a", "s"), 1),
         new MadMessageCounterInc(new MetricName(G, "tree", "b", "other"), 1),
         new MadMessageDeleteTree(new MetricName(G, "tree", "", "s")),
         new MadMessageNotify("key", "value"),
         new MadProtocolRoundTripTest.TextMessage("custom"),
      };
      for (MadMessage message : messages) {
         processor.process(message);
      }
      
      // The counter gets 5 added and 2 taken off, which leaves 3. The histogram value 4 is
      // cleared, so only the 7 is counted.
      assertEquals(3, ((Counter) metric("t", "counter")).count());
      assertEquals(1, ((Histogram) metric("t", "histogram")).count());
      // For hctx, the context sent with 6 ("six") is published under the max suffix and the one
      // sent with 2 ("two") under the min suffix. After a context clear, the gauge still exists
      // but reads null.
      assertEquals("six", ((Gauge<?>) metric("t", "hctx" + MadProbeContextInfo.MAX_CONTEXT_SUFFIX)).value());
      assertEquals("two", ((Gauge<?>) metric("t", "hctx" + MadProbeContextInfo.MIN_CONTEXT_SUFFIX)).value());
      assertNull(((Gauge<?>) metric("t", "hctx-cleared" + MadProbeContextInfo.MIN_CONTEXT_SUFFIX)).value());
      assertEquals(3, ((Meter) metric("t", "meter")).count());
      assertEquals(1000.5, ((Timer) metric("t", "timer")).max(), 1e-9);
      // A timer clear leaves the metric registered, with a count of 0.
      assertEquals(0, ((Timer) metric("t", "timer-cleared")).count());
      assertEquals("three", ((Gauge<?>) metric("t", "tctx" + MadProbeContextInfo.MAX_CONTEXT_SUFFIX)).value());
      assertNull(((Gauge<?>) metric("t", "tctx-cleared" + MadProbeContextInfo.MAX_CONTEXT_SUFFIX)).value());
      assertEquals(true, ((Gauge<?>) metric("t", "boolean")).value());
      assertEquals(8, ((Gauge<?>) metric("t", "integer")).value());
      assertEquals(1.5f, ((Gauge<?>) metric("t", "float")).value());
      assertEquals("s", ((Gauge<?>) metric("t", "string")).value());
      // The 17 arrives through a JMX connection to LocalJmx. A gauge message with an empty URL
      // leaves no metric at all.
      assertEquals(17, ((Gauge<?>) metric("t", "jmx")).value());
      assertNull(metric("t", "no-jmx"));
      assertNull(metric("t", "deleted"));
      // The delete-tree message with an empty name and scope "s" removed tree/a/s but kept
      // tree/b/other, whose name and scope both differ.
      assertFalse(Metrics.defaultRegistry().allMetrics().containsKey(new MetricName(G, "tree", "a", "s")));
      assertTrue(Metrics.defaultRegistry().allMetrics().containsKey(new MetricName(G, "tree", "b", "other")));
      assertEquals("value", notified.get("key"));
      assertEquals("custom", handler._processed);
      
      try {
         // MadMessageUndefined is refused with InvalidMessageException rather than ignored.
         processor.process(new MadMessageUndefined());
         fail("an undefined message was processed");
      } catch (InvalidMessageException expected) {
      }
   }

   @Test
   public void aDroppedJmxConnectionIsClosed() throws Exception {
      RemoteJMXManagerImpl manager = new RemoteJMXManagerImpl();
      MBeanServerConnection connection = manager.getConnection(LocalJmx.url());
      // A first call proves the connection works before it is dropped.
      connection.getMBeanCount();
      manager.removeConnection(LocalJmx.url());
      // After removeConnection the same connection object throws IOException, so the manager
      // closes the connection rather than only forgetting it.
      try {
         connection.getMBeanCount();
         fail("the dropped connection is still open");
      } catch (IOException expected) {
      }
   }
}
