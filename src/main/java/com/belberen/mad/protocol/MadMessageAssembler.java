package com.belberen.mad.protocol;

import java.io.IOException;

/**
 * Assembles a raw message.
 */
public interface MadMessageAssembler {
    
    /**
     * Assemble a {@link MadMessage} to raw bytes.
     * @param msg
     * @return raw bytes of the message prefixed with message type and size.
     * @exception IOException
     */
    public byte[] assembleRawMessage(MadMessage msg) throws IOException;
}
