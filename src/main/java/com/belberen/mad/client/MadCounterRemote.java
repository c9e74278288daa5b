/*
 * Counter that holds no value here: each change becomes an increment or decrement message carrying
 * the metric name and the amount, handed to the client's queue. Nothing is checked or stored
 * locally.
 */
package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageCounterDec;
import com.belberen.mad.protocol.MadMessageCounterInc;
import com.yammer.metrics.core.MetricName;

class MadCounterRemote implements MadCounter {
    public MadCounterRemote(MadName name, MadClient client) {
        _name = MadUtil.convertToMetricName(name);
        _client = client;
    }
    
    @Override
    public void inc() {
        // Single steps reuse the amount form, so inc() sends an increment message with n = 1.
        inc(1);
    }
    
    @Override
    public void inc(int n) {
        MadMessageCounterInc msg = new MadMessageCounterInc(_name, n);
        // Queued without waiting for the write; when the client is disabled the change is lost.
        _client.sendMessage(msg);
    }
    
    @Override
    public void dec() {
        dec(1);
    }
    
    @Override
    public void dec(int n) {
        MadMessageCounterDec msg = new MadMessageCounterDec(_name, n);
        _client.sendMessage(msg);
    }
    
    private final MetricName _name;
    private final MadClient _client;
}
