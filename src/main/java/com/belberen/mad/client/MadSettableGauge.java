package com.belberen.mad.client;

/**
 * Gauge whose value is set by the caller.
 */
public interface MadSettableGauge<T> extends MadGauge<T> {
    void setValue(T value);
}
