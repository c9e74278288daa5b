/*
 * Wraps a Quartz Scheduler so probe classes run as repeating jobs. The constructor starts the
 * scheduler. scheduleJob reads a job name and interval from the probe class and registers a job
 * and an endlessly repeating trigger under that name. removeJob and clearScheduler take jobs away
 * again, and every SchedulerException is rethrown as ProbeSchedulerException.
 */
package com.belberen.mad;

import com.belberen.mad.exceptions.ProbeSchedulerException;
import com.belberen.mad.probes.PollingProbe;
import com.belberen.mad.probes.Probe;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class PollingProbeScheduler {

	/**
	 * This controller requires that a Scheduler
	 * instance be specified - otherwise an
	 * Exception is thrown. The Scheduler is then
	 * started if it is not already.
	 * 
	 * @param scheduler
	 * @throws ProbeSchedulerException
	 */
	public PollingProbeScheduler(Scheduler scheduler)
		throws ProbeSchedulerException {
		if (scheduler == null)
			throw new ProbeSchedulerException("Scheduler not specified!");
		_scheduler = scheduler;
		try {			
			// A scheduler that is already running is used as it is, so several instances can share
			// one scheduler without it being started twice.
			if (!_scheduler.isStarted())
				_scheduler.start();
		} catch (SchedulerException e) {
			throw new ProbeSchedulerException(e);
		}
	}

	public void scheduleJob(Class<? extends PollingProbe> clazz)
			throws ProbeSchedulerException {
		String jobName = PollingProbe.getPollingJobName(clazz);
		int interval = PollingProbe.getPollingInterval(clazz);
		scheduleJob(jobName, clazz, interval);
	}

	private void scheduleJob(String name,
			Class<? extends PollingProbe> jobType,
			int interval) throws ProbeSchedulerException {

		_logger.debug("Scheduling Polling Job: " + name + " to execute " +
			"every: " + interval + " seconds...");
		// Job and trigger share one name. Quartz keeps job keys and trigger keys apart, so this
		// does not clash, and both go in the default group.
		JobKey jobKey = new JobKey(name);
		TriggerKey triggerKey = new TriggerKey(name);
		JobDetail job = JobBuilder.newJob(jobType)
			.withIdentity(jobKey)
			.build();
		// The trigger has no start or end time, so it fires when scheduled and then every interval
		// seconds until the job is removed; an interval of 2 fires every 2 seconds.
		Trigger trigger = TriggerBuilder.newTrigger()
			.withIdentity(triggerKey)
			.withSchedule(SimpleScheduleBuilder.simpleSchedule()
				.withIntervalInSeconds(interval)
				.repeatForever())
			.build();
        try {
			_scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			throw new ProbeSchedulerException(e);
		}
        _logger.debug("Successfully scheduled Polling Job: " + name);
	}	

	public Scheduler getScheduler() {
		return _scheduler;		
	}
	
	public void clearScheduler() throws ProbeSchedulerException {
		try {
			// Quartz clear removes every job, trigger and calendar from the scheduler, not only
			// those scheduled here.
			_scheduler.clear();
		} catch (SchedulerException e) {
			throw new ProbeSchedulerException(e);
		}
	}
	
	public void removeJob(Class<? extends PollingProbe> clazz) 
		throws ProbeSchedulerException {
		try {
			// The key is the string form of the probe's mad name, so deleteJob finds the job only
			// when that string equals the polling job name it was scheduled under. Otherwise
			// Quartz returns false, which is ignored here.
			_scheduler.deleteJob(new JobKey(Probe.getMadName(clazz).toString()));
		} catch (SchedulerException e) {
			throw new ProbeSchedulerException(e);
		}
	}
	
	public static final int defaultInterval = 2;
	
    private final Scheduler _scheduler;
    
    private static final Logger _logger =
		Logger.getLogger(PollingProbeScheduler.class);
}
