/*
 * Keeps every metric the factory knows in one concurrent map keyed by MadName and layers
 * convenience overloads over it. Each overload taking group, type, name and an optional scope
 * builds a MadName and forwards to the MadName form of the same call. This class does not
 * implement those forms, so concrete subclasses supply them, and putMad is the way shown here to
 * add entries. The typed getters read the map and check the stored kind. Listings and removals
 * scan the keys for matching parts.
 */
package com.belberen.mad.client;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

public abstract class AbstractMadFactory implements MadFactory {
    
    @Override
    public MadName newMadName(String group, String type, String name, String scope) {
        return new MadNameImpl(group, type, name, scope);
    }

    @Override
    public MadName newMadName(String group, String type, String name) {
        return new MadNameImpl(group, type, name);
    }
    
    @Override
    public MadName newMadName(ObjectName name) {
        // The domain becomes the group, and the type, name and scope key properties fill the rest.
        // A missing property gives null, so "app:type=db,name=latency" yields group app, type db,
        // name latency and a null scope.
        return new MadNameImpl(name.getDomain(), name.getKeyProperty("type"),
            name.getKeyProperty("name"), name.getKeyProperty("scope"));        
    }

    @Override
    public <T> MadGauge<T> newGauge(String group, String type, String name, String scope,
        MadGauge<T> gauge) {
        // Every gauge, counter, meter and timer overload here follows this pattern, forwarding to
        // a MadName overload that this class leaves to subclasses.
        return newGauge(newMadName(group, type, name, scope), gauge);
    }

    @Override
    public <T> MadGauge<T> newGauge(String group, String type, String name, MadGauge<T> gauge) {
        return newGauge(newMadName(group, type, name), gauge);
    }

    @Override
    public <T> MadSettableGauge<T> newGauge(String group, String type, String name, String scope,
            MadSettableGauge<T> gauge) {
            return newGauge(newMadName(group, type, name, scope), gauge);
    }

    @Override
    public <T> MadSettableGauge<T> newGauge(String group, String type, String name,
            MadSettableGauge<T> gauge) {
            return newGauge(newMadName(group, type, name), gauge);
    }

    @Override
    public MadCounter newCounter(String group, String type, String name, String scope) {
        return newCounter(newMadName(group, type, name, scope));
    }

    @Override
    public MadCounter newCounter(String group, String type, String name) {
        return newCounter(newMadName(group, type, name));
    }

    @Override
    public MadHistogram newHistogram(String group, String type, String name, String scope) {
        // Histograms created without a biased flag are unbiased, both here and in the MadName
        // overload below.
        return newHistogram(newMadName(group, type, name, scope), false);
    }

    @Override
    public MadHistogram newHistogram(String group, String type, String name) {
        return newHistogram(newMadName(group, type, name), false);
    }

    @Override
    public MadHistogram newHistogram(MadName name) {
        return newHistogram(name, false);
    }
    
    @Override
    public MadHistogram newHistogram(String group, String type, String name, String scope,
        boolean biased) {
        return newHistogram(newMadName(group, type, name, scope), biased);
    }

    @Override
    public MadHistogram newHistogram(String group, String type, String name, boolean biased) {
        return newHistogram(newMadName(group, type, name), biased);
    }

    @Override
    public MadMeter newMeter(String group, String type, String name, String scope, TimeUnit unit) {
        return newMeter(newMadName(group, type, name, scope), unit);
    }

    @Override
    public MadMeter newMeter(String group, String type, String name, TimeUnit unit) {
        return newMeter(newMadName(group, type, name), unit);
    }

    @Override
    public MadTimer newTimer(String group, String type, String name, String scope,
        TimeUnit durationUnit, TimeUnit rateUnit) {
        return newTimer(newMadName(group, type, name, scope), durationUnit, rateUnit);
    }

    @Override
    public MadTimer newTimer(String group, String type, String name, TimeUnit durationUnit,
        TimeUnit rateUnit) {
        return newTimer(newMadName(group, type, name), durationUnit, rateUnit);
    }
    
    @Override
    public MadHistogramWithContext newHistogramWithContext(String group, String type, String name,
        String scope) {
        // Histograms with context follow the same default: an omitted biased flag means false.
        return newHistogramWithContext(newMadName(group, type, name, scope), false);
    }

    @Override
    public MadHistogramWithContext newHistogramWithContext(String group, String type, String name) {
        return newHistogramWithContext(newMadName(group, type, name), false);
    }

    @Override
    public MadHistogramWithContext newHistogramWithContext(MadName name) {
        return newHistogramWithContext(name, false);
    }
    
    @Override
    public MadHistogramWithContext newHistogramWithContext(String group, String type, String name,
        String scope, boolean biased) {
        return newHistogramWithContext(newMadName(group, type, name, scope), biased);
    }

    @Override
    public MadHistogramWithContext newHistogramWithContext(String group, String type, String name,
        boolean biased) {
        return newHistogramWithContext(newMadName(group, type, name), biased);
    }

