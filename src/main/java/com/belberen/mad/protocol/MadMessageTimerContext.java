/*
 * Timer message that adds a context string to the name, rate unit, duration unit, whole seconds
 * and leftover nanoseconds passed to its parent; it reports its own message type and visitor
 * overload.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * A timer message that also carries the context of the duration.
 */
public class MadMessageTimerContext extends MadMessageTimer {
   protected final String _context;
   
   /**
    * Callers split the duration into whole seconds and the nanoseconds below one second: 2.5 s
    * becomes seconds 2 and nanoseconds 500000000.
    */
   public MadMessageTimerContext(MetricName name, int rateUnit, int durationUnit, int seconds,
         int nanoseconds, String context) {
      super(name, rateUnit, durationUnit, seconds, nanoseconds);
      _context = context;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_TIMER_CONTEXT;
   }

   public String getContext() {
      return _context;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((_context == null) ? 0 : _context.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj))
         return false;
      MadMessageTimerContext other = (MadMessageTimerContext) obj;
      return (_context == null) ? other._context == null : _context.equals(other._context);
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
