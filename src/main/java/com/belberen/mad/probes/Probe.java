package com.belberen.mad.probes;

import com.belberen.mad.annotations.ProbeGroup;
import com.belberen.mad.annotations.ProbeName;
import com.belberen.mad.annotations.ProbeScope;
import com.belberen.mad.annotations.ProbeType;
import com.belberen.mad.client.MadFactory;
import com.belberen.mad.client.MadMetrics;
import com.belberen.mad.client.MadName;

/**
 * <p>
 * <h3>Base Class for all Probe objects
 * <h3>
 * <p>
 * This base class provides utility functions for implementing
 * {@link Probe objects}.<br>
 * <br>
 * 
 * The following annotations should functionally belong on the class
 * {@code extends Probe}
 * 
 * <pre>
 * // Allows you to define the MadMetric Group name, name of this probe, associated with the metrics your collect
 * @ProbeGroup(value = &quot;com.rp.entities.asn&quot;)
 * 
 * // Allows you to define the MadMetric Group type, associated with the metrics your collect
 * @ProbeType(value = &quot;AsnEventReceiver&quot;)
 * 
 * // Allows you to define the MadMetric Scope, associated with the metrics your collect
 * @ProbeScope(value = &quot;C&quot;)
 * 
 * // Defines the MadMetric Name; required when no name is passed explicitly.
 * @ProbeName(value = &quot;AguAsnEventReceiver&quot;)
 * 
 * // Allows you to determine a polling interval to be used by the scheduler
 * @PollingInterval(value = 4)
 * 
 * // Allows you to determine a job name to be used by the scheduler
 * // NOTE: Must be unique
 * @PollingJobName(value = &quot;AguAsnRcvJob&quot;)
 * </pre>
 */
public abstract class Probe
{
	
	/**
	 * Uses the runtime subclass, so annotations on the concrete probe class are the ones read.
	 */
	protected MadName getMadName()
	{
		return getMadName(getClass());
	}
	
	protected MadName getMadName(String name)
	{
		return getMadName(getClass(), name);
	}
	
	protected MadName getMadName(String scope, String name)
	{
		return getMadName(getClass(), scope, name);
	}
	
	public static MadName getMadName(Class<? extends Probe> klazz)
	{
		return getMadName(klazz, getName(klazz));
	}
	
	public static MadName getMadName(Class<? extends Probe> klazz, String name)
	{
		return getMadName(klazz, getScope(klazz), name);
	}
	
	public static MadName getMadName(Class<? extends Probe> klazz, String scope, String name)
	{
		return getMadName(getGroup(klazz), getType(klazz), scope, name);
	}
	
	/**
	 * Null or empty scope selects the three-argument factory call. Note the factory takes name
	 * before scope, the reverse of this method.
	 */
	public static MadName getMadName(String group, String type, String scope, String name)
	{
		if(null == scope || scope.equals(""))
		{
			return getFactory().newMadName(group, type, name);
		}
		else
		{
			return getFactory().newMadName(group, type, name, scope);
		}
	}
	
	/**
	 * Defines the MadName Group Value
	 */
	protected String getGroup()
	{
		return getGroup(getClass());
	}
	
	protected static String getGroup(Class<? extends Probe> klazz)
	{
		if (klazz.isAnnotationPresent(ProbeGroup.class))
		{
			final ProbeGroup group = klazz.getAnnotation(ProbeGroup.class);
			return group.value();
		}
		else
		{
			// Default group is the package name, e.g. "com.belberen.mad.probes".
			return klazz.getPackage().getName();
		}
	}
	
	/**
	 * Defines the MadName Type Value
	 */
	protected String getType()
	{
		return getType(getClass());
	}
	
	protected static String getType(Class<? extends Probe> klazz)
	{
		if (klazz.isAnnotationPresent(ProbeType.class))
		{
			final ProbeType type = klazz.getAnnotation(ProbeType.class);
			return type.value();
		}
		else
		{
			// Default type is the simple class name. FooProbe with only @ProbeName("bar") yields
			// group from its package, type "FooProbe", no scope.
			return klazz.getSimpleName();
		}
	}
	
	/**
	 * Defines the MadName Scope Value
	 */
	protected String getScope()
	{
		return getScope(getClass());
	}
	
	protected static String getScope(Class<? extends Probe> klazz)
	{
		if (klazz.isAnnotationPresent(ProbeScope.class))
		{
			final ProbeScope scope = klazz.getAnnotation(ProbeScope.class);
			return scope.value();
		}
		else
		{
			// Null means unscoped; getMadName then uses the three-argument factory form.
			return null;
		}
	}
	
	/**
	 * Defines the MadName Name Value
	 */
	protected String getName()
	{
		return getName(getClass());
	}
	
	protected static String getName(Class<? extends Probe> klazz)
	{
		if (klazz.isAnnotationPresent(ProbeName.class))
		{
			final ProbeName name = klazz.getAnnotation(ProbeName.class);
			return name.value();
		}
		else
		{
			// There is no fallback name. getMadName() and getMadName(Class) fail here unless a
			// name is passed explicitly.
			throw new IllegalArgumentException("Probe Type: " + klazz.toString()
					+ " does not specify a Probe Name...");
		}
	}
	
	protected static MadFactory getFactory()
	{
		// Read on every call, so a factory swapped via MadMetrics.setFactory takes effect
		// immediately.
		return MadMetrics.getFactory();
	}
}
