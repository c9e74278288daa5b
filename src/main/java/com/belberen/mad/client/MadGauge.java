/*
 * Gauge contract: a metric whose current value is read on demand through getValue.
 */
package com.belberen.mad.client;

public interface MadGauge<T> extends Mad {
    T getValue();
}
