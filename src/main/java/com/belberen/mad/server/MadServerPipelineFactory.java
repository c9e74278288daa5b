/*
 * Builds a new two-stage pipeline for each accepted connection. Each one gets fresh decoder and
 * handler instances, while every handler shares the one parser and processor passed in, so those
 * two are used from all worker threads.
 */
package com.belberen.mad.server;

import com.belberen.mad.protocol.MadMessageProcessor;
import com.belberen.mad.protocol.MadParser;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class MadServerPipelineFactory implements ChannelPipelineFactory{
    public MadServerPipelineFactory(final MadParser parser,
            final MadMessageProcessor processor) {
        this._parser = parser;
        this._processor = processor;
    }
    
    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        
        // The decoder comes first because the handler ignores anything that is not a
        // MadRawMessage.
        pipeline.addLast("decoder", new MadServerDecoder());
        pipeline.addLast("handler", new MadServerHandler(_parser, _processor));
        
        return pipeline;
    }
    
    private final MadParser _parser;
    private final MadMessageProcessor _processor;
}
