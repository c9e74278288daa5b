/*
 * Counter whose every operation does nothing; the disabled factory hands one shared instance to
 * all callers.
 */
package com.belberen.mad.client;

public class MadCounterDisabled implements MadCounter {
    public MadCounterDisabled() {}

    @Override
    public void inc() {
    }

    @Override
    public void inc(int n) {
    }

    @Override
    public void dec() {
    }

    @Override
    public void dec(int n) {
    }
}
