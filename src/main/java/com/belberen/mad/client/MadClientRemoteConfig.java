/*
 * Spring configuration for the remote setup: a factory sending through a client on local port
 * 5980, backed by an unbounded queue and an assembler that uses a custom message dispatcher. Calls
 * between the @Bean methods go through Spring's proxy of the configuration class, so the client
 * and the other beans are each created once and shared.
 */
package com.belberen.mad.client;

import com.belberen.mad.protocol.CustomMessageDispatcher;
import com.belberen.mad.protocol.MadMessage;
import com.belberen.mad.protocol.MadMessageAssembler;
import com.belberen.mad.protocol.MadMessageAssemblerImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MadClientRemoteConfig {
    @Bean
    public MadFactory madFactory() {
        return new MadFactoryRemote(madClient(),
                                    jmxUrl());
    }
    
    @Bean
    public MadClient madClient() {
        return new MadClient(port(),
                             blockingQueue(),
                             messageAssembler());
    }
    
    @Bean
    public Integer port() {
        return 5980;
    }

    @Bean
    public String jmxUrl() {
        // Handed to MadFactoryRemote, which passes it only to gauge registration.
        return null;
    }
    
    @Bean
    public BlockingQueue<MadMessage> blockingQueue() {
        // Unbounded, so add in sendMessage never fails for lack of room.
        return new LinkedBlockingQueue<MadMessage>();
    }
    
    @Bean
    public MadMessageAssembler messageAssembler() {
        return new MadMessageAssemblerImpl(customMessageDispatcher());
    }
    
    @Bean
    public CustomMessageDispatcher customMessageDispatcher() {
        return new CustomMessageDispatcher();
    }
}
