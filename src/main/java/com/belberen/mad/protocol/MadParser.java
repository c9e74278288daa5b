/*
 * Turns one raw framed message into a typed message, or fails with IOException.
 */
package com.belberen.mad.protocol;

import com.belberen.mad.server.MadRawMessage;

import java.io.IOException;

public interface MadParser {

   public MadMessage parseMessage(MadRawMessage msg) throws IOException;
}
