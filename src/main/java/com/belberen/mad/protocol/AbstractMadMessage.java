package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * The base of every message. It holds the {@link MetricName}; a message without a name reports
 * an invalid (empty) name, which the parser refuses.
 */
public abstract class AbstractMadMessage implements MadMessage {
   
   protected AbstractMadMessage() {
      this(INVALID_NAME);
   }
   
   protected AbstractMadMessage(MetricName name) {
      _name = name;
   }
   
   @Override
   public MetricName getMetricName() {
      return _name;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getType().hashCode();
      result = prime * result + ((_name == null) ? 0 : _name.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      AbstractMadMessage other = (AbstractMadMessage) obj;
      if (_name == null) {
         return other._name == null;
      }
      return _name.equals(other._name);
   }

   private static final MetricName INVALID_NAME = new MetricName("", "", "");
   
   private final MetricName _name;
}
