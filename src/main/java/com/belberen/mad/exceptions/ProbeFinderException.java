package com.belberen.mad.exceptions;

/**
 * Exception thrown when exceptional circumstances are encountered while scanning for probes.
 */
public class ProbeFinderException extends Exception
{
    /**
     * Default (generated) serial version UID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Failure described by message only.
     */
    public ProbeFinderException(String message)
    {
        super(message);
    }
    
    /**
     * Wraps the underlying cause so its stack trace is kept.
     */
    public ProbeFinderException(Throwable throwable)
    {
        super(throwable);
    }
}
