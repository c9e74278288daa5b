/*
 * Message for an unknown type. The no-argument constructor leaves the name to the superclass, and
 * the processor's visit for this class throws InvalidMessageException.
 */
package com.belberen.mad.protocol;

import com.yammer.metrics.core.MetricName;

public class MadMessageUndefined extends AbstractMadMessage {
   public MadMessageUndefined() {}
   public MadMessageUndefined(MetricName name) {
      super(name);
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_UNDEFINED;
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
