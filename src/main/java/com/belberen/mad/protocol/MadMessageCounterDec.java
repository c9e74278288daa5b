/*
 * Protocol message asking for a counter to be decremented by an int amount; equal messages share
 * class, metric name and amount, and accept routes it to the visitor's overload for this class.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageCounterDec extends AbstractMadMessage {
   protected final int _value;
   
   public MadMessageCounterDec(MetricName name, int value) {
      super(name);
      _value = value;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_COUNTER_DEC;
   }

   public int getValue() {
      return _value;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      // The amount is added as is, so a decrement of 5 hashes to 31 * super.hashCode() + 5.
      result = prime * result + _value;
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (!super.equals(obj))
         return false;
      if (getClass() != obj.getClass())
         return false;
      MadMessageCounterDec other = (MadMessageCounterDec) obj;
      return _value == other._value;
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
