/*
 * Immutable pair of a type code and body bytes; the array is cloned on the way in and out, so
 * callers cannot alter the stored body.
 */
package com.belberen.mad.server;

public class MadRawMessage {
    public MadRawMessage(int type, byte[] body) {
        _type = type;
        _body = body.clone();
    }
    
    public int getType() {
        return _type;
    }
    
    public byte[] getBody() {
        return _body.clone();
    }
    
    private final int _type;
    private final byte[] _body;
}
