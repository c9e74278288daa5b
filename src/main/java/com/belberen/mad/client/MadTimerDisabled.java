package com.belberen.mad.client;

import java.util.concurrent.TimeUnit;

/**
 * Disabled Timer
 */
public class MadTimerDisabled implements MadTimer {
    /**
     * Just do nothing
     * @see com.belberen.mad.client.MadTimer#update(long, TimeUnit)
     */
    @Override
    public void update(long duration, TimeUnit unit) {
        // NOOP
    }

    /**
     * No-op clear
     */
    @Override
    public void clear() {
        // NO-OP
    }
}
