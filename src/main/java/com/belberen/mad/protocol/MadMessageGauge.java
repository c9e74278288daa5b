/*
 * Holds a metric name and a JMX URL string. The URL may be null, and both hashCode and equals
 * treat a null URL as its own value, so two messages with null URLs and the same name are equal.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * A gauge whose value the server reads over JMX from the given URL.
 */
public class MadMessageGauge extends AbstractMadMessage {
   protected final String _jmxUrl;
   
   public MadMessageGauge(MetricName name, String jmxUrl) {
      super(name);
      _jmxUrl = jmxUrl;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_GAUGE;
   }

   public String getJmxUrl() {
      return _jmxUrl;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      // A null URL contributes 0, matching the null branch in equals.
      result = prime * result + ((_jmxUrl == null) ? 0 : _jmxUrl.hashCode());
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
      MadMessageGauge other = (MadMessageGauge) obj;
      return (_jmxUrl == null) ? other._jmxUrl == null : _jmxUrl.equals(other._jmxUrl);
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
