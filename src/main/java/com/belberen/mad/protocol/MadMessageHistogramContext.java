/*
 * Histogram sample that adds a context string. It keeps the parent's name, biased flag and value
 * and reports its own message type, so the parent's class check keeps it apart from plain
 * histogram messages.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

/**
 * A histogram message that also carries the context of the value.
 */
public class MadMessageHistogramContext extends MadMessageHistogram {
   protected final String _context;
   
   public MadMessageHistogramContext(MetricName name, boolean biased, int value, String context) {
      super(name, biased, value);
      _context = context;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_HISTOGRAM_CONTEXT;
   }

   public String getContext() {
      return _context;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((_context == null) ? 0 : _context.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      // No own identity or class check is needed: the parent's equals already returns false for
      // null, for other classes and for a differing name, flag or value, so the cast below only
      // sees this class.
      if (!super.equals(obj))
         return false;
      MadMessageHistogramContext other = (MadMessageHistogramContext) obj;
      return (_context == null) ? other._context == null : _context.equals(other._context);
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
