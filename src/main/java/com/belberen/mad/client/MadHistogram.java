package com.belberen.mad.client;

/**
 * Mad Histogram
 */
public interface MadHistogram extends AggregatingMad {
    /**
     * Update this histogram with the given value
     * @param value
     */
    public void update(int value);
}
