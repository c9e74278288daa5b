package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageHistogram;
import com.belberen.mad.protocol.MadMessageHistogramClear;
import com.yammer.metrics.core.MetricName;

/**
 * Remote implementation of the mad delegate
 */
class MadHistogramRemote implements MadHistogram {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param biased Use exponentially decaying sample if true
     * @param client the mad client connection to the server
     */
    public MadHistogramRemote(MadName name, boolean biased, MadClient client) {
        _name = MadUtil.convertToMetricName(name);
        _biased = biased;
        _client = client;
    }
 
    @Override
    public void update(int value) {
        // Every update is a separate message that repeats the biased flag; no creation message is
        // sent from this class.
        MadMessageHistogram msg = new MadMessageHistogram(_name, _biased, value);
        _client.sendMessage(msg);
    }

    @Override
    public void clear() {
        // Clear uses its own message type and carries only the name, not the sampling mode.
        MadMessageHistogramClear msg = new MadMessageHistogramClear(_name);
        _client.sendMessage(msg);
    }
    
    private final MetricName _name;
    private final boolean _biased;
    private final MadClient _client;

}
