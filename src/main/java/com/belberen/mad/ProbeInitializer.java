/*
 * Builds a throwaway instance through the class's no-argument constructor and calls initialize on
 * it, wrapping reflection failures in ProbeInitializationException.
 */
package com.belberen.mad;

import com.belberen.mad.exceptions.ProbeInitializationException;
import com.belberen.mad.probes.InitializedProbe;

public class ProbeInitializer {
	
	public void initializeProbe(Class<? extends InitializedProbe> clazz) 
		throws ProbeInitializationException {
		try {
			InitializedProbe probe = clazz.newInstance();
			probe.initialize();
		} catch (InstantiationException e) {
			throw new ProbeInitializationException(e);
		} catch (IllegalAccessException e) {
			throw new ProbeInitializationException(e);
		}
	}

}
