package com.belberen.mad.client;

import java.util.concurrent.TimeUnit;

/**
 * Disabled Timer with context
 */
public class MadTimerWithContextDisabled implements MadTimerWithContext {
    /**
     * Just do nothing
     * @see com.belberen.mad.client.MadTimerWithContext#update(long, TimeUnit, String)
     */
    @Override
    public void update(long duration, TimeUnit unit, String context) {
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
