/*
 * Wires the M&D server into Spring: the parser and the message processor share one
 * CustomMessageDispatcher, the pipeline factory hands both to every connection, and the bootstrap
 * combines that factory with an NIO channel factory and the address from serverPort(). Because the
 * class is a @Configuration, calls between @Bean methods return the container's single instance,
 * so customMessageDispatcher() yields the same object for the parser and the processor. Subclasses
 * choose the port by overriding serverPort().
 */
package com.belberen.mad.server;

import com.belberen.mad.configuration.AbstractMadConfiguration;
import com.belberen.mad.protocol.CustomMessageDispatcher;
import com.belberen.mad.protocol.MadMessageProcessor;
import com.belberen.mad.protocol.MadMessageProcessorFactoryImpl;
import com.belberen.mad.protocol.MadParser;
import com.belberen.mad.protocol.MadParserImpl;
import com.belberen.mad.protocol.RemoteJMXManager;
import com.belberen.mad.protocol.RemoteJMXManagerImpl;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.jboss.netty.util.ThreadRenamingRunnable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This abstract base class is used to create the spring beans necessary for the
 * server that processes M&D messages.
 * 
 */
@Configuration
public abstract class AbstractMadServerConfiguration extends
        AbstractMadConfiguration {
    
    // Server Configuration
    // ===========================================================
    
    @Bean
    public MadParser madParser() {
        return new MadParserImpl(customMessageDispatcher());
    }
    
    @Bean
    public MadMessageProcessor madMessageProcessor() {
        return new MadMessageProcessorFactoryImpl(madFactory(),
                remoteJMXManager(), customMessageDispatcher());
    }
    
    @Bean
    public RemoteJMXManager remoteJMXManager() {
        return new RemoteJMXManagerImpl();
    }
    
    @Bean
    public ChannelFactory channelFactory() {
        // Static, JVM-wide Netty setting: threads keep the names set by the thread factories
        // instead of being renamed by Netty.
        ThreadRenamingRunnable.setThreadNameDeterminer(ThreadNameDeterminer.CURRENT);
        
        // The first pool accepts incoming connections and the second does socket reads and writes
        // for accepted channels; cached pools grow as threads are needed.
        return new NioServerSocketChannelFactory(Executors.newCachedThreadPool(
                new DaemonThreadFactory("MAD-server-boss")),
                Executors.newCachedThreadPool(
                new DaemonThreadFactory("MAD-server-worker"))
                );
    }
    
    @Bean
    public ChannelPipelineFactory madServerPipelineFactory() {
        return new MadServerPipelineFactory(madParser(), madMessageProcessor());
    }
    
    /**
     * Override this method to set the server port; 0 lets the system pick a
     * free port.
     */
    @Bean
    public Integer serverPort() {
        return 0;
    }
    
    @Bean
    public ServerBootstrap serverBootstrap() {
        ServerBootstrap bootstrap = new ServerBootstrap(channelFactory());
        
        bootstrap.setPipelineFactory(madServerPipelineFactory());
        
        // Allows binding the port again while sockets from an earlier run still linger.
        bootstrap.setOption("reuseAddress", true);
        // bind() without arguments uses this address on all interfaces; with port 0 the system
        // picks a free port, which MadServerStart.getPort() reads back from the bound channel.
        bootstrap.setOption("localAddress", new InetSocketAddress(serverPort()));
        
        return bootstrap;
    }
    
    @Bean
    public CustomMessageDispatcher customMessageDispatcher() {
        return new CustomMessageDispatcher();
    }; 

}
