/*
 * Message kinds on the wire, where each constant's ordinal is its code. get maps the integer from
 * a raw message straight to a constant, so reordering or inserting constants changes the protocol.
 */
package com.belberen.mad.protocol;

public enum MadMessageType {
   MAD_MSG_UNDEFINED,
   MAD_MSG_BOOLEAN_GAUGE,
   MAD_MSG_INTEGER_GAUGE,
   MAD_MSG_FLOAT_GAUGE,
   MAD_MSG_STRING_GAUGE,
   MAD_MSG_COUNTER_INC,
   MAD_MSG_COUNTER_DEC,
   MAD_MSG_HISTOGRAM,
   MAD_MSG_METER,
   MAD_MSG_TIMER,
   MAD_MSG_HISTOGRAM_CONTEXT,
   MAD_MSG_TIMER_CONTEXT,
   MAD_MSG_NOTIFY,
   MAD_MSG_DELETE,
   MAD_MSG_DELETE_TREE,
   MAD_MSG_GAUGE,
   MAD_MSG_DISCONNECT,
   MAD_MSG_CUSTOM,
   MAD_MSG_HISTOGRAM_CLEAR,
   MAD_MSG_HISTOGRAM_CONTEXT_CLEAR,
   MAD_MSG_TIMER_CLEAR,
   MAD_MSG_TIMER_CONTEXT_CLEAR;

   /**
    * Codes outside 0–21, for example 22 or -1, throw from the array index and fall back to
    * MAD_MSG_UNDEFINED, which the parser rejects.
    */
   public static MadMessageType get(int type) {
      try {
         return values()[type];
      } catch (ArrayIndexOutOfBoundsException e) {
         return MAD_MSG_UNDEFINED;
      }
   }
}
