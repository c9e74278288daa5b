/*
 * Applies each parsed protocol message to the process-wide Yammer metrics registry by double
 * dispatch: process hands the message to its own accept, which calls back the visit overload for
 * that message's class. Most visits fetch or create a metric by name through the Metrics.newX
 * helpers and then update it. For an existing name these helpers return the metric already
 * registered, so repeated messages keep adding to one metric. Other messages go to the
 * notification sender, the JMX manager, ProbeManager or the custom handler passed to the
 * constructor. Undefined and disconnect messages throw instead of returning.
 */
package com.belberen.mad.protocol;

import com.belberen.mad.ProbeManager;
import com.belberen.mad.client.MadHistogramContextInfo;
import com.belberen.mad.client.MadNotificationSender;
import com.belberen.mad.client.MadTimerContextInfo;
import com.belberen.mad.probes.GenericGauge;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Timer;

import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class MadMessageProcessorImpl implements MadMessageProcessor,
    MadMessageVisitor<Void> {
   /**
    * May be null; notify messages are then dropped without error.
    */
   private final MadNotificationSender _notifier;
   private final RemoteJMXManager _jmxManager;
   private final CustomHandler _customHandler;
   private static final Logger _logger = Logger.getLogger(MadMessageProcessorImpl.class);
   
   public MadMessageProcessorImpl(MadNotificationSender notifier, RemoteJMXManager manager, CustomHandler customHandler) {
      _notifier = notifier;
      _jmxManager = manager;
      _customHandler = customHandler;
   }

   @Override
   public void process(MadMessage msg) {
      // The message's accept picks the matching visit overload, so a new message class needs an
      // overload here and in MadMessageVisitor.
      msg.accept(this);
   }

   /**
    * When a gauge already exists under this name, newGauge returns it rather than the new holder,
    * so the cast relies on that metric being a GenericGauge and the latest value replaces the
    * previous one.
    */
   @Override
   public Void visit(MadMessageBooleanGauge msg) {
      ((GenericGauge<Boolean>)Metrics.newGauge(msg.getMetricName(), 
            new GenericGauge<Boolean>())).setValue(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageCounterDec msg) {
      Metrics.newCounter(msg.getMetricName()).dec(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageCounterInc msg) {
      Metrics.newCounter(msg.getMetricName()).inc(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageDelete msg) {
      // Removes only this exact name; MadMessageDeleteTree below removes whole branches.
      Metrics.defaultRegistry().removeMetric(msg.getMetricName());
      return null;
   }

   @Override
   public Void visit(MadMessageDeleteTree msg) {
      // The parser builds this name without the non-empty check, so empty parts act as wildcards
      // and the name part is never consulted.
      String group = msg.getMetricName().getGroup();
      String type = msg.getMetricName().getType();
      String scope = msg.getMetricName().getScope();

      // Example: group "app" with empty type and scope removes every probe in "app"; group "app",
      // type "db", empty scope removes all "db" probes; a non-empty scope narrows to that one
      // scope.
      if ("".equals(scope) && "".equals(type)) {
         ProbeManager.removeProbesByGroup(group);
      }
      else if ("".equals(scope))
      {
         ProbeManager.removeProbesByType(group, type);
      }
      else
      {
         ProbeManager.removeProbesByScope(group, type, scope);
      }
      return null;
   }

   @Override
   public Void visit(MadMessageDisconnect msg) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public Void visit(MadMessageFloatGauge msg) {
      ((GenericGauge<Float>)Metrics.newGauge(msg.getMetricName(), 
            new GenericGauge<Float>())).setValue(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageGauge msg) {
      try {
         // The connection for the message's URL comes from the shared manager, which is also
         // handed to the gauge.
         MBeanServerConnection sc = _jmxManager.getConnection(msg.getJmxUrl());
         // The gauge reads the attribute "Value" of the MBean whose name is the metric's MBean
         // name.
         Gauge<Object> gauge = new RemoteJMXGauge(msg.getJmxUrl(), sc, _jmxManager, msg.getMetricName(), 
            new ObjectName(msg.getMetricName().getMBeanName()), "Value");
         Metrics.newGauge(msg.getMetricName(), gauge);
      }
      catch (RuntimeException e) {
         // Runtime exceptions pass through unchanged; only checked ones, such as a malformed
         // ObjectName or a failed connection, are logged and swallowed below.
         throw e;
      } catch (Exception e) {
         // Can't read over JMX: the client stays connected, the gauge is not registered.
         _logger.warn("Gauge " + msg.getMetricName() + " not registered, its JMX URL "
            + msg.getJmxUrl() + " cannot be read: " + e);
      }
      return null;
   }

   @Override
   public Void visit(MadMessageHistogram msg) {
      // The biased flag only matters when the histogram is first created; an existing one keeps
      // its original sampling.
      Metrics.newHistogram(msg.getMetricName(), msg.getBiased()).update(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageHistogramContext msg) {
      // A new wrapper is built for every message; it receives the name and bias, and update passes
      // the context string along with the value.
      MadHistogramContextInfo histogram = new MadHistogramContextInfo(msg.getMetricName(),
         msg.getBiased());
      histogram.update(msg.getValue(),msg.getContext());
      return null;
   }

   @Override
   public Void visit(MadMessageIntegerGauge msg) {
      ((GenericGauge<Integer>)Metrics.newGauge(msg.getMetricName(), 
            new GenericGauge<Integer>())).setValue(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageMeter msg) {
      // "event" labels what the meter counts; the integer rate unit goes through MadTimeUnit, so
      // unknown codes become seconds.
      Metrics.newMeter(msg.getMetricName(), "event", 
            MadTimeUnit.convertTimeUnit(msg.getRateUnit())).mark(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageNotify msg) {
      if (_notifier != null) {
         _notifier.sendNotification(msg.getKey(), msg.getValue());
      }
      return null;
   }

   @Override
   public Void visit(MadMessageStringGauge msg) {
      ((GenericGauge<String>)Metrics.newGauge(msg.getMetricName(), 
            new GenericGauge<String>())).setValue(msg.getValue());
      return null;
   }

   @Override
   public Void visit(MadMessageTimer msg) {
      // The units take effect only when this call creates the timer; an existing timer keeps its
      // own.
      final Timer t = Metrics.newTimer(msg.getMetricName(), 
            MadTimeUnit.convertTimeUnit(msg.getDurationUnit()), 
            MadTimeUnit.convertTimeUnit(msg.getRateUnit()));
      // The two wire fields are joined into one nanosecond count: seconds 2 and nanoseconds
      // 500000000 give 2000000000 + 500000000 = 2500000000 ns.
      t.update(TimeUnit.NANOSECONDS.convert(msg.getSeconds(), TimeUnit.SECONDS) 
            + msg.getNanoseconds(), TimeUnit.NANOSECONDS);
      return null;
   }

   @Override
   public Void visit(MadMessageTimerContext msg) {
      final MadTimerContextInfo t = new MadTimerContextInfo(msg.getMetricName(), 
            MadTimeUnit.convertTimeUnit(msg.getDurationUnit()), 
            MadTimeUnit.convertTimeUnit(msg.getRateUnit()));
      t.update(TimeUnit.NANOSECONDS.convert(msg.getSeconds(), TimeUnit.SECONDS) 
            + msg.getNanoseconds(), TimeUnit.NANOSECONDS, msg.getContext());
      return null;
   }

   @Override
   public Void visit(MadMessageUndefined msg) {
      // Only a message built as MAD_MSG_UNDEFINED reaches here; the parser itself throws for that
      // type before any message exists.
      throw new InvalidMessageException();
   }

   @Override
   public Void visit(MadMessageHistogramClear msg) {
      // newHistogram creates the histogram when the name is unknown, so clearing an unseen name
      // registers an empty one.
      Metrics.newHistogram(msg.getMetricName()).clear();
      return null;
   }

   @Override
   public Void visit(MadMessageHistogramContextClear msg) {
      MadHistogramContextInfo histogram = new MadHistogramContextInfo(msg.getMetricName());
      histogram.clear();
      return null;
   }

   @Override
   public Void visit(MadMessageTimerClear msg) {
      // A timer not registered yet has nothing to clear.
      if (Metrics.defaultRegistry().allMetrics().get(msg.getMetricName()) instanceof Timer) {
         // The instanceof check above means a Timer is already registered, so newTimer returns it
         // instead of building one with the null units.
         Metrics.newTimer(msg.getMetricName(), null, null).clear();
      }
      return null;
   }

   @Override
   public Void visit(MadMessageTimerContextClear msg) {
      // As for plain timers, the message is ignored unless a Timer is registered under exactly
      // this name.
      if (Metrics.defaultRegistry().allMetrics().get(msg.getMetricName()) instanceof Timer) {
         MadTimerContextInfo timer = new MadTimerContextInfo(msg.getMetricName(),null,null);
         timer.clear();
      }
      return null;
   }

   @Override
   public Void visit(MadMessageCustom msg) {
      // The whole message goes to the same handler type that the parser uses to construct custom
      // messages.
      _customHandler.process(msg);
      return null;
   }
}
