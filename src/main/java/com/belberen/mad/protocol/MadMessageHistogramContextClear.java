/*
 * Asks the receiver to clear the histogram with context named by its MetricName; only the name is
 * sent, and an unknown one is skipped.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageHistogramContextClear extends AbstractMadMessage {
    
    public MadMessageHistogramContextClear(MetricName name) {
        super(name);
    }
    
    @Override
    public MadMessageType getType() {
        return MadMessageType.MAD_MSG_HISTOGRAM_CONTEXT_CLEAR;

    }

    @Override
    public <T> T accept(MadMessageVisitor<T> visitor) {
       return visitor.visit(this);
    }

}
