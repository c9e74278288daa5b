/*
 * Message asking to reset a timer; it carries only the metric name, and accept sends it to the
 * visitor's timer-clear overload, which ignores names with no registered Timer.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageTimerClear extends AbstractMadMessage {
   
   public MadMessageTimerClear(MetricName name) {
      super(name);
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_TIMER_CLEAR;
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }
}
