/*
 * One visit overload per concrete message class, with a result type chosen by the implementer.
 * Each message's accept calls the overload for its own class, so dispatch needs no casts or type
 * switches. Every new message class needs an overload here and in each implementation, such as
 * MadMessageProcessorImpl, which uses Void.
 */
package com.belberen.mad.protocol;

public interface MadMessageVisitor<T> {
   T visit(MadMessageBooleanGauge msg);
   T visit(MadMessageCounterDec msg);
   T visit(MadMessageCounterInc msg);
   T visit(MadMessageDelete msg);
   T visit(MadMessageDeleteTree msg);
   T visit(MadMessageDisconnect msg);
   T visit(MadMessageFloatGauge msg);
   T visit(MadMessageGauge msg);
   T visit(MadMessageHistogram msg);
   T visit(MadMessageHistogramContext msg);
   T visit(MadMessageIntegerGauge msg);
   T visit(MadMessageMeter msg);
   T visit(MadMessageNotify msg);
   T visit(MadMessageStringGauge msg);
   T visit(MadMessageTimer msg);
   T visit(MadMessageTimerContext msg);
   T visit(MadMessageUndefined msg);
   T visit(MadMessageHistogramClear msg);
   T visit(MadMessageHistogramContextClear msg);
   T visit(MadMessageTimerClear msg);
   T visit(MadMessageTimerContextClear msg);
   T visit(MadMessageCustom msg);
}
