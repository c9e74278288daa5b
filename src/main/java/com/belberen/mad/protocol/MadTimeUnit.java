/*
 * Maps between the integer unit codes used on the wire and TimeUnit, from 0 for days up to 6 for
 * nanoseconds. Both directions fall back to seconds (code 3) outside that range, so
 * convertToInt(convertTimeUnit(n)) returns n for 0 to 6 and 3 for any other n.
 */
package com.belberen.mad.protocol;

import java.util.concurrent.TimeUnit;

public class MadTimeUnit {

   public static TimeUnit convertTimeUnit(int timeUnit) {
      switch (timeUnit) {
      case 0:
         return TimeUnit.DAYS;
      case 1:
         return TimeUnit.HOURS;
      case 2:
         return TimeUnit.MINUTES;
      case 3:
         return TimeUnit.SECONDS;
      case 4:
         return TimeUnit.MILLISECONDS;
      case 5:
         return TimeUnit.MICROSECONDS;
      case 6:
         return TimeUnit.NANOSECONDS;
      default:
         // Unknown codes such as 7 or -1 become seconds instead of failing, so a bad unit code
         // never rejects a message.
         return TimeUnit.SECONDS;
      }
   }

   public static int convertToInt(TimeUnit unit) {
      switch (unit) {
      case DAYS:
         return 0;
      case HOURS:
         return 1;
      case MINUTES:
         return 2;
      case SECONDS:
         return 3;
      case MILLISECONDS:
         return 4;
      case MICROSECONDS:
         return 5;
      case NANOSECONDS:
         return 6;
      default:
         return 3;
      }
   }
}
