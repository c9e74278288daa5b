package com.belberen.mad.protocol;

/**
 * Raised for a message that cannot be read or written: a wrong prefix, an unknown type or a
 * stream failure.
 */
public class InvalidMessageException extends RuntimeException {
   
   public InvalidMessageException() {
   }
   
   public InvalidMessageException(Throwable cause) {
      super(cause);
   }

   private static final long serialVersionUID = -3371226356385458542L;
}
