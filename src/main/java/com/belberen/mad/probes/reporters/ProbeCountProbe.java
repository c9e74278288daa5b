/*
 * Reports how many counters, histograms, meters, timers and gauges the default Yammer metrics
 * registry holds, as five integer gauges registered in initialize. Each gauge's getValue calls the
 * shared static getProbeCount. That method rescans the whole registry at most once per cache
 * threshold and otherwise returns the counts from the previous scan. The five counts and the
 * last-update time are class-wide static state, shared by all instances and refreshed and read
 * under the class lock that getProbeCount holds.
 */
package com.belberen.mad.probes.reporters;

import com.belberen.mad.annotations.ProbeGroup;
import com.belberen.mad.annotations.ProbeScope;
import com.belberen.mad.annotations.ProbeType;
import com.belberen.mad.client.MadGauge;
import com.belberen.mad.probes.InitializedProbe;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.Map;
import java.util.Set;

/**
 * Provides the total number of gauge, meter, timer, histogram and counter probes in the default metrics registry.
 * 
 */
@ProbeGroup("com.belberen.mad")
@ProbeType(ProbeCountProbe.TYPE)
@ProbeScope(ProbeCountProbe.SCOPE)
final public class ProbeCountProbe extends InitializedProbe {
  
  public static final String TYPE = "Probe-Information";
  public static final String SCOPE = "Probe-Count";
  
  /**
   * MAD enum for metric types.
   */
  public enum MetricType{
    METER,
    GAUGE,
    TIMER,
    COUNTER,
    HISTOGRAM;
  }

  @Override
  public void initialize() {
    
    // Each gauge is registered under getMadName of one of the name constants at the bottom, and
    // reads its count lazily on every getValue rather than holding a value.
    getFactory().newGauge(getMadName(_GAUGE), new GaugeCountGauge());
    getFactory().newGauge(getMadName(_COUNTER), new CounterCountGauge());
    getFactory().newGauge(getMadName(_METER), new MeterCountGauge());
    getFactory().newGauge(getMadName(_HISTOGRAM), new HistogramCountGauge());
    getFactory().newGauge(getMadName(_TIMER), new TimerCountGauge());
  }
  
  
  /**
   * Recounts once at least _cacheThreshold ms have passed since the last recount: with a threshold
   * of 5000 and a recount at t=10000, a call at t=14000 returns the cached counts (9000 < 10000),
   * while a call at t=15000 recounts. Being static synchronized, the refresh and the read after it
   * happen under one lock, so callers of this method never see counts that are half reset.
   */
  public static synchronized int getProbeCount(MetricType metricType){
    if((System.currentTimeMillis() - _cacheThreshold) >= _lastUpdateTime){
      countAllProbes();
      // The timestamp is taken after the scan, so the next cache window starts when the recount
      // finishes.
      _lastUpdateTime = System.currentTimeMillis();
    }
    if(metricType.equals(MetricType.GAUGE)){
      return _gaugeCount;
    } else if(metricType.equals(MetricType.TIMER)){
      return _timerCount;
    } else if(metricType.equals(MetricType.COUNTER)){
      return _counterCount;
    } else if(metricType.equals(MetricType.METER)){
      return _meterCount;
    } else {
      return _histogramCount;
    }
    
  }
  
  /**
   * Visible for Testing
   * @param threshold - Cache update threshold
   */
  protected static void setCacheThreshold(long threshold){
    // Setting 0 makes each getProbeCount call recount unless the clock has moved backwards.
    _cacheThreshold = threshold;
  }
  
  /**
   * On update this method gets all probes and increase the corresponding probe's count based on metric type. 
   */
  @SuppressWarnings("rawtypes")
  private static void countAllProbes(){
    // Counts are zeroed before the scan, so metrics removed from the registry since the last
    // refresh drop out of the totals.
    _histogramCount = 0;
    _gaugeCount = 0;
    _timerCount = 0;
    _meterCount = 0;
    _counterCount = 0;
    
    Set<Map.Entry<MetricName, Metric>> metricSet =
        Metrics.defaultRegistry().allMetrics().entrySet();
      for (Map.Entry<MetricName, Metric> entry : metricSet) {
        final Metric metric = entry.getValue();
        // The first matching check wins, so a metric that matches more than one type is counted
        // once, under the earliest; a metric that matches none is not counted at all.
        if (metric instanceof Counter) {
          _counterCount++;
          
        } else if (metric instanceof Histogram) {
          _histogramCount++;
          
        }
        else if (metric instanceof Meter) {
          _meterCount++;
          
        }
        else if (metric instanceof Timer) {
          _timerCount++;
          
        } else if(Gauge.class.isAssignableFrom(
            metric.getClass())){
          _gaugeCount++;
          
        }     
      }
      
  }
  
  /**
   * The five gauge classes differ only in the MetricType they pass to getProbeCount, so all of
   * them share one cache and one registry scan.
   */
  private static class GaugeCountGauge implements MadGauge<Integer>{

    @Override
    public Integer getValue() {
      return getProbeCount(MetricType.GAUGE);
    }
  }
  
  private static class CounterCountGauge implements MadGauge<Integer>{

    @Override
    public Integer getValue() {
      return getProbeCount(MetricType.COUNTER);
    }
  }
  
  private static class MeterCountGauge implements MadGauge<Integer>{

    @Override
    public Integer getValue() {
      return getProbeCount(MetricType.METER);
    }
  }
  
  private static class HistogramCountGauge implements MadGauge<Integer>{

    @Override
    public Integer getValue() {
      return getProbeCount(MetricType.HISTOGRAM);
    }
  }
  
  private static class TimerCountGauge implements MadGauge<Integer>{

    @Override
    public Integer getValue() {
      return getProbeCount(MetricType.TIMER);
    }
  }
  
  /**
   * Long.MIN_VALUE makes the elapsed-time test in getProbeCount pass on the first call, so the
   * first read always recounts.
   */
  private static long _lastUpdateTime = Long.MIN_VALUE;
  /**
   * Minimum milliseconds between registry scans; changed only through setCacheThreshold.
   */
  private static long _cacheThreshold = 5000L;
  private static int _gaugeCount;
  private static int _meterCount;
  private static int _timerCount;
  private static int _histogramCount;
  private static int _counterCount;
  
  //************* Gauge Names *****************
  public static final String _GAUGE = "gauge";
  public static final String _METER = "meter";
  public static final String _TIMER = "timer";
  public static final String _COUNTER = "counter";
  public static final String _HISTOGRAM = "histogram";
}
