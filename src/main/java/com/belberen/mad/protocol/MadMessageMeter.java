/*
 * Protocol message for a meter mark: a metric name, the rate unit as an int code and an int value.
 * Equality needs all three to match, so the same count under two rate units gives two different
 * messages.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageMeter extends AbstractMadMessage {
   protected final int _rateUnit;
   protected final int _value;
   
   public MadMessageMeter(MetricName name, int rateUnit, int value) {
      super(name);
      _rateUnit = rateUnit;
      _value = value;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_METER;
   }

   public int getRateUnit() {
      return _rateUnit;
   }

   public int getValue() {
      return _value;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      // The rate unit is folded in before the value, so swapping them changes the hash: unit 1
      // with value 2 gives 31*(31*h+1)+2, while unit 2 with value 1 gives 31*(31*h+2)+1, where h
      // is the base hash.
      result = prime * result + _rateUnit;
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
      MadMessageMeter other = (MadMessageMeter) obj;
      if (_rateUnit != other._rateUnit)
         return false;
      if (_value != other._value)
         return false;
      return true;
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
