/*
 * Last stage of each connection's pipeline: it takes MadRawMessage objects, parses them into
 * MadMessage with the shared parser and passes the result to the shared processor. Parse failures
 * are logged and skipped, and the connection stays open. Processing failures other than
 * ClassCastException disconnect the channel. Other message types are ignored, and caught
 * exceptions are only logged.
 */
package com.belberen.mad.server;

import com.belberen.mad.protocol.InvalidMessageException;
import com.belberen.mad.protocol.InvalidMetricNameException;
import com.belberen.mad.protocol.MadMessage;
import com.belberen.mad.protocol.MadMessageProcessor;
import com.belberen.mad.protocol.MadParser;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class MadServerHandler extends SimpleChannelHandler {
    /**
     * Leaves both collaborators null; MadServerPipelineFactory uses only the two-argument form.
     */
    public MadServerHandler() {
        _parser = null;
        _processor = null;
    }
    
    public MadServerHandler(final MadParser parser,
            final MadMessageProcessor processor) {
        this._parser = parser;
        this._processor = processor;
    }
    
    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e)
            throws Exception {
        super.handleUpstream(ctx, e);
    }
    
    @Override
    public void messageReceived(final ChannelHandlerContext ctx,
            final MessageEvent e) throws IOException {
        // Any other message object is dropped without a log entry.
        if (e.getMessage() instanceof MadRawMessage) {
            MadRawMessage rawMsg = (MadRawMessage) e.getMessage();
            MadMessage msg = null;

            // Each parse exception is logged at trace and leaves msg null, so the message is
            // skipped and the connection stays open.
            try {
                msg = _parser.parseMessage(rawMsg);
            } catch (InvalidMessageException ime) {
                _logger.trace("Received invalid M&D message.");
            } catch (InvalidMetricNameException imne) {
                _logger.trace("Receive message with invalid name + " +
                        imne.toString() + ".");
            } catch (IOException ioe) {
                _logger.trace("Unable to read M&D message: " + ioe.toString());
            }

            if (msg != null) {
                try {
                    _processor.process(msg);
                } catch (ClassCastException cce) {
                    _logger.trace("Attempted to set a probe which a name "
                            + "which was already used with a different type.");
                } catch (Exception ex) {
                    // Any other failure, checked or unchecked, ends the connection; it is logged
                    // only at trace level.
                    _logger.trace("Closing connection.");
                    ctx.getChannel().disconnect();
                }
            }
        }
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
            throws Exception {
        // Only logs the cause; the channel is not closed here.
        _logger.debug(e.getCause());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
        _logger.trace("M&D connection closed.");
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
        _logger.trace("M&D connection opened.");
    }
    
    private final MadParser _parser;
    private final MadMessageProcessor _processor;

    private final static Logger _logger =
                Logger.getLogger(MadServerHandler.class);
}
