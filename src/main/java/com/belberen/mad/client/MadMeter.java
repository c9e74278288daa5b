package com.belberen.mad.client;

/**
 * Mad Meter
 */
public interface MadMeter extends Mad {
    /**
     * Add an increment of 1 occurrence
     */
    public void mark();
    
    /**
     * Add an increment of n occurrences
     * @param n How many occurrences to add
     */
    public void mark(int n);
}
