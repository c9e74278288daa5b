package com.belberen.mad.client;

import com.belberen.mad.protocol.MadMessageTimerContext;
import com.belberen.mad.protocol.MadMessageTimerContextClear;
import com.belberen.mad.protocol.MadTimeUnit;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

/**
 * Remote implementation of the mad delegate
 */
class MadTimerWithContextRemote implements MadTimerWithContext {
    /**
     * Construct a new instance
     * @param name the Name of the mad
     * @param durationUnit the scale unit of the timer's durations
     * @param rateUnit the scale unit of the timer's rates
     * @param client the mad client connection to the server
     */
    public MadTimerWithContextRemote(MadName name, TimeUnit durationUnit, TimeUnit rateUnit,
            MadClient client) {
        _name = MadUtil.convertToMetricName(name);
        _durationUnit = MadTimeUnit.convertToInt(durationUnit);
        _rateUnit = MadTimeUnit.convertToInt(rateUnit);
        _client = client;
    }

    @Override
    public void update(long duration, TimeUnit unit, String context) {
        final long nanos = unit.toNanos(duration);
        MadMessageTimerContext msg = new MadMessageTimerContext(_name, _rateUnit, _durationUnit,
                (int) TimeUnit.NANOSECONDS.toSeconds(nanos),
                (int) (nanos % MadTimerRemote.NANOS_PER_SECOND), context);
        _client.sendMessage(msg);
    }

    @Override
    public void clear() {
        MadMessageTimerContextClear msg = new MadMessageTimerContextClear(_name);
        _client.sendMessage(msg);
    }
    
    private final MetricName _name;
    private final int _durationUnit;
    private final int _rateUnit;
    private final MadClient _client;
}
