package com.belberen.mad.protocol;

/**
 * Process the message. Since we basically support every type of 
 * metric.
 *
 */
public interface MadMessageProcessor {
    
    /**
     * Process a message. We can be defensive here and make
     * sure we never fail.
     * @param msg
     */
    public void process(MadMessage msg);
}
