/*
 * Yammer gauge that reports the most recently set value, or null before the first set. An
 * AtomicReference makes a value written on one thread visible to readers on other threads.
 */
package com.belberen.mad.probes;

import com.yammer.metrics.core.Gauge;

import java.util.concurrent.atomic.AtomicReference;

public class GenericGauge<T> extends Gauge<T> {
	
	public void setValue(T value) {
		_ref.set(value);
	}
	
	@Override
	public T value() {
		return _ref.get();
	}
	
	private final AtomicReference<T> _ref = new AtomicReference<T>();
}
