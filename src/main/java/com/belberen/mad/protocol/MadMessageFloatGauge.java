/*
 * Protocol message carrying a float gauge reading for one metric name, with equality, hash and
 * visitor dispatch in the same pattern as the other message classes.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageFloatGauge extends AbstractMadMessage {
   protected final float _value;
   
   public MadMessageFloatGauge(MetricName name, float value) {
      super(name);
      _value = value;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_FLOAT_GAUGE;
   }

   public float getValue() {
      return _value;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + Float.floatToIntBits(_value);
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
      MadMessageFloatGauge other = (MadMessageFloatGauge) obj;
      // Comparing bit patterns keeps equals consistent with hashCode: NaN equals NaN, while 0.0f
      // and -0.0f are different messages.
      return Float.floatToIntBits(_value) == Float.floatToIntBits(other._value);
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
