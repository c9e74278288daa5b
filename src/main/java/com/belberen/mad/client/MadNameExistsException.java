package com.belberen.mad.client;

/**
 * Exception thrown when a name exists as another type
 */
public class MadNameExistsException extends RuntimeException {

    /**
     * Creates a new MadNameExistsException with the appropriate
     * message.
     */
    public MadNameExistsException(MadName name) {
        // The message uses the name's toString, so its wording depends on the MadName
        // implementation.
        super("MadName " + name + " exists as different type.");
    }

    private static final long serialVersionUID = -7072599263299096642L;
}
