/*
 * Base type for probes that Quartz runs as jobs. The static helpers read scheduling metadata from
 * a probe class's annotations without creating an instance of it.
 */
package com.belberen.mad.probes;

import com.belberen.mad.annotations.PollingInterval;
import com.belberen.mad.annotations.PollingJobName;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Utility class for all probes. PollingProbes will be scheduled by an instance
 * of {@link com.belberen.mad.PollingProbeScheduler PollingProbeScheduler} to be
 * polled at fixed delays.
 */
public abstract class PollingProbe extends Probe implements Job
{
    /**
     * Quartz calls this once per poll, and any JobExecutionException thrown here goes back to the
     * scheduler.
     */
    public abstract void execute(JobExecutionContext context) throws JobExecutionException;
    
    public static final int defaultInterval = 2;
    
    public static int getPollingInterval(Class<? extends PollingProbe> pollingProbeKlazz)
    {
        
        // For example, @PollingInterval(4) yields 4, and a class without the annotation yields 2.
        int pollInterval = defaultInterval;
        
        if (pollingProbeKlazz.isAnnotationPresent(PollingInterval.class))
        {
            final PollingInterval pollInt = pollingProbeKlazz.getAnnotation(PollingInterval.class);
            pollInterval = pollInt.value();
        }
        
        return pollInterval;
    }
    
    public static String getPollingJobName(Class<? extends PollingProbe> pollingProbeKlazz)
    {
        
        if (pollingProbeKlazz.isAnnotationPresent(PollingJobName.class))
        {
            final PollingJobName jobName = pollingProbeKlazz.getAnnotation(PollingJobName.class);
            // The annotation value takes the name slot of the MadName, so @ProbeName is not needed
            // on this path.
            return getMadName(pollingProbeKlazz, jobName.value()).toString();
        }
        
        // Without @PollingJobName the name comes from @ProbeName, and getMadName throws
        // IllegalArgumentException if that annotation is also missing.
        return getMadName(pollingProbeKlazz).toString();
    }
}
