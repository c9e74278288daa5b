/*
 * Factory whose metrics report to a server through one shared MadClient instead of holding values
 * here. Each new method looks in the base class's store first and, only when null comes back,
 * builds a remote wrapper bound to the client and stores it with putMad, so repeated names share
 * one instance. Removals drop entries from that store and also send delete messages through the
 * client; notifications also go through MadNotifyRemote with the client. When the client is
 * disabled the metrics still exist here but their changes and deletions go nowhere.
 */
package com.belberen.mad.client;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MadFactoryRemote extends AbstractMadFactory {
    public MadFactoryRemote(MadClient client,
                            String jmxUrl) {
        _client = client;
        // Used only in gauge registration; the remote configuration supplies null.
        _jmxUrl = jmxUrl;
    }

    @Override
    public <T> MadGauge<T> newGauge(MadName name,
                                    MadGauge<T> gauge) {
        MadGauge<T> existingGauge = getGauge(name);
        if (existingGauge != null) {
            return existingGauge;
        } else {
            // The gauge, URL and client go to MadGaugeRemote before the caller's gauge is stored;
            // the result of newMadGaugeRemote is not kept.
            MadGaugeRemote.newMadGaugeRemote(name, gauge, _jmxUrl, _client);
            putMad(name, gauge);
            return gauge;
        }
    }

    @Override
    public <T> MadSettableGauge<T> newGauge(MadName name,
                                            MadSettableGauge<T> gauge) {
        MadSettableGauge<T> existingGauge = getSettableGauge(name);
        if (existingGauge != null) {
            return existingGauge;
        } else {
            MadGaugeRemote.newMadGaugeRemote(name, gauge, _jmxUrl, _client);
            putMad(name, gauge);
            return gauge;
        }
    }

    @Override
    public MadCounter newCounter(MadName name) {
        MadCounter counter = getCounter(name);
        if (counter == null) {
            // The remote counter keeps only its name and the client; each change becomes a
            // message.
            counter = new MadCounterRemote(name, _client);
            putMad(name, counter);
        }
        return counter;
    }

    @Override
    public MadHistogram newHistogram(MadName name, boolean biased) {
        MadHistogram histogram = getHistogram(name);
        if (histogram == null) {
            histogram = new MadHistogramRemote(name, biased, _client);
            putMad(name, histogram);
        }
        return histogram;
    }
    
    @Override
    public MadMeter newMeter(MadName name, TimeUnit unit) {
        MadMeter meter = getMeter(name);
        if (meter == null) {
            meter = new MadMeterRemote(name, unit, _client);
            putMad(name, meter);
        }
        return meter;
    }
    
    @Override
    public MadTimer newTimer(MadName name, TimeUnit durationUnit,
            TimeUnit rateUnit) {
        MadTimer timer = getTimer(name);
        if (timer == null) {
            // Units come from the first call only; a later call with other units returns the
            // existing timer.
            timer = new MadTimerRemote(name, durationUnit, rateUnit, _client);
            putMad(name, timer);
        }
        return timer;
    }
    
    @Override
    public MadHistogramWithContext newHistogramWithContext(MadName name, boolean biased) {
        MadHistogramWithContext histogram = 
                getHistogramWithContext(name);
        if (histogram == null) {
            histogram = new MadHistogramWithContextRemote(name, biased, _client);
            putMad(name, histogram);
        }
        return histogram;
    }
    
    @Override
    public MadTimerWithContext newTimerWithContext(MadName name,
            TimeUnit durationUnit, TimeUnit rateUnit) {
        MadTimerWithContext timer = getTimerWithContext(name);
        if (timer == null) {
            timer = new MadTimerWithContextRemote(name, durationUnit, rateUnit, _client);
            putMad(name, timer);
        }
        return timer;
    }
    
    @Override
    public void removeMetric(MadName name) {
        super.removeMetric(name);
        // The delete message is sent whatever the base class removal did.
        MadDeleteRemote.removeMetric(name, _client);
    }
    
    @Override
    public List<MadName> removeMetrics(String group, 
                                       String type, 
                                       String scope) {
        List<MadName> removedMetrics = super.removeMetrics(group, type, scope);
        // Unlike the local factory, one tree message covers the whole group, type and scope on the
        // server instead of one delete per returned name; removeMetrics("db", "pool") sends a
        // single message with empty name and scope.
        MadDeleteRemote.removeMetrics(group, type, scope, _client);
        return removedMetrics;
    }
    
    @Override
    public List<MadName> removeMetrics(String group, 
                                       String type) {
        List<MadName> removedMetrics = super.removeMetrics(group, type);
        MadDeleteRemote.removeMetrics(group, type, _client);
        return removedMetrics;
    }
    
    @Override
    public List<MadName> removeMetrics(String group) {
        List<MadName> removedMetrics = super.removeMetrics(group);
        MadDeleteRemote.removeMetrics(group, _client);
        return removedMetrics;
    }
    
    @Override
    public void sendNotification(String key, 
                                 Object value) {
        // Delegates to MadNotifyRemote together with the shared client.
        MadNotifyRemote.sendNotification(key, value, _client);
    }

    /**
     * Shared by every metric this factory creates; the remote configuration supplies its single
     * client bean.
     */
    private final MadClient _client;
    private final String _jmxUrl;
}
