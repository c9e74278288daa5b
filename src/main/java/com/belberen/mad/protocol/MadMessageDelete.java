/*
 * Asks the receiver to remove one metric; it carries only a MetricName, which the assembler sends
 * as the whole body.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * A delete message.
 */
public class MadMessageDelete extends AbstractMadMessage {
    
    public MadMessageDelete(MetricName name) {
        super(name);
    }
    
    @Override
    public MadMessageType getType() {
        return MadMessageType.MAD_MSG_DELETE;
    }

    @Override
    public <T> T accept(MadMessageVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
