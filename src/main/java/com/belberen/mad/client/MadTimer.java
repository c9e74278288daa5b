package com.belberen.mad.client;

import java.util.concurrent.TimeUnit;

/**
 * Mad Timer
 */
public interface MadTimer extends AggregatingMad {
    /**
     * Add a recorded duration
     * @param duration the length of the duration
     * @param unit the scale unit of duration
     */
    public void update(long duration, TimeUnit unit);
}
