package com.belberen.mad.client;

/**
 * Disabled Meter
 */
public class MadMeterDisabled implements MadMeter {
    /**
     * Noop mark 
     */
    @Override
    public void mark() {
        // Noop
    }
    
    /**
     * Noop mark
     */
    @Override
    public void mark(int n) {
        // Noop
    }
}
