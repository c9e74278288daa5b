package com.belberen.mad.client;

import java.util.concurrent.TimeUnit;

/**
 * Mad Timer that keeps the context of its minimum and maximum durations
 */
public interface MadTimerWithContext extends AggregatingMad {
    /**
     * Add a recorded duration with its context
     * @param duration the length of the duration
     * @param unit the scale unit of duration
     * @param context the context of this duration
     */
    public void update(long duration, TimeUnit unit, String context);
}
