/*
 * Sets up probes and removes metrics from the shared Yammer registry. findAndInitializeProbes
 * takes each class the finder returns and sends it to the scheduler if it is a PollingProbe, or to
 * the initializer if it is an InitializedProbe. The static remove methods act on the default
 * metrics registry and use no instance state.
 */
package com.belberen.mad;

import com.belberen.mad.exceptions.ProbeFinderException;
import com.belberen.mad.exceptions.ProbeInitializationException;
import com.belberen.mad.exceptions.ProbeSchedulerException;
import com.belberen.mad.probes.InitializedProbe;
import com.belberen.mad.probes.PollingProbe;
import com.belberen.mad.probes.Probe;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

import java.util.List;

import org.apache.log4j.Logger;

public class ProbeManager {
	
	public ProbeManager(
		ProbeFinder probeFinder, PollingProbeScheduler probeScheduler,
		ProbeInitializer probeInitializer) {
		
		// The checks run scheduler first, then finder, then initializer, so with several nulls the
		// message names the first of these.
		if (probeScheduler == null)
			throw new IllegalArgumentException("The Polling Probe Scheduler " +
				"cannot be null");
		_probeScheduler = probeScheduler;
		
		if (probeFinder == null)
			throw new IllegalArgumentException("The Probe Finder cannot be null");
		_probeFinder = probeFinder;
		
		if (probeInitializer == null)
			throw new IllegalArgumentException("The Probe Initializer cannot " +
				"be null");
		_probeInitializer = probeInitializer;
	}
	
	public void findAndInitializeProbes() throws ProbeFinderException, 
		ProbeSchedulerException, ProbeInitializationException {
		// Find Probes
		List<Class<? extends Probe>> probes = _probeFinder.findProbes();
		for (Class<? extends Probe> probe : probes) {
			// Polling is tested first, so a class that is both kinds is only scheduled, and a
			// class of neither kind is skipped silently. Any exception stops the loop, and probes
			// already handled stay scheduled or initialized.
			if (PollingProbe.class.isAssignableFrom(probe)) {
				_logger.debug("Scheduling Probe: " + probe);
				_probeScheduler.scheduleJob((Class<? extends PollingProbe>)
					probe);
			} else if (InitializedProbe.class.isAssignableFrom(probe)) {
				_logger.debug("Initializing Probe: " + probe);
				_probeInitializer.initializeProbe((Class<? extends InitializedProbe>)
					probe);
			}
		}
	}
	
	/**
	 * All three parts must match exactly, and equals is called on the arguments, so none of them
	 * may be null.
	 */
	public static void removeProbesByScope(String group, String type, String scope) {
		for (MetricName metricName : Metrics.defaultRegistry().allMetrics().keySet()) {
			if (group.equals(metricName.getGroup()) &&
				type.equals(metricName.getType()) &&
				scope.equals(metricName.getScope())) {
				Metrics.defaultRegistry().removeMetric(metricName);
			}
		}
	}
	
	public static void removeProbesByType(String group, String type) {
		// Scope is not compared, so every metric with this group and type goes, whatever its
		// scope.
		for (MetricName metricName : Metrics.defaultRegistry().allMetrics().keySet()) {
			if (group.equals(metricName.getGroup()) &&
				type.equals(metricName.getType())) {
				Metrics.defaultRegistry().removeMetric(metricName);
			}
		}
	}
	
	public static void removeProbesByGroup(String group) {
		for (MetricName metricName : Metrics.defaultRegistry().allMetrics().keySet()) {
			if (group.equals(metricName.getGroup())) {
				Metrics.defaultRegistry().removeMetric(metricName);
			}
		}
	}
	
	private final PollingProbeScheduler _probeScheduler;
	private final ProbeFinder _probeFinder;
	private final ProbeInitializer _probeInitializer;
	
	private static final Logger _logger =
		Logger.getLogger(ProbeManager.class);

}
