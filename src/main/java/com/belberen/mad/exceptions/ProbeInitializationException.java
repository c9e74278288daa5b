/*
 * Checked exception for failures while initializing a probe, built from either a message or a
 * wrapped cause.
 */
package com.belberen.mad.exceptions;

public class ProbeInitializationException extends Exception
{
    /**
     * Default (generated) serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    
    public ProbeInitializationException(String message)
    {
        super(message);
    }
    
    public ProbeInitializationException(Throwable throwable)
    {
        super(throwable);
    }
}
