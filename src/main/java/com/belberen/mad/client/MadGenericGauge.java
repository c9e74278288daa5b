package com.belberen.mad.client;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Generic gauge implementation that holds the last value passed to setValue
 */
public class MadGenericGauge<T> implements MadSettableGauge<T> {

    @Override
    public void setValue(T t) {
        _ref.set(t);
    }

    @Override
    public T getValue() {
        return _ref.get();
    }
    
    /**
     * AtomicReference makes a value set on one thread visible to readers on other threads; the
     * value is null until the first setValue.
     */
    private final AtomicReference<T> _ref = new AtomicReference<T>();

}
