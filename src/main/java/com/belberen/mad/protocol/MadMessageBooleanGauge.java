/*
 * Protocol message carrying a boolean gauge reading for one metric name; equality and hash cover
 * the message type, the name and the value, and accept dispatches to the visitor's overload for
 * this class.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageBooleanGauge extends AbstractMadMessage {
   protected final boolean _value;
   
   public MadMessageBooleanGauge(MetricName name, boolean value) {
      super(name);
      _value = value;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_BOOLEAN_GAUGE;
   }

   public boolean getValue() {
      return _value;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the two states
      // mix differently into the name's hash.
      result = prime * result + (_value ? 1231 : 1237);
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
      MadMessageBooleanGauge other = (MadMessageBooleanGauge) obj;
      return _value == other._value;
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
