/*
 * Factory that records nothing: counters, histograms, meters, timers and the two context variants
 * come back as one shared no-op object per kind, whatever the name, and notifications are ignored.
 * Gauges are the exception: they are stored by name with putMad, so getGauge finds them later and
 * a second newGauge for the same name returns the first gauge.
 */
package com.belberen.mad.client;

import java.util.concurrent.TimeUnit;

public class MadFactoryDisabled extends AbstractMadFactory {
    public MadFactoryDisabled() {
    }

    @Override
    public <T> MadGauge<T> newGauge(MadName name, MadGauge<T> gauge) {
        // The caller's gauge is only stored, not registered with any registry or client.
        MadGauge<T> existingGauge = getGauge(name);
        if (existingGauge != null) {
            return existingGauge;
        } else {
            putMad(name, gauge);
            return gauge;
        }
    }

    @Override
    public <T> MadSettableGauge<T> newGauge(MadName name, MadSettableGauge<T> gauge) {
        MadSettableGauge<T> existingGauge = getSettableGauge(name);
        if (existingGauge != null) {
            return existingGauge;
        } else {
            putMad(name, gauge);
            return gauge;
        }
    }

    @Override
    public MadCounter newCounter(MadName name) {
        // The name is ignored and nothing is stored, so every caller shares one counter.
        return _counter;
    }

    @Override
    public MadHistogram newHistogram(MadName name, boolean biased) {
        return _histogram;
    }

    @Override
    public MadMeter newMeter(MadName name, TimeUnit unit) {
        return _meter;
    }

    @Override
    public MadTimer newTimer(MadName name, TimeUnit durationUnit,
            TimeUnit rateUnit) {
        return _timer;
    }
    
    @Override
    public MadHistogramWithContext newHistogramWithContext(MadName name, boolean biased) {
        return _histogramContext;
    }

    @Override
    public MadTimerWithContext newTimerWithContext(MadName name,
            TimeUnit durationUnit, TimeUnit rateUnit) {
        return _timerContext;
    }

    /**
     * Only gauges are stored, so this drops the gauge kept under the name.
     */
    @Override
    public void removeMetric(MadName name) {
        super.removeMetric(name);
    }

    @Override
    public void sendNotification(String key, 
                                 Object value) {
    }
    
    /**
     * Each no-op object is created once per factory and handed to every caller of the matching new
     * method.
     */
    private final MadCounter _counter = new MadCounterDisabled();
    private final MadHistogram _histogram = new MadHistogramDisabled();
    private final MadMeter _meter = new MadMeterDisabled();
    private final MadTimer _timer = new MadTimerDisabled();
    private final MadHistogramWithContext _histogramContext = new MadHistogramWithContextDisabled();
    private final MadTimerWithContext _timerContext = new MadTimerWithContextDisabled();
}
