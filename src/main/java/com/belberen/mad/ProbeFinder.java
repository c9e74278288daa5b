/*
 * Scans the configured packages with a Spring classpath scanner and loads each matching class. The
 * constructor checks and copies its inputs, and findProbes merges the results for all packages
 * before loading each class by name.
 */
package com.belberen.mad;

import com.belberen.mad.exceptions.ProbeFinderException;
import com.belberen.mad.probes.Probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;

public class ProbeFinder {
	
	public ProbeFinder(ClassPathScanningCandidateComponentProvider provider,
		String[] basePackages) throws ProbeFinderException {
		if (provider == null)
			throw new ProbeFinderException("Class Path Scanner " +
				"was not provided!");
		_provider = provider;
		if (basePackages == null || basePackages.length == 0)
			throw new ProbeFinderException("Must specify Packages to scan for " +
				"Probes...");
		_logger.debug("Using base packages: " + Arrays.toString(basePackages));		
		// Copying keeps later changes to the caller's array from altering which packages are
		// scanned.
		_basePackages = basePackages.clone();
	}
	
	public List<Class<? extends Probe>> findProbes() throws ProbeFinderException {
		// The set loads definitions that compare equal only once, for instance when packages
		// overlap. Its iteration order, and so the list order, is unspecified.
		Set<BeanDefinition> beans =
			new HashSet<BeanDefinition>();
		for (String pkg : _basePackages) {
			beans.addAll(_provider.findCandidateComponents(pkg));
		}
		List<Class<? extends Probe>> probes =
			new ArrayList<Class<? extends Probe>>();
		for (BeanDefinition bean : beans) {
			_logger.debug("Found Probe: " + bean.getBeanClassName());
			try {
				// The cast is unchecked, so the list holds whatever classes the scanner's filters
				// matched. One class that cannot be loaded aborts the whole search.
				probes.add((Class<? extends Probe>)
					Class.forName(bean.getBeanClassName()));
			} catch (ClassNotFoundException e) {
				throw new ProbeFinderException(e);
			}
		}
		return probes;
	}
	
	private final String[] _basePackages;
	
	private final 
	ClassPathScanningCandidateComponentProvider _provider;

	private static final Logger _logger =
			Logger.getLogger(ProbeFinder.class);
}
