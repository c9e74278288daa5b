/*
 * Applies decoded protocol messages to a MadFactory on the receiving side. process hands each
 * message to its own accept, which calls back the visit overload for its concrete class. Most
 * overloads turn the message's MetricName into a MadName, ask the factory for the metric by that
 * name and apply the carried value. JMX gauges instead connect through RemoteJMXManager and
 * register with the Metrics default registry. Custom messages go to the CustomHandler, and clear
 * messages only touch metrics that already exist.
 */
package com.belberen.mad.protocol;

import com.belberen.mad.client.MadCounter;
import com.belberen.mad.client.MadFactory;
import com.belberen.mad.client.MadGenericGauge;
import com.belberen.mad.client.MadHistogram;
import com.belberen.mad.client.MadHistogramWithContext;
import com.belberen.mad.client.MadMeter;
import com.belberen.mad.client.MadName;
import com.belberen.mad.client.MadSettableGauge;
import com.belberen.mad.client.MadTimer;
import com.belberen.mad.client.MadTimerWithContext;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Implementation of the {@link MadMessageVisitor} that 
 * uses the factory to create metrics. It removes the Counters, Timers, Delete and 
 * anything else that is communicated through them. This allows either the metrics
 * agent or the service library to use the {@link MadFactory} directly with out having 
 * to translate the messages into method calls on the factory which is very similar implementation
 * to the other factories.
 *
 */
public class MadMessageProcessorFactoryImpl implements MadMessageProcessor, MadMessageVisitor<Void> {
    
    /**
     * Construct the factory and use the {@link RemoteJMXManager} to manage remote 
     * JMX connections.
     * @param factory
     * @param manager
     * @param customHandler
     */
    public MadMessageProcessorFactoryImpl(MadFactory factory, RemoteJMXManager manager, CustomHandler customHandler) {
        // The three collaborators are fixed for the object's life: remote gauges use only the
        // manager and custom messages use only the custom handler.
        this._factory = factory;
        this._jmxManager = manager;
        this._customHandler = customHandler;
    }
    
    /**
     * Passes group, type, name and scope through unchanged, so a metric created here is keyed
     * exactly as the sender named it.
     */
    private MadName getMadName(MadMessage msg) {
        final MetricName name = msg.getMetricName();
        return _factory.newMadName(name.getGroup(), name.getType(), name.getName(), name.getScope());
    }

    @Override
    public void process(MadMessage msg) {
        // Every message class shown implements accept as visitor.visit(this), so the overload is
        // chosen by concrete class; the Void result is always null and is dropped.
        msg.accept(this);
    }

    @Override
    public Void visit(MadMessageBooleanGauge msg) {
        MadSettableGauge<Boolean> gauge = new MadGenericGauge<Boolean>();
        // The value is set on the gauge the factory returns rather than on the local instance, so
        // whichever gauge the factory holds under this name is the one updated.
        gauge = _factory.newGauge(getMadName(msg), gauge);
        gauge.setValue(msg.getValue());
        return null;
    }  

    @Override
    public Void visit(MadMessageCounterDec msg) {
        // The counter is fetched by name on every message, and the value is subtracted; for
        // example, a decrement of 5 takes a count of 12 to 7.
        MadCounter counter = _factory.newCounter(getMadName(msg));
        counter.dec(msg.getValue());
        return null;
    }

    @Override
    public Void visit(MadMessageCounterInc msg) {
        MadCounter counter = _factory.newCounter(getMadName(msg));
        counter.inc(msg.getValue());
        return null;
    }

    @Override
    public Void visit(MadMessageDelete msg) {
        _factory.removeMetric(getMadName(msg));
        return null;
    }

    @Override
    public Void visit(MadMessageDeleteTree msg) {
        // The client sends "" for a type or scope it was not given.
        final MetricName name = msg.getMetricName();
        // Type is checked before scope, so an empty type removes the whole group even when a scope
        // is set. For example, group "app" with type "" calls removeMetrics("app"), type "db" with
        // scope "" calls removeMetrics("app", "db"), and otherwise all three parts are passed. The
        // name part is never used.
        if ("".equals(name.getType())) {
            _factory.removeMetrics(name.getGroup());
        } else if ("".equals(name.getScope())) {
            _factory.removeMetrics(name.getGroup(), name.getType());
        } else {
            _factory.removeMetrics(name.getGroup(), name.getType(), name.getScope());
        }
        return null;
    }

