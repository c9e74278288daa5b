/*
 * Contract for creating, finding and removing named metrics and for sending notifications. Most
 * metric kinds come in three overloads: group, type, name and scope; group, type and scope; or a
 * prebuilt name. MadFactoryDisabled, MadFactoryLocal and MadFactoryRemote override only the
 * name-based creators, removal and notification, so the string overloads and the getters come from
 * their shared base class. Which implementation is wired decides whether values are kept in
 * process, sent to a server or dropped.
 */
package com.belberen.mad.client;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

public interface MadFactory {
    public MadName newMadName(String group, String type, String name, 
            String scope);
    public MadName newMadName(String group, String type, String scope);
    public MadName newMadName(ObjectName objectName);
    
    /**
     * In the three factories, when getGauge finds a gauge under the name that one is returned and
     * the passed gauge is ignored; otherwise the passed gauge itself is stored and returned, never
     * a wrapper.
     */
    public <T> MadGauge<T> newGauge(String group, String type, String name, 
                                    String scope, MadGauge<T> gauge);
    public <T> MadGauge<T> newGauge(MadName name, MadGauge<T> gauge);
    public <T> MadGauge<T> newGauge(String group, String type, String scope, 
                                    MadGauge<T> gauge);
    
    /**
     * Same rule as the plain gauge, looked up with getSettableGauge.
     */
    public <T> MadSettableGauge<T> newGauge(MadName name, MadSettableGauge<T> gauge);
    public <T> MadSettableGauge<T> newGauge(String group, String type, String name, 
                                            String scope, MadSettableGauge<T> gauge);
    public <T> MadSettableGauge<T> newGauge(String group, String type, String scope, 
                                            MadSettableGauge<T> gauge);
    
    /**
     * In the local and remote factories a second call with the same name returns the first
     * instance; the disabled factory returns one shared no-op counter whatever the name.
     */
    public MadCounter newCounter(String group, String type, String name, 
                                 String scope);
    public MadCounter newCounter(String group, String type, String scope);
    public MadCounter newCounter(MadName name);
    
    public MadHistogram newHistogram(String group, String type, String name, 
                                     String scope);
    public MadHistogram newHistogram(String group, String type, String scope);
    public MadHistogram newHistogram(MadName name);
    
    /**
     * The flag is handed to the histogram when it is first built; a later call with the same name
     * and another flag returns the existing histogram unchanged.
     */
    public MadHistogram newHistogram(String group, String type, String name,
            String scope, boolean biased);
    public MadHistogram newHistogram(String group, String type, String scope, 
            boolean biased);
    public MadHistogram newHistogram(MadName name, boolean biased);
    
    /**
     * The unit is fixed when the meter is first created; newMeter(name, SECONDS) followed by
     * newMeter(name, MINUTES) returns the seconds meter.
     */
    public MadMeter newMeter(String group, String type, String name, 
                             String scope, TimeUnit unit);
    public MadMeter newMeter(String group, String type, String scope, 
                             TimeUnit unit);
    public MadMeter newMeter(MadName name, TimeUnit unit);
    
    /**
     * Both units are fixed at first creation, as with meters.
     */
    public MadTimer newTimer(String group, String type, String name,
            String scope, TimeUnit durationUnit,
            TimeUnit rateUnit);
    public MadTimer newTimer(String group, String type, String scope, 
            TimeUnit durationUnit, TimeUnit rateUnit);
    public MadTimer newTimer(MadName name, TimeUnit durationUnit, 
            TimeUnit rateUnit);
    
    /**
     * The context variants follow the same create-or-return rule as plain histograms and timers.
     */
    public MadHistogramWithContext newHistogramWithContext(String group, String type, 
                                                         String name, String scope);
    public MadHistogramWithContext newHistogramWithContext(String group, String type, 
            String scope);
    public MadHistogramWithContext newHistogramWithContext(MadName name);
    
    public MadHistogramWithContext newHistogramWithContext(String group, String type, String name,
            String scope, boolean biased);
    public MadHistogramWithContext newHistogramWithContext(String group, String type, String scope, 
            boolean biased);
    public MadHistogramWithContext newHistogramWithContext(MadName name, boolean biased);
    
    public MadTimerWithContext newTimerWithContext(String group, String type, String name,
            String scope, TimeUnit durationUnit,
            TimeUnit rateUnit);
    public MadTimerWithContext newTimerWithContext(String group, String type, String scope, 
            TimeUnit durationUnit, TimeUnit rateUnit);
    public MadTimerWithContext newTimerWithContext(MadName name,
            TimeUnit durationUnit, TimeUnit rateUnit);
    
    /**
     * The local factory also deletes each removed name from the default registry, while the remote
     * factory sends one delete-tree message whatever the list holds, even when it is empty. The
     * returned list is whatever the base class reports as removed.
     */
    public void removeMetric(MadName name);
    public List<MadName> removeMetrics(String group, String type, String scope);
    public List<MadName> removeMetrics(String group, String type);
    public List<MadName> removeMetrics(String group);
    
    /**
     * Forwarded to an optional notifier by the local factory, sent through the client by the
     * remote factory and ignored by the disabled factory.
     */
    public void sendNotification(String key, Object value);
    
    /**
     * The three factories treat a null result as no metric of that kind under the name, and only
     * then create one.
     */
    public <T> MadGauge<T> getGauge(String group, String type, String name, 
                                    String scope);
    public <T> MadGauge<T> getGauge(String group, String type, String scope);
    public <T> MadGauge<T> getGauge(MadName name);
    
    public <T> MadSettableGauge<T> getSettableGauge(String group, String type, String name, 
                                                    String scope);
    public <T> MadSettableGauge<T> getSettableGauge(String group, String type, String scope);
    public <T> MadSettableGauge<T> getSettableGauge(MadName name);
    
    public MadCounter getCounter(String group, String type, String name, 
                                 String scope);
    public MadCounter getCounter(String group, String type, String scope);
    public MadCounter getCounter(MadName name);
    
    public MadHistogram getHistogram(String group, String type, String name, 
                                     String scope);
    public MadHistogram getHistogram(String group, String type, String scope);
    public MadHistogram getHistogram(MadName name);

    public MadMeter getMeter(String group, String type, String name, 
                             String scope);
    public MadMeter getMeter(String group, String type, String scope);
    public MadMeter getMeter(MadName name);
    
    public MadTimer getTimer(String group, String type, String name, 
                             String scope);
    public MadTimer getTimer(String group, String type, String scope);
    public MadTimer getTimer(MadName name);
    
    public MadHistogramWithContext getHistogramWithContext(String group, String type, String name, 
                                                         String scope);
    public MadHistogramWithContext getHistogramWithContext(String group, String type, String scope);
    public MadHistogramWithContext getHistogramWithContext(MadName name);
    
    public MadTimerWithContext getTimerWithContext(String group, String type, String name, 
                                                 String scope);
    public MadTimerWithContext getTimerWithContext(String group, String type, String scope);
    public MadTimerWithContext getTimerWithContext(MadName name);
    
    /**
     * Returns the metric under the name without fixing its kind.
     */
    public Mad getMad(String group, String type, String name, 
                             String scope);
    public Mad getMad(String group, String type, String scope);
    public Mad getMad(MadName name);
    
    public List<MadName> getMadNames();
    public List<MadName> getMadNames(String group, String type);
    public List<MadName> getMadNames(String group, String type, String scope);
}
