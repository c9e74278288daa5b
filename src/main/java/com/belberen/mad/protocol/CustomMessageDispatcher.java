package com.belberen.mad.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This is the implementation of {@link CustomHandler}. This is the dispatcher used to handle
 * {@link MadMessageCustom} objects. It maintains a map of {@link CustomHandler} that know how
 * to properly handle the {@link MadMessageCustom} being passed in. It determines those handlers
 * by the custom type of the message. This is a thread safe class.
 *
 */
public class CustomMessageDispatcher implements CustomHandler {

    private static final Logger _logger = Logger.getLogger(CustomMessageDispatcher.class);

    @Override
    public MadMessageCustom construct(int customType, DataInputStream dis) throws IOException {
        final CustomHandler handler = _dispatcher.get(customType);
        if (handler != null) {
            return handler.construct(customType, dis);
        } 
        
        throw new InvalidMessageException();
    }

    
    @Override
    public byte[] assemble(MadMessageCustom msg) throws IOException {
        final CustomHandler handler = _dispatcher.get(msg.getCustomType());
        if (handler != null) {
            return handler.assemble(msg);
        }
        
        _logger.trace("No handler registered for assembling a " +
                      "MadMessageCustom of with custom type of " + msg.getCustomType() + ".");
        
        return null;
    }


    @Override
    public void process(MadMessageCustom msg) {
        final CustomHandler handler = _dispatcher.get(msg.getCustomType());
        if (handler != null) {
            handler.process(msg);
        } else {
            _logger.trace("No handler registered for processing a " +
                          "MadMessageCustom of with custom type of " + msg.getCustomType() + ".");
        }
    }
    
    /**
     * This method registers a {@link CustomHandler} for a specific custom type of
     * {@link MadMessageCustom}, replacing any handler previously registered for it.
     * @param customType the type to register the handler for
     * @param handler the handler to register
     * @return The {@link CustomHandler} that was previously mapped to this custom type of 
     * {@link MadMessageCustom} or null
     */
    public CustomHandler registerCustomHandler(int customType, CustomHandler handler) {
        return _dispatcher.put(customType, handler);
    }
    
    private final Map<Integer, CustomHandler> _dispatcher = 
            new ConcurrentHashMap<Integer, CustomHandler>();
    
}