    @Override
    public Void visit(MadMessageDisconnect msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Void visit(MadMessageFloatGauge msg) {
        MadSettableGauge<Float> gauge = new MadGenericGauge<Float>();
        gauge = _factory.newGauge(getMadName(msg), gauge);
        gauge.setValue(msg.getValue());
        return null;
    }
    
    @Override
    public Void visit(MadMessageGauge msg) {
        try {
            // The connection and the gauge use the same URL. The ObjectName comes from the metric
            // name's MBean name, and the gauge reads that bean's "Value" attribute.
            final MBeanServerConnection sc = _jmxManager.getConnection(msg.getJmxUrl());
            final Gauge<Object> gauge = new RemoteJMXGauge(msg.getJmxUrl(), 
                                                   sc,
                                                   _jmxManager,
                                                   msg.getMetricName(),
                                                   new ObjectName(msg.getMetricName().getMBeanName()), 
                                                   "Value");
            // The gauge is registered in the Metrics default registry directly, not through the
            // factory.
            Metrics.newGauge(msg.getMetricName(), gauge);
        }catch (RuntimeException r) {
            // Unchecked exceptions propagate to the caller. Checked ones, such as
            // MalformedObjectNameException from the ObjectName constructor, are only logged.
            throw r;
        } catch (Exception e) {
            // The client stays connected; the gauge is not registered.
            _logger.warn("Gauge " + msg.getMetricName() + " not registered, its JMX URL "
                    + msg.getJmxUrl() + " cannot be read: " + e);
        }        
        
        return null;
    }
    
    @Override
    public Void visit(MadMessageHistogram msg) {
        // The biased flag is passed at creation, and each message adds one sample.
        final MadHistogram histogram = _factory.newHistogram(getMadName(msg), msg.getBiased());
        histogram.update(msg.getValue());
        return null;
    }

    @Override
    public Void visit(MadMessageHistogramContext msg) {
        final MadHistogramWithContext histogram = _factory.newHistogramWithContext(getMadName(msg), msg.getBiased());
        histogram.update(msg.getValue(), msg.getContext());
        return null;
    }

    @Override
    public Void visit(MadMessageIntegerGauge msg) {
        MadSettableGauge<Integer> gauge = new MadGenericGauge<Integer>();
        gauge = _factory.newGauge(getMadName(msg), gauge);
        gauge.setValue(msg.getValue());
        return null;
    }

    @Override
    public Void visit(MadMessageMeter msg) {
        // The wire carries the rate unit as an int, and MadTimeUnit maps it to a TimeUnit before
        // the meter is marked by the message's value.
        final MadMeter meter = _factory.newMeter(getMadName(msg), 
                                                 MadTimeUnit.convertTimeUnit(msg.getRateUnit()));
        meter.mark(msg.getValue());        
        return null;
    }

    @Override
    public Void visit(MadMessageNotify msg) {
        // The key and value are forwarded as they are, with no metric name involved.
        _factory.sendNotification(msg.getKey(), msg.getValue());        
        return null;
    }

    @Override
    public Void visit(MadMessageStringGauge msg) {
        MadSettableGauge<String> gauge = new MadGenericGauge<String>();
        gauge = _factory.newGauge(getMadName(msg), gauge);
        gauge.setValue(msg.getValue());
        return null;
    }

    @Override
    public Void visit(MadMessageTimer msg) {
        // The factory takes the duration unit before the rate unit, while the assembler writes the
        // rate unit first; keep the getters matched when changing either side.
        final MadTimer timer = _factory.newTimer(getMadName(msg), 
                                                 MadTimeUnit.convertTimeUnit(msg.getDurationUnit()),
                                                 MadTimeUnit.convertTimeUnit(msg.getRateUnit()));
        // Seconds and nanoseconds are combined into one long nanosecond count; for example, 2 s
        // and 500000000 ns give 2500000000 ns. The seconds value fits an int, so the product stays
        // below Long.MAX_VALUE.
        timer.update(TimeUnit.NANOSECONDS.convert(msg.getSeconds(), TimeUnit.SECONDS) + msg.getNanoseconds(), 
                     TimeUnit.NANOSECONDS );
        return null;
    }

    @Override
    public Void visit(MadMessageTimerContext msg) {
        final MadTimerWithContext timer = _factory.newTimerWithContext(getMadName(msg), 
                                                                       MadTimeUnit.convertTimeUnit(msg.getDurationUnit()),
                                                                       MadTimeUnit.convertTimeUnit(msg.getRateUnit()));
        // Same nanosecond sum as the plain timer, with the context passed along so the sample is
        // recorded under it.
        timer.update(TimeUnit.NANOSECONDS.convert(msg.getSeconds(), TimeUnit.SECONDS) + msg.getNanoseconds(), 
                     TimeUnit.NANOSECONDS,
                     msg.getContext());
        return null;
    }

    @Override
    public Void visit(MadMessageUndefined msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Void visit(MadMessageCustom msg) {
        // When the handler is a CustomMessageDispatcher, a custom type with no registered handler
        // is only trace-logged.
        _customHandler.process(msg);
        return null;
    }
    
    @Override
    public Void visit(MadMessageHistogramClear msg) {
        // Uses the factory's getter rather than newHistogram, so a clear never creates a metric.
        final MadHistogram histogram = _factory.getHistogram(getMadName(msg));
        // A metric this server has not seen yet has nothing to clear.
        if (histogram != null) {
            histogram.clear();
        }
        return null;
    }

    @Override
    public Void visit(MadMessageHistogramContextClear msg) {
        final MadHistogramWithContext histogram = _factory.getHistogramWithContext(getMadName(msg));
        // Same lookup-only rule as the plain histogram clear: a missing metric is skipped.
        if (histogram != null) {
            histogram.clear();
        }
        return null;
    }
    
    @Override
    public Void visit(MadMessageTimerClear msg) {
        // Looks up the timer without creating one, so a clear for an unknown name does nothing.
        final MadTimer timer = _factory.getTimer(getMadName(msg));
        if (timer != null) {
            timer.clear();
        }
        return null;
    }

    @Override
    public Void visit(MadMessageTimerContextClear msg) {
        // Same lookup-only rule for timers with context.
        final MadTimerWithContext timer = _factory.getTimerWithContext(getMadName(msg));
        if (timer != null) {
            timer.clear();
        }
        return null;
    }
    
    private final MadFactory _factory;
    private final RemoteJMXManager _jmxManager;
    private final CustomHandler _customHandler;
    
    /**
     * Used only by the JMX gauge path, to log gauges that could not be registered.
     */
    private static final Logger _logger = Logger.getLogger(MadMessageProcessorFactoryImpl.class);
}
