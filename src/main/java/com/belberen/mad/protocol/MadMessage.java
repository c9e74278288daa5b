package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * The base message.
 *
 * A message has a type and a {@link MetricName}.
 */
public interface MadMessage {
    
    /**
     * The type of this message.
     * @return a {@link MadMessageType}.
     */
    MadMessageType getType();
    
    /**
     * The name of the message. Most messages have a name,
     * some do not. For those messages, an invalid name is returned.
     * @return a {@link MetricName}.
     */
    MetricName getMetricName();
    
    /**
     * Visit with a visitor that returns a value.
     * @param <T>
     * @param visitor
     * @return a value.
     */
    <T> T accept(MadMessageVisitor<T> visitor);    
}
