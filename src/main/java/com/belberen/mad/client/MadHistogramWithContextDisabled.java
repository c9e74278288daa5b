package com.belberen.mad.client;

/**
 * Disabled Histogram
 */
public class MadHistogramWithContextDisabled implements MadHistogramWithContext {
    /**
     * Just do nothing
     * @see com.belberen.mad.client.MadHistogramWithContext#update(int, String)
     */
    @Override
    public void update(int value, String context) {
        // NOOP
    }

    /**
     * Just do nothing
     * @see com.belberen.mad.client.MadHistogramWithContext#clear()
     */
    @Override
    public void clear() {
        // NO-OP
    }
}
