package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageHistogramContext;
import com.belberen.mad.protocol.MadMessageHistogramContextClear;
import com.yammer.metrics.core.MetricName;

/**
 * Remote implementation of the mad delegate
 */
class MadHistogramWithContextRemote implements MadHistogramWithContext {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param biased Use exponentially decaying sample if true
     * @param client the mad client connection to the server
     */
    public MadHistogramWithContextRemote(MadName name, 
            boolean biased, MadClient client) {
        _name = MadUtil.convertToMetricName(name);
        _biased = biased;
        _client = client;
    }
 
    @Override
    public void update(int value, String context) {
        // Every update is one message holding the name, sampling mode, value and context; nothing
        // is batched or kept locally.
        MadMessageHistogramContext msg = new MadMessageHistogramContext(_name, 
                _biased, value, context);
        _client.sendMessage(msg);
    }

    @Override
    public void clear() {
        // Clear carries only the name; the receiver matches it to the histogram by that name
        // alone.
        MadMessageHistogramContextClear msg = 
                new MadMessageHistogramContextClear(_name);
        _client.sendMessage(msg);
    }
    
    private final MetricName _name;
    private final boolean _biased;
    private final MadClient _client;
}
