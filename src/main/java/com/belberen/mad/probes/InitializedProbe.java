package com.belberen.mad.probes;

/**
 * Abstract utility class to handle a InitializedProbe.
 * 
 * Your class needs to extend this class and implement the
 * {@link #initialize()} method.
 */
public abstract class InitializedProbe extends Probe
{
    /**
     * Subclasses put their setup here. The scanner's include filter picks up concrete subclasses.
     */
    public abstract void initialize();
    
}
