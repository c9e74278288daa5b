/*
 * Protocol message carrying a string gauge reading for one metric name; the value may be null,
 * which hashCode counts as 0 and equals matches only against another null.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageStringGauge extends AbstractMadMessage {
   protected final String _value;
   
   public MadMessageStringGauge(MetricName name, String value) {
      super(name);
      _value = value;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_STRING_GAUGE;
   }

   public String getValue() {
      return _value;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((_value == null) ? 0 : _value.hashCode());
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
      MadMessageStringGauge other = (MadMessageStringGauge) obj;
      // String equality is exact and case-sensitive, so "OK" and "ok" readings under one name are
      // different messages.
      return (_value == null) ? other._value == null : _value.equals(other._value);
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