    @Override
    public MadTimerWithContext newTimerWithContext(String group, String type, String name, String scope,
        TimeUnit durationUnit, TimeUnit rateUnit) {
        return newTimerWithContext(newMadName(group, type, name, scope), durationUnit, rateUnit);
    }

    @Override
    public MadTimerWithContext newTimerWithContext(String group, String type, String name,
        TimeUnit durationUnit, TimeUnit rateUnit) {
        return newTimerWithContext(newMadName(group, type, name), durationUnit, rateUnit);
    }
    
    @Override
    public void removeMetric(MadName name) {
        // Removing an absent name does nothing. A null name throws, since ConcurrentHashMap takes
        // no null keys.
        _madMap.remove(name);
    }
    
    @Override
    public List<MadName> removeMetrics(String group, String type, String scope) {
        // Names are collected first and removed afterwards, and the same list is returned. The
        // caller thus learns which names matched at scan time, even if another thread removed some
        // of them meanwhile.
        List<MadName> subKeys = getSubKeys(group, type, scope);
        removeMetrics(subKeys);
        return subKeys;        
    }
    
    @Override
    public List<MadName> removeMetrics(String group, String type) {
        List<MadName> subKeys = getSubKeys(group, type);
        removeMetrics(subKeys);
        return subKeys;        
    }
    
    @Override
    public List<MadName> removeMetrics(String group) {
        // This matches on group alone, so every metric in the group goes, whatever its type or
        // scope.
        List<MadName> subKeys = getSubKeys(group);
        removeMetrics(subKeys);
        return subKeys;
    }

    /**
     * Each remove is a separate map call, so other threads can see the map part way through a
     * group removal.
     */
    private void removeMetrics(List<MadName> mNames) {
        for (MadName mName : mNames) {
            _madMap.remove(mName);
        }
    }

    @Override
    public <T> MadGauge<T> getGauge(String group, String type, String name, String scope) {
        return getGauge(newMadName(group, type, name, scope));
    }

