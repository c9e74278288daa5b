package com.belberen.mad.protocol;

/**
 * This is a message implementation that can be used to add custom message
 * types to the Metrics Agent.  This allows the user to implement a 
 * {@link CustomHandler} that can handle messages of the custom type that is 
 * specified.  This gives the user the ability to define new custom messages
 * for the metrics agent. 
 *
 */
public class MadMessageCustom extends AbstractMadMessage {
    
    public MadMessageCustom(int customType) {
        this._customType = customType;
    }
    
    /**
     * @return the custom type of the message, this is used by the processor to 
     * determine the type of message to construct on the server side.
     */
    public int getCustomType() {
        return this._customType;
    }
    
    @Override
    public MadMessageType getType() {
        return MadMessageType.MAD_MSG_CUSTOM;
    }
    
    @Override
    public <T> T accept(MadMessageVisitor<T> visitor) {
        return visitor.visit(this);
    }
    
    
    
    private final int _customType;
}
