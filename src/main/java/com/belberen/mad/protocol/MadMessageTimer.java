/*
 * Immutable message carrying one timer sample. It holds a metric name (kept by the superclass),
 * integer codes for the rate and duration units that MadTimeUnit turns into TimeUnit values, and a
 * duration split into whole seconds plus extra nanoseconds. The processor joins the two duration
 * parts into one nanosecond count. equals and hashCode extend the superclass versions with all
 * four ints.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageTimer extends AbstractMadMessage {
   /**
    * Unit codes are stored unchecked; any code outside 0–6 is read as seconds when converted.
    */
   protected final int _rateUnit;
   protected final int _durationUnit;
   /**
    * Nothing caps the nanosecond part below one second, so 1 second plus 1500000000 nanoseconds
    * records as 2.5 seconds.
    */
   protected final int _seconds;
   protected final int _nanoseconds;
   
   public MadMessageTimer(MetricName name, int rateUnit, int durationUnit, int seconds, int nanoseconds) {
      super(name);
      _rateUnit = rateUnit;
      _durationUnit = durationUnit;
      _seconds = seconds;
      _nanoseconds = nanoseconds;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_TIMER;
   }

   public int getRateUnit() {
      return _rateUnit;
   }

   public int getDurationUnit() {
      return _durationUnit;
   }

   public int getSeconds() {
      return _seconds;
   }

   public int getNanoseconds() {
      return _nanoseconds;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + _durationUnit;
      result = prime * result + _nanoseconds;
      result = prime * result + _rateUnit;
      result = prime * result + _seconds;
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (!super.equals(obj))
         return false;
      // Exact class comparison, so a subclass carrying the same fields never equals a plain timer
      // message.
      if (getClass() != obj.getClass())
         return false;
      MadMessageTimer other = (MadMessageTimer) obj;
      if (_durationUnit != other._durationUnit)
         return false;
      if (_nanoseconds != other._nanoseconds)
         return false;
      if (_rateUnit != other._rateUnit)
         return false;
      if (_seconds != other._seconds)
         return false;
      return true;
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      // Overload resolution on this static type picks the visitor's timer method.
      return visitor.visit(this);
   }

}