    @Override
    public <T> MadGauge<T> getGauge(String group, String type, String name) {
        return getGauge(newMadName(group, type, name));
    }   
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> MadGauge<T> getGauge(MadName name) {
        // A name holding a different kind of metric throws MadNameExistsException rather than
        // returning null, so here null means only that nothing is registered under the name. The
        // cast checks the gauge kind but not the type argument T.
        Mad mad = _madMap.get(name);
        if (mad instanceof MadGauge<?>) {
            return (MadGauge<T>)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }

    @Override
    public <T> MadSettableGauge<T> getSettableGauge(String group, String type, String name,
        String scope) {
        return getSettableGauge(newMadName(group, type, name, scope));
    }

    @Override
    public <T> MadSettableGauge<T> getSettableGauge(String group, String type, String name) {
        return getSettableGauge(newMadName(group, type, name));
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> MadSettableGauge<T> getSettableGauge(MadName name) {
        Mad mad = _madMap.get(name);
        if (mad instanceof MadSettableGauge<?>) {
            return (MadSettableGauge<T>)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }
    
    @Override
    public MadCounter getCounter(String group, String type, String name, String scope) {
        return getCounter(newMadName(group, type, name, scope));
    }

    @Override
    public MadCounter getCounter(String group, String type, String name) {
        return getCounter(newMadName(group, type, name));
    }
    
    @Override
    public MadCounter getCounter(MadName name) {
        // Counters, histograms, meters, timers and the context variants below follow the same
        // rule: the matching kind is returned, an absent name gives null, and any other kind
        // throws MadNameExistsException.
        Mad mad = _madMap.get(name);
        if (mad instanceof MadCounter) {
            return (MadCounter)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }    

    @Override
    public MadHistogram getHistogram(String group, String type, String name, String scope) {
        return getHistogram(newMadName(group, type, name, scope));
    }

    @Override
    public MadHistogram getHistogram(String group, String type, String name) {
        return getHistogram(newMadName(group, type, name));
    }
    
    @Override
    public MadHistogram getHistogram(MadName name) {
        Mad mad = _madMap.get(name);
        if (mad instanceof MadHistogram) {
            return (MadHistogram)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }

    @Override
    public MadMeter getMeter(String group, String type, String name, String scope) {
        return getMeter(newMadName(group, type, name, scope));
    }

    @Override
    public MadMeter getMeter(String group, String type, String name) {
        return getMeter(newMadName(group, type, name));
    }
    
    @Override
    public MadMeter getMeter(MadName name) {
        Mad mad = _madMap.get(name);
        if (mad instanceof MadMeter) {
            return (MadMeter)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }
    
    @Override
    public MadTimer getTimer(String group, String type, String name, String scope) {
        return getTimer(newMadName(group, type, name, scope));
    }

    @Override
    public MadTimer getTimer(String group, String type, String name) {
        return getTimer(newMadName(group, type, name));
    }
    
    @Override
    public MadTimer getTimer(MadName name) {
        Mad mad = _madMap.get(name);
        if (mad instanceof MadTimer) {
            return (MadTimer)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }    

    @Override
    public MadHistogramWithContext getHistogramWithContext(String group, String type, String name, String scope) {
        return getHistogramWithContext(newMadName(group, type, name, scope));
    }

    @Override
    public MadHistogramWithContext getHistogramWithContext(String group, String type, String name) {
        return getHistogramWithContext(newMadName(group, type, name));
    }
    
    @Override
    public MadHistogramWithContext getHistogramWithContext(MadName name) {
        Mad mad = _madMap.get(name);
        if (mad instanceof MadHistogramWithContext) {
            return (MadHistogramWithContext)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }
    
    @Override
    public MadTimerWithContext getTimerWithContext(String group, String type, String name, String scope) {
        return getTimerWithContext(newMadName(group, type, name, scope));
    }
    
    @Override
    public MadTimerWithContext getTimerWithContext(String group, String type, String name) {
        return getTimerWithContext(newMadName(group, type, name));
    }
    
    @Override
    public MadTimerWithContext getTimerWithContext(MadName name) {
        Mad mad = _madMap.get(name);
        if (mad instanceof MadTimerWithContext) {
            return (MadTimerWithContext)mad;
        } else if (mad == null) {
        	return null;
        } else {
            throw new MadNameExistsException(name);
        }
    }
    
    @Override
    public Mad getMad(String group, String type, String name, String scope) {
        return getMad(newMadName(group, type, name, scope));
    }
    
    @Override
    public Mad getMad(String group, String type, String name) {
        return getMad(newMadName(group, type, name));
    }
    
    @Override
    public Mad getMad(MadName name) {
        // Unlike the typed getters, this returns whatever is stored without a kind check, or null
        // when the name is absent.
        return _madMap.get(name);
    }    
    
    @SuppressWarnings("unchecked")
    @Override
    public List<MadName> getMadNames() {
        // Calling keySet through AbstractMap binds to the signature that returns a plain Set, not
        // the KeySetView type that newer JDKs declare on ConcurrentHashMap, so the compiled code
        // also runs on older runtimes. Copying into an ArrayList gives the caller a snapshot in
        // unspecified order.
        return new ArrayList<MadName>(((AbstractMap<MadName, Mad>) _madMap).keySet());
    }
    
    @Override
    public List<MadName> getMadNames(String group, String type) {
        // Unlike the removal methods, these only list matches and leave the map unchanged.
        return getSubKeys(group, type);
    }
    
    @Override
    public List<MadName> getMadNames(String group, String type, String scope) {
        return getSubKeys(group, type, scope);
    }
    
    protected void putMad(MadName name, Mad mad) {
        // An existing entry under an equal name is replaced without notice. A null name or metric
        // throws, because ConcurrentHashMap rejects nulls.
        _madMap.put(name, mad);
    }
    
    private List<MadName> getSubKeys(String group) {
        List<MadName> subKeys = new ArrayList<MadName>();
        for (MadName mName : ((AbstractMap<MadName, Mad>) _madMap).keySet()) {
            // equals is called on the stored name's group, so a null group argument matches
            // nothing.
            if (mName.getGroup().equals(group)) {
                subKeys.add(mName);
            }
        }
        return subKeys;
    }
    
    private List<MadName> getSubKeys(String group, String type) {
        List<MadName> subKeys = new ArrayList<MadName>();
        for (MadName mName : ((AbstractMap<MadName, Mad>) _madMap).keySet()) {
            // Scope is ignored here, so names (g, t, n, s1) and (g, t, n2, no scope) both match
            // group g and type t.
            if (mName.getType().equals(type) &&
                mName.getGroup().equals(group)) {
                subKeys.add(mName);
            }
        }
        return subKeys;
    }
    
    private List<MadName> getSubKeys(String group, String type, String scope) {
        List<MadName> subKeys = new ArrayList<MadName>();
        for (MadName mName : ((AbstractMap<MadName, Mad>) _madMap).keySet()) {
            // Scope is compared first and from the argument, so a null scope argument throws and
            // stored names without a scope never match. In the example above, only the s1 name
            // matches (g, t, s1).
            if (scope.equals(mName.getScope()) &&
                mName.getType().equals(type) &&
                mName.getGroup().equals(group)) {
                subKeys.add(mName);
            }
        }
        return subKeys;
    }
    
    /**
     * Reads and writes need no extra locking. A lookup with a freshly built MadName relies on
     * MadName's equals and hashCode to find the stored entry.
     */
    private final ConcurrentHashMap<MadName, Mad> _madMap =
        new ConcurrentHashMap<MadName, Mad>(INITIAL_CAPACITY);
    
    /**
     * A package-private capacity hint for the map, which grows past it when more names are added.
     */
    static final int INITIAL_CAPACITY = 1024;
    
}
