/*
 * Asks the receiver to remove a subtree of metrics; the group, type and scope of its MetricName
 * pick the subtree, and an empty part widens it.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * A delete tree message
 */
public class MadMessageDeleteTree extends AbstractMadMessage {
    
    public MadMessageDeleteTree(MetricName name) {
        super(name);
    }
    
    @Override
    public MadMessageType getType() {
        return MadMessageType.MAD_MSG_DELETE_TREE;
    }
    
    @Override
    public <T> T accept(MadMessageVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
