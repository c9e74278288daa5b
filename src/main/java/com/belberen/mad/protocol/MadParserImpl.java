/*
 * Decodes a raw message's integer type and byte body into typed MadMessage objects. parseMessage
 * maps the type code through MadMessageType.get, wraps the body in a DataInputStream and calls one
 * reader per type. Each reader takes fields in a fixed order: strings as DataInput modified UTF-8
 * with a two-byte length, ints and floats as four big-endian bytes, usually after the four-part
 * metric name. Custom bodies are built by the CustomHandler given to the constructor. Unknown
 * types and names missing required parts raise exceptions instead of returning null.
 */
package com.belberen.mad.protocol;

import com.belberen.mad.server.MadRawMessage;
import com.yammer.metrics.core.MetricName;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MadParserImpl implements MadParser {

   /**
    * Used only for MAD_MSG_CUSTOM bodies.
    */
   private final CustomHandler _handler;

   public MadParserImpl(CustomHandler handler) {
      _handler = handler;
   }

   @Override
   public MadMessage parseMessage(MadRawMessage msg) throws IOException {
      MadMessageType madType = MadMessageType.get(msg.getType());
      MadMessage madMessage = null;
      // Bytes left after a reader's fields are ignored; a body too short for them makes a read
      // throw EOFException, which is an IOException.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg
            .getBody()));
      switch (madType) {
      case MAD_MSG_BOOLEAN_GAUGE:
         madMessage = getBooleanGauge(in);
         break;
      case MAD_MSG_INTEGER_GAUGE:
         madMessage = getIntegerGauge(in);
         break;
      case MAD_MSG_FLOAT_GAUGE:
         madMessage = getFloatGauge(in);
         break;
      case MAD_MSG_STRING_GAUGE:
         madMessage = getStringGauge(in);
         break;
      case MAD_MSG_COUNTER_DEC:
         madMessage = getCounterDec(in);
         break;
      case MAD_MSG_COUNTER_INC:
         madMessage = getCounterInc(in);
         break;
      case MAD_MSG_HISTOGRAM:
         madMessage = getHistogram(in);
         break;
      case MAD_MSG_METER:
         madMessage = getMeter(in);
         break;
      case MAD_MSG_TIMER:
         madMessage = getTimer(in);
         break;
      case MAD_MSG_HISTOGRAM_CONTEXT:
         madMessage = getHistogramContext(in);
         break;
      case MAD_MSG_TIMER_CONTEXT:
         madMessage = getTimerContext(in);
         break;
      case MAD_MSG_DELETE:
         madMessage = getDelete(in);
         break;
      case MAD_MSG_DELETE_TREE:
         madMessage = getDeleteTree(in);
         break;
      case MAD_MSG_NOTIFY:
         madMessage = getNotify(in);
         break;
      case MAD_MSG_DISCONNECT:
         // Disconnect has no body fields, so nothing is read.
         madMessage = new MadMessageDisconnect();
         break;
      case MAD_MSG_GAUGE:
         madMessage = getGauge(in);
         break;
      case MAD_MSG_CUSTOM:
         // The first int of a custom body is a subtype code; the handler gets it together with the
         // stream positioned just after it, so it reads the rest itself.
         madMessage = _handler.construct(in.readInt(), in);
         break;
      case MAD_MSG_HISTOGRAM_CLEAR:
         madMessage = getHistogramClear(in);
         break;
      case MAD_MSG_HISTOGRAM_CONTEXT_CLEAR:
         madMessage = getHistogramContextClear(in);
         break;
      case MAD_MSG_TIMER_CLEAR:
         madMessage = getTimerClear(in);
         break;
      case MAD_MSG_TIMER_CONTEXT_CLEAR:
         madMessage = getTimerContextClear(in);
         break;
      // Out-of-range codes were already mapped to MAD_MSG_UNDEFINED, so every unknown type ends
      // here.
      case MAD_MSG_UNDEFINED:
      default:
         throw new InvalidMessageException();
      }
      return madMessage;
   }

   /**
    * Wire order is group, type, name, scope. The first three must be non-empty, while an empty
    * scope means no scope: "app","db","queries","" builds a three-part name, and scope "replica"
    * instead gives the four-part form.
    */
   private MetricName getMetricName(DataInputStream in) throws IOException {
      String group = in.readUTF();
      String type = in.readUTF();
      String name = in.readUTF();
      String scope = in.readUTF();
      if ("".equals(group) || "".equals(type) || "".equals(name)) {
         throw new InvalidMetricNameException(group, type, name, scope);
      }
      MetricName metricName = null;
      // An empty scope picks the three-part constructor rather than storing the empty string as
      // scope.
      if ("".equals(scope)) {
         metricName = new MetricName(group, type, name);
      }
      else {
         metricName = new MetricName(group, type, name, scope);
      }
      return metricName;
   }

   private MadMessage getBooleanGauge(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      // Any non-zero int counts as true, so 2 reads as true.
      boolean value = in.readInt() != 0;
      MadMessageBooleanGauge madMessage = new MadMessageBooleanGauge(
            metricName, value);
      return madMessage;
   }

   private MadMessage getIntegerGauge(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      int value = in.readInt();
      MadMessageIntegerGauge madMessage = new MadMessageIntegerGauge(
            metricName, value);
      return madMessage;
   }

   private MadMessage getFloatGauge(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      float value = in.readFloat();
      MadMessageFloatGauge madMessage = new MadMessageFloatGauge(metricName,
            value);
      return madMessage;
   }

   private MadMessage getStringGauge(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      String value = in.readUTF();
      MadMessageStringGauge madMessage = new MadMessageStringGauge(metricName,
            value);
      return madMessage;
   }

   private MadMessage getCounterInc(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      int value = in.readInt();
      MadMessageCounterInc madMessage = new MadMessageCounterInc(metricName,
            value);
      return madMessage;
   }

   private MadMessage getCounterDec(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      int value = in.readInt();
      MadMessageCounterDec madMessage = new MadMessageCounterDec(metricName,
            value);
      return madMessage;
   }

   private MadMessage getHistogram(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      // Unlike boolean gauges, only exactly 1 means biased; 2 reads as false.
      boolean biased = in.readInt() == 1;
      int value = in.readInt();
      MadMessageHistogram madMessage = new MadMessageHistogram(metricName,
            biased, value);
      return madMessage;
   }

   private MadMessage getMeter(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      // The rate unit code comes before the value.
      int rateUnit = in.readInt();
      int value = in.readInt();
      MadMessageMeter madMessage = new MadMessageMeter(metricName, rateUnit,
            value);
      return madMessage;
   }

   private MadMessage getTimer(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      // Wire order is rate unit, duration unit, whole seconds, then nanoseconds; all stay raw ints
      // until the processor converts them.
      int rateUnit = in.readInt();
      int durationUnit = in.readInt();
      int seconds = in.readInt();
      int nanoseconds = in.readInt();
      MadMessageTimer madMessage = new MadMessageTimer(metricName, rateUnit,
            durationUnit, seconds, nanoseconds);
      return madMessage;
   }

   private MadMessage getHistogramContext(DataInputStream in)
         throws IOException {
      MetricName metricName = getMetricName(in);
      boolean biased = in.readInt() == 1;
      int value = in.readInt();
      // A histogram-context body is the plain histogram body followed by this context string.
      String context = in.readUTF();
      MadMessageHistogramContext madMessage = new MadMessageHistogramContext(
            metricName, biased, value, context);
      return madMessage;
   }

   private MadMessage getTimerContext(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      int rateUnit = in.readInt();
      int durationUnit = in.readInt();
      int seconds = in.readInt();
      int nanoseconds = in.readInt();
      // Likewise, a timer-context body is the timer body followed by the context string.
      String context = in.readUTF();
      MadMessageTimerContext madMessage = new MadMessageTimerContext(
            metricName, rateUnit, durationUnit, seconds, nanoseconds, context);
      return madMessage;
   }

   private MadMessage getDelete(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      MadMessageDelete madMessage = new MadMessageDelete(metricName);
      return madMessage;
   }

   /**
    * The name parts are read directly, skipping getMetricName's check, so empty parts are accepted
    * and always passed to the four-part constructor; the processor treats empty type or scope as a
    * wildcard.
    */
   private MadMessage getDeleteTree(DataInputStream in) throws IOException {
      String group = in.readUTF();
      String type = in.readUTF();
      String name = in.readUTF();
      String scope = in.readUTF();
      MetricName metricName = new MetricName(group, type, name, scope);
      MadMessageDeleteTree madMessage = new MadMessageDeleteTree(metricName);
      return madMessage;
   }

   private MadMessage getNotify(DataInputStream in) throws IOException {
      // Notify bodies carry no metric name, only a key string and then a value string.
      String key = in.readUTF();
      String value = in.readUTF();
      MadMessageNotify madMessage = new MadMessageNotify(key, value);
      return madMessage;
   }

   private MadMessage getGauge(DataInputStream in) throws IOException {
      MetricName metricName = getMetricName(in);
      // The URL follows the name and is not checked here; it is first used when the processor
      // connects.
      String jmxUrl = in.readUTF();
      MadMessageGauge madMessage = new MadMessageGauge(metricName, jmxUrl);
      return madMessage;
   }

   /**
    * Each clear message body holds only a metric name, so it gets the same non-empty checks as
    * other named messages.
    */
   private MadMessage getHistogramClear(DataInputStream in) throws IOException {
      final MetricName metricName = getMetricName(in);
      MadMessageHistogramClear madMessage = new MadMessageHistogramClear(
         metricName);
      return madMessage;
   }

   private MadMessage getHistogramContextClear(DataInputStream in) throws IOException {
      final MetricName metricName = getMetricName(in);
      return new MadMessageHistogramContextClear(metricName);
   }

   private MadMessage getTimerClear(DataInputStream in) throws IOException {
      final MetricName metricName = getMetricName(in);
      return new MadMessageTimerClear(metricName);
   }

   private MadMessage getTimerContextClear(DataInputStream in)
         throws IOException {
      final MetricName metricName = getMetricName(in);
      return new MadMessageTimerContextClear(metricName);
   }
}
