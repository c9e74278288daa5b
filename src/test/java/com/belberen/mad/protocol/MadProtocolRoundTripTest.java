/*
 * Sends every message through MadMessageAssemblerImpl, the server's MadServerDecoder and
 * MadParserImpl, and checks that each comes back equal. The other test checks input refused by the
 * decoder and by the parser. TextMessage and TextHandler supply a custom message type, and
 * MadMessageProcessorImplTest uses them together with CUSTOM_TYPE. The assembler and the parser
 * each get a dispatcher with TextHandler registered, built by dispatcher.
 */
package com.belberen.mad.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belberen.mad.server.MadRawMessage;
import com.belberen.mad.server.MadServerDecoder;
import com.yammer.metrics.core.MetricName;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.CodecEmbedderException;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;

/**
 * Every message goes through the assembler, the server's frame decoder and the parser.
 */
public class MadProtocolRoundTripTest {
   
   public static final int CUSTOM_TYPE = 7;

   /**
    * A custom message carrying one string, and the handler that writes and reads it.
    */
   public static class TextMessage extends MadMessageCustom {
      public TextMessage(String text) {
         super(CUSTOM_TYPE);
         _text = text;
      }

      @Override
      public boolean equals(Object obj) {
         // Adds the text to whatever MadMessageCustom.equals compares, so the round trip checks
         // the payload too.
         return super.equals(obj) && _text.equals(((TextMessage) obj)._text);
      }

      @Override
      public int hashCode() {
         // Hashes the text alone, which stays consistent with equals because equal messages have
         // equal text.
         return _text.hashCode();
      }

      final String _text;
   }

   public static class TextHandler implements CustomHandler {
      @Override
      public MadMessageCustom construct(int customType, DataInputStream dis) throws IOException {
         // Reads only the text. The custom type comes in as a parameter, so the int that assemble
         // writes ahead of the text is consumed before construct sees the stream, as the passing
         // round trip relies on.
         return new TextMessage(dis.readUTF());
      }

      @Override
      public byte[] assemble(MadMessageCustom msg) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The layout is the custom type as a four-byte int, then the text as
         // DataOutputStream.writeUTF writes it, with a two-byte length first.
         out.writeInt(msg.getCustomType());
         out.writeUTF(((TextMessage) msg)._text);
         return bytes.toByteArray();
      }

      @Override
      public void process(MadMessageCustom msg) {
         _processed = ((TextMessage) msg)._text;
      }

      /**
       * Volatile so that a value stored by process on one thread is visible to a reader on
       * another.
       */
      public volatile String _processed;
   }

   private static CustomMessageDispatcher dispatcher() {
      CustomMessageDispatcher dispatcher = new CustomMessageDispatcher();
      dispatcher.registerCustomHandler(CUSTOM_TYPE, new TextHandler());
      return dispatcher;
   }

   @Test
   public void everyMessageTypeComesBackEqual() throws IOException {
      MetricName name = new MetricName("g", "t", "n");
      MetricName scoped = new MetricName("g", "t", "n", "s");
      List<MadMessage> messages = Arrays.<MadMessage>asList(
         new MadMessageBooleanGauge(name, true),
         new MadMessageIntegerGauge(scoped, -3),
         new MadMessageFloatGauge(name, 2.5f),
         new MadMessageStringGauge(name, "text"),
         new MadMessageCounterInc(name, 4),
         new MadMessageCounterDec(scoped, 2),
         new MadMessageHistogram(name, true, 11),
         new MadMessageHistogramContext(name, false, 12, "ctx"),
         new MadMessageMeter(name, 2, 5),
         new MadMessageTimer(name, 3, 4, 1, 500),
         new MadMessageTimerContext(scoped, 3, 4, 2, 600, "ctx"),
         new MadMessageNotify("key", "value"),
         new MadMessageDelete(name),
         new MadMessageDeleteTree(new MetricName("g", "", "", "")),
         new MadMessageGauge(name, "service:jmx:rmi:///jndi/rmi://localhost:1/jmxrmi"),
         new MadMessageDisconnect(),
         new TextMessage("custom"),
         new MadMessageHistogramClear(name),
         new MadMessageHistogramContextClear(name),
         new MadMessageTimerClear(name),
         new MadMessageTimerContextClear(scoped));
      // Guards completeness: the list holds one message for every MadMessageType but one. Adding a
      // type without adding a message for it here makes this assertion fail.
      assertEquals(MadMessageType.values().length - 1, messages.size());

      CustomMessageDispatcher dispatcher = dispatcher();
      MadMessageAssembler assembler = new MadMessageAssemblerImpl(dispatcher);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      for (MadMessage message : messages) {
         stream.write(assembler.assembleRawMessage(message));
      }
      // Fed in uneven pieces, so frames arrive split across reads.
      byte[] bytes = stream.toByteArray();
      DecoderEmbedder<MadRawMessage> decoder =
         new DecoderEmbedder<MadRawMessage>(new MadServerDecoder());
      // For 30 bytes, the pieces start at 0, 7, 14, 21 and 28, and the last piece is only 2 bytes
      // long. The decoder must therefore hold partial frames until the rest arrives.
      for (int i = 0; i < bytes.length; i += 7) {
         decoder.offer(ChannelBuffers.wrappedBuffer(bytes, i, Math.min(7, bytes.length - i)));
      }

      MadParser parser = new MadParserImpl(dispatcher);
      for (MadMessage message : messages) {
         // Raw messages come out in send order and each parses back equal to its original; the
         // size check then shows that no extra frame remains.
         assertEquals(message, parser.parseMessage(decoder.poll()));
      }
      assertEquals(0, decoder.size());
   }

   @Test
   public void badFramesAreRefused() throws IOException {
      DecoderEmbedder<MadRawMessage> decoder =
         new DecoderEmbedder<MadRawMessage>(new MadServerDecoder());
      try {
         // The first four bytes are not the prefix the decoder expects. The embedder wraps the
         // decoder's InvalidMessageException in a CodecEmbedderException.
         decoder.offer(ChannelBuffers.wrappedBuffer(new byte[] {1, 2, 3, 4, 0, 0, 0, 5, 0, 0, 0, 0}));
         fail("a wrong prefix was taken");
      } catch (CodecEmbedderException expected) {
         assertTrue(expected.getCause() instanceof InvalidMessageException);
      }

      MadParser parser = new MadParserImpl(dispatcher());
      try {
         // values().length is one past the highest ordinal, so no message type has that number.
         parser.parseMessage(new MadRawMessage(MadMessageType.values().length, new byte[0]));
         fail("an unknown type was taken");
      } catch (InvalidMessageException expected) {
      }

      MadMessageAssembler assembler = new MadMessageAssemblerImpl(dispatcher());
      // A metric name with an empty type is assembled and framed without complaint. Only the
      // parser refuses it, and the exception reports the empty type.
      byte[] raw = assembler.assembleRawMessage(
         new MadMessageCounterInc(new MetricName("g", "", "n"), 1));
      decoder = new DecoderEmbedder<MadRawMessage>(new MadServerDecoder());
      decoder.offer(ChannelBuffers.wrappedBuffer(raw));
      try {
         parser.parseMessage(decoder.poll());
         fail("an empty type was taken");
      } catch (InvalidMetricNameException expected) {
         assertEquals("", expected.getType());
      }
   }
}
