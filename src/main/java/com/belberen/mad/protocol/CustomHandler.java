package com.belberen.mad.protocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Handler used to handle custom {@link MadMessage} objects. This handler is meant to be a 
 * plug in type class that will know how to construct, assemble and process 
 * a specific type of {@link MadMessageCustom}.  The customType value in the message
 * will allow the library user to transport different types of messages if they implement
 * different types of {@link CustomHandler}s.
 *
 */
public interface CustomHandler {
    /**
     * Construct a {@link MadMessageCustom} on the server side using the registered 
     * {@link CustomHandler}s.
     * @param customType The type of the custom message
     * @param dis The DataInputStream to read input from
     * @return A {@link MadMessageCustom} that was constructed by a registered {@link CustomHandler}
     * @throws IOException if an error occurs reading the DataInputStream
     */
    public MadMessageCustom construct(int customType, DataInputStream dis) throws IOException;
    
    /**
     * Serialize a {@link MadMessageCustom} by using a registered {@link CustomHandler}s.
     * @param msg the message to serialize
     * @exception IOException in case of exceptions writing to the message output stream
     */
    public byte[] assemble(MadMessageCustom msg) throws IOException;
    
    /**
     * Make the server process the {@link MadMessageCustom}. Actual processing will be
     * dependent on the {@link CustomHandler} that is registered to process this type 
     * of message, not this interface.
     * @param msg the message to process
     */
    public void process(MadMessageCustom msg);
}
