/*
 * Disconnect message with no metric name; the assembler sends it with an empty body, header only.
 */
package com.belberen.mad.protocol;

/**
 * A disconnect message.
 */
public class MadMessageDisconnect extends AbstractMadMessage {
    
    @Override
    public MadMessageType getType() {
        return MadMessageType.MAD_MSG_DISCONNECT;
    }

    @Override
    public <T> T accept(MadMessageVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
