package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageTimer;
import com.belberen.mad.protocol.MadMessageTimerClear;
import com.belberen.mad.protocol.MadTimeUnit;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

/**
 * Remote implementation of the mad delegate
 */
class MadTimerRemote implements MadTimer {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param durationUnit the scale unit of the timer's durations
     * @param rateUnit the scale unit of the timer's rates
     * @param client the mad client connection to the server
     */
    public MadTimerRemote(MadName name, TimeUnit durationUnit, TimeUnit rateUnit,
            MadClient client) {
        _name = MadUtil.convertToMetricName(name);
        _durationUnit = MadTimeUnit.convertToInt(durationUnit);
        _rateUnit = MadTimeUnit.convertToInt(rateUnit);
        _client = client;
    }

    @Override
    public void update(long duration, TimeUnit unit) {
        // The duration goes as whole seconds plus the remaining nanoseconds, which is how the
        // server rebuilds it.
        final long nanos = unit.toNanos(duration);
        MadMessageTimer msg = new MadMessageTimer(_name, _rateUnit, _durationUnit,
                (int) TimeUnit.NANOSECONDS.toSeconds(nanos), (int) (nanos % NANOS_PER_SECOND));
        _client.sendMessage(msg);
    }

    @Override
    public void clear() {
        MadMessageTimerClear msg = new MadMessageTimerClear(_name);
        _client.sendMessage(msg);
    }
    
    static final long NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);
    
    private final MetricName _name;
    private final int _durationUnit;
    private final int _rateUnit;
    private final MadClient _client;
}
