package com.belberen.mad.server;

import com.belberen.mad.protocol.InvalidMessageException;
import com.belberen.mad.protocol.MadMessageAssemblerImpl;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Cuts the stream into the frames that MadMessageAssemblerImpl writes: the int prefix, the int
 * message type, the int body length and the body. Each whole frame becomes a MadRawMessage.
 */
public class MadServerDecoder extends FrameDecoder {
    
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel,
            ChannelBuffer buffer) throws Exception {
        // Waits until the header and then the whole body have arrived.
        if (buffer.readableBytes() < HEADER_LENGTH) {
            return null;
        }
        buffer.markReaderIndex();
        if (buffer.readInt() != MadMessageAssemblerImpl.MAD_MESSAGE_PREFIX) {
            // The stream cannot be resynchronised, so what has arrived is dropped.
            buffer.skipBytes(buffer.readableBytes());
            throw new InvalidMessageException();
        }
        int type = buffer.readInt();
        int length = buffer.readInt();
        if (buffer.readableBytes() < length) {
            buffer.resetReaderIndex();
            return null;
        }
        byte[] body = new byte[length];
        buffer.readBytes(body);
        return new MadRawMessage(type, body);
    }
    
    private static final int HEADER_LENGTH = 12;
}
