package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageMeter;
import com.belberen.mad.protocol.MadTimeUnit;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

class MadMeterRemote implements MadMeter {
    /**
     * Construct a Mad Meter with the given name and unit
     * @param name mad name
     * @param unit mad unit
     * @param client the mad client connection to the server
     */
    public MadMeterRemote(MadName name, TimeUnit unit, MadClient client) {
        _name = MadUtil.convertToMetricName(name);
        // The TimeUnit is converted to its int form once here, so every message carries the same
        // int.
        _unit = MadTimeUnit.convertToInt(unit);
        _client = client;
    }
    
    @Override
    public void mark() {
        // A single mark is sent as an ordinary message with count 1.
        mark(1);
    }

    @Override
    public void mark(int n) {
        MadMessageMeter msg = new MadMessageMeter(_name, _unit, n);
        _client.sendMessage(msg);
    }

    private final MetricName _name;
    private final int _unit;
    private final MadClient _client;
}
