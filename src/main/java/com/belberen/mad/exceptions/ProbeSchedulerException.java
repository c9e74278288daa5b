package com.belberen.mad.exceptions;

/**
 * Thrown upon exceptional circumstances observed when attempting to schedule a
 * probe for polling.
 */
public class ProbeSchedulerException extends Exception
{
    /**
     * Default (generated) serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Failure described by message only, with no underlying cause.
     */
    public ProbeSchedulerException(String message)
    {
        super(message);
    }

    /**
     * Wraps the underlying cause so its stack trace is kept.
     */
    public ProbeSchedulerException(Throwable throwable)
    {
        super(throwable);
    }
}
