/*
 * Protocol message for one histogram sample: a metric name, a biased flag and an int value. It is
 * the base of the context variant, whose equals depends on the getClass check here to reject
 * objects of other classes before casting.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageHistogram extends AbstractMadMessage {
   protected final boolean _biased;
   protected final int _value;
   
   public MadMessageHistogram(MetricName name, boolean biased, int value) {
      super(name);
      _biased = biased;
      _value = value;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_HISTOGRAM;
   }

   public boolean getBiased() {
      return _biased;
   }

   public int getValue() {
      return _value;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      // The flag contributes 1231 or 1237 as in Boolean.hashCode, then the value is folded in with
      // the same factor 31.
      result = prime * result + (_biased ? 1231 : 1237);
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
      MadMessageHistogram other = (MadMessageHistogram) obj;
      if (_biased != other._biased)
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
