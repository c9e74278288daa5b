/*
 * Message asking to clear a context timer; it holds only the metric name and, through accept,
 * reaches the visitor's matching overload, which acts only when a Timer is registered under that
 * name.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageTimerContextClear extends AbstractMadMessage{
   public MadMessageTimerContextClear(final MetricName name) {
      super(name);
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_TIMER_CONTEXT_CLEAR;
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }
}
