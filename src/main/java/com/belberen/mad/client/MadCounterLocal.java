/*
 * Counter kept in the default Yammer metrics registry. The name is converted once at construction
 * to look up the counter, and each call goes straight to that counter.
 */
package com.belberen.mad.client;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.MetricName;

class MadCounterLocal implements MadCounter {
    public MadCounterLocal(MadName name) {
        _name = MadUtil.convertToMetricName(name);
        _counter = Metrics.newCounter(_name);
    }
    
    @Override
    public void inc() {
        _counter.inc();
    }
    
    @Override
    public void inc(int n) {
        _counter.inc(n);
    }
    
    @Override
    public void dec() {
        _counter.dec();
    }
    
    @Override
    public void dec(int n) {
        _counter.dec(n);
    }
    
    /**
     * Only used to fetch the counter in the constructor.
     */
    private final MetricName _name;
    private final Counter _counter;
}
