package com.belberen.mad.client;

/**
 * Disabled Histogram
 */
public class MadHistogramDisabled implements MadHistogram {
    /**
     * Just do nothing
     * @see com.belberen.mad.client.MadHistogram#update(int)
     */
    @Override
    public void update(int value) {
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
