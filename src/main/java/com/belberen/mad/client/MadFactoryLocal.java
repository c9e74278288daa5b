/*
 * Factory that keeps metrics inside the process. Each new method first asks the base class for an
 * existing metric of that kind under the name and, only when null comes back, builds a local
 * implementation and stores it with putMad, so repeated calls with one name share one instance.
 * Removal drops entries from the base class's store and then deletes each removed name from the
 * default Yammer registry. Notifications go to a sender given at construction, if any.
 */
package com.belberen.mad.client;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MadFactoryLocal extends AbstractMadFactory {
    public MadFactoryLocal() {
    }
    
    public MadFactoryLocal(MadNotificationSender notifier) {
        _notifier = notifier;
    }

    @Override
    public <T> MadGauge<T> newGauge(MadName name, MadGauge<T> gauge) {
        MadGauge<T> existingGauge = getGauge(name);
        if (existingGauge == null) {
            // The gauge is registered locally before it is stored; the object stored and returned
            // is the caller's gauge, and the result of newMadGaugeLocal is not kept.
            MadGaugeLocal.newMadGaugeLocal(name, gauge);
            putMad(name, gauge);
            return gauge;
        } else {
            return existingGauge;
        }
    }

    @Override
    public <T> MadSettableGauge<T> newGauge(MadName name, MadSettableGauge<T> gauge) {
        MadSettableGauge<T> existingGauge = getSettableGauge(name);
        if (existingGauge == null) {
            MadGaugeLocal.newMadGaugeLocal(name, gauge);
            putMad(name, gauge);
            return gauge;
        } else {
            return existingGauge;
        }
    }

    @Override
    public MadCounter newCounter(MadName name) {
        MadCounter counter = getCounter(name);
        if (counter == null) {
            // Only built on a miss, so the Yammer counter behind it is looked up once per stored
            // name.
            counter = new MadCounterLocal(name);
            putMad(name, counter);
        }
        return counter;
    }

    @Override
    public MadHistogram newHistogram(MadName name, boolean biased) {
        MadHistogram histogram = getHistogram(name);
        if (histogram == null) {
            histogram = new MadHistogramLocal(name, biased);
            putMad(name, histogram);
        }
        return histogram;
    }
    
    @Override
    public MadMeter newMeter(MadName name, TimeUnit unit) {
        MadMeter meter = getMeter(name);
        if (meter == null) {
            // The unit is fixed here; newMeter(name, SECONDS) followed by newMeter(name, MINUTES)
            // returns the seconds meter.
            meter = new MadMeterLocal(name, unit);
            putMad(name, meter);
        }
        return meter;
    }
    
    @Override
    public MadTimer newTimer(MadName name, TimeUnit durationUnit,
            TimeUnit rateUnit) {
        MadTimer timer = getTimer(name);
        if (timer == null) {
            // Both units come from the first call for this name; later calls get this timer
            // whatever units they pass.
            timer = new MadTimerLocal(name, durationUnit, rateUnit);
            putMad(name, timer);
        }
        return timer;
    }
    
    @Override
    public MadHistogramWithContext newHistogramWithContext(MadName name, boolean biased) {
        MadHistogramWithContext histogram = 
                getHistogramWithContext(name);
        if (histogram == null) {
            histogram = new MadHistogramWithContextLocal(name, biased);
            putMad(name, histogram);
        }
        return histogram;
    }
    
    @Override
    public MadTimerWithContext newTimerWithContext(MadName name,
            TimeUnit durationUnit, TimeUnit rateUnit) {
        MadTimerWithContext timer = getTimerWithContext(name);
        if (timer == null) {
            timer = new MadTimerWithContextLocal(name, durationUnit, rateUnit);
            putMad(name, timer);
        }
        return timer;
    }
    
    @Override
    public void removeMetric(MadName name) {
        // The factory's own record goes first, then the default registry entry for the same name.
        super.removeMetric(name);
        MadDeleteLocal.removeMetric(name);
    }
    
    @Override
    public List<MadName> removeMetrics(String group, 
                                       String type, 
                                       String scope) {
        // Deletion by group, type or scope does not use the ProbeManager helpers of
        // MadDeleteLocal; each name the base class reports as removed is deleted from the registry
        // one at a time. Removing group db when two names in that group were stored deletes those
        // two registry entries and returns both names.
        List<MadName> removedMetrics = super.removeMetrics(group, type, scope);
        removeMetrics(removedMetrics);
        return removedMetrics;
    }
    
    @Override
    public List<MadName> removeMetrics(String group, 
                                       String type) {
        List<MadName> removedMetrics = super.removeMetrics(group, type);
        removeMetrics(removedMetrics);
        return removedMetrics;
    }
    
    @Override
    public List<MadName> removeMetrics(String group) {
        List<MadName> removedMetrics = super.removeMetrics(group);
        removeMetrics(removedMetrics);
        return removedMetrics;
    }

    @Override
    public void sendNotification(String key, 
                                 Object value) {
        // With the no-argument constructor the notifier stays null and notifications are dropped.
        if (_notifier != null) {
            _notifier.sendNotification(key, value);
        }
    }
    
    /**
     * Private overload chosen by its List parameter, so it never calls back into the public String
     * forms.
     */
    private void removeMetrics(List<MadName> metrics) {
        for (MadName mName : metrics) {
            MadDeleteLocal.removeMetric(mName);
        }
    }
    
    /**
     * Not final because only the second constructor sets it.
     */
    private MadNotificationSender _notifier = null;
}
