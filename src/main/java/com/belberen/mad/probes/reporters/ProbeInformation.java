/*
 * Renders every metric in the default Yammer metrics registry as CSV text with the columns group,
 * type, scope, name, attribute and value. dumpToCsvFormat copies the registry's entries into a
 * list, sorts them by their name parts and writes a header row. It then emits one row for each
 * reported attribute of each metric through toCsvRow, which builds the six fields with
 * toCsvRowPart. The class holds no state, so each call reflects the registry at the moment it is
 * scanned.
 */
package com.belberen.mad.probes.reporters;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exports all probe information into a CSV format.
 */
public class ProbeInformation {

    /**
     * Only static methods are offered, so no instance is needed.
     */
    private ProbeInformation() {
        /* hiding public constructor */
    }

    /**
     * Dump the current metrics to CSV format, sorted by group, type, scope and name.
     *
     * @return csv formatted string
     */
    public static String dumpToCsvFormat() {
        final StringBuilder b = new StringBuilder();

        final Set<Map.Entry<MetricName, Metric>> metricMap = Metrics.defaultRegistry().allMetrics().entrySet();
        // Copying the entries into a list lets them be sorted without touching the registry's own
        // map.
        final List<Map.Entry<MetricName, Metric>> sortedMetrics = new ArrayList<Map.Entry<MetricName, Metric>>(metricMap);
        Collections.sort(sortedMetrics, new Comparator<Map.Entry<MetricName, Metric>>() {
            public int compare(Map.Entry<MetricName, Metric> o1, Map.Entry<MetricName, Metric> o2) {
                MetricName m1 = o1.getKey();
                MetricName m2 = o2.getKey();
                // Ordering is by group, then type, then scope, then name, and each later key only
                // breaks ties among the earlier ones. Group, type and name are compared directly.
                // A null scope is compared as an empty string, so an unscoped metric sorts before
                // any scoped metric with the same group and type.
                int result = m1.getGroup().compareTo(m2.getGroup());
                if (result == 0) {
                    result = m1.getType().compareTo(m2.getType());
                    if (result == 0) {
                        String scope1 = m1.getScope();
                        scope1 = scope1 != null ? scope1 : "";
                        String scope2 = m2.getScope();
                        scope2 = scope2 != null ? scope2 : "";
                        result = scope1.compareTo(scope2);
                        if (result == 0) {
                            result = m1.getName().compareTo(m2.getName());
                        }
                    }
                }
                return result;
            }
        });
        // The header names the same six columns that toCsvRow writes for every row.
        b.append("\"group\",\"type\",\"scope\",\"name\",\"attribute\",\"value\"" + "\n");
        for (Map.Entry<MetricName, Metric> entry : sortedMetrics) {
            final Metric metric = entry.getValue();
            MetricName metricName = entry.getKey();
            // Each metric kind emits a fixed set of attribute rows: one for a counter, twelve for
            // a histogram, seven for a meter and nineteen for a timer, all repeating the metric's
            // name columns. The type checks run in order and the first match wins.
            if (metric instanceof Counter) {
                final Counter counter = (Counter) metric;
                b.append(toCsvRow(metricName, "count", counter.count()));
            }
            else if (metric instanceof Histogram) {
                final Histogram histogram = (Histogram) metric;
                b.append(toCsvRow(metricName, "50th percentile", histogram.getSnapshot().getMedian()));
                b.append(toCsvRow(metricName, "75th percentile", histogram.getSnapshot().get75thPercentile()));
                b.append(toCsvRow(metricName, "95th percentile", histogram.getSnapshot().get95thPercentile()));
                b.append(toCsvRow(metricName, "98th percentile", histogram.getSnapshot().get98thPercentile()));
                b.append(toCsvRow(metricName, "99th percentile", histogram.getSnapshot().get99thPercentile()));
                b.append(toCsvRow(metricName, "999th percentile", histogram.getSnapshot().get999thPercentile()));
                b.append(toCsvRow(metricName, "count", histogram.count()));
                b.append(toCsvRow(metricName, "max", histogram.max()));
                b.append(toCsvRow(metricName, "mean", histogram.mean()));
                b.append(toCsvRow(metricName, "min", histogram.min()));
                b.append(toCsvRow(metricName, "std dev", histogram.stdDev()));
                b.append(toCsvRow(metricName, "sum", histogram.sum()));
            }
            else if (metric instanceof Meter) {
                final Meter meter = (Meter) metric;
                b.append(toCsvRow(metricName, "count", meter.count()));
                b.append(toCsvRow(metricName, "event type", meter.eventType()));
                b.append(toCsvRow(metricName, "15m rate", meter.fifteenMinuteRate()));
                b.append(toCsvRow(metricName, "5m rate", meter.fiveMinuteRate()));
                b.append(toCsvRow(metricName, "1m rate", meter.oneMinuteRate()));
                b.append(toCsvRow(metricName, "mean rate", meter.meanRate()));
                b.append(toCsvRow(metricName, "rate unit", meter.rateUnit()));
            }
            else if (metric instanceof Timer) {
                final Timer timer = (Timer) metric;

                b.append(toCsvRow(metricName, "50th percentile", timer.getSnapshot().getMedian()));
                b.append(toCsvRow(metricName, "75th percentile", timer.getSnapshot().get75thPercentile()));
                b.append(toCsvRow(metricName, "95th percentile", timer.getSnapshot().get95thPercentile()));
                b.append(toCsvRow(metricName, "98th percentile", timer.getSnapshot().get98thPercentile()));
                b.append(toCsvRow(metricName, "99th percentile", timer.getSnapshot().get99thPercentile()));
                b.append(toCsvRow(metricName, "999th percentile", timer.getSnapshot().get999thPercentile()));
                b.append(toCsvRow(metricName, "count", timer.count()));
                b.append(toCsvRow(metricName, "latency unit", timer.durationUnit()));
                b.append(toCsvRow(metricName, "event type", timer.eventType()));
                b.append(toCsvRow(metricName, "1m rate", timer.oneMinuteRate()));
                b.append(toCsvRow(metricName, "5m rate", timer.fiveMinuteRate()));
                b.append(toCsvRow(metricName, "15m rate", timer.fifteenMinuteRate()));
                b.append(toCsvRow(metricName, "mean rate", timer.meanRate()));
                b.append(toCsvRow(metricName, "min", timer.min()));
                b.append(toCsvRow(metricName, "max", timer.max()));
                b.append(toCsvRow(metricName, "mean", timer.mean()));
                b.append(toCsvRow(metricName, "rate unit", timer.rateUnit()));
                b.append(toCsvRow(metricName, "std dev", timer.stdDev()));
                b.append(toCsvRow(metricName, "sum", timer.sum()));
            }
            else if (Gauge.class.isAssignableFrom(metric.getClass())) {
                Object value = "";
                // A gauge whose value() throws a RuntimeException gets the exception's class name
                // and message as its value text, so one failing gauge does not abort the whole
                // dump; other throwables still propagate to the caller.
                try {
                    value = ((Gauge<?>) metric).value();
                } catch (RuntimeException ex) {
                    value = "Export Exception: " + ex.getClass().getName() + " - " + ex.getMessage();
                }
                // A null gauge value is written as a quoted empty field, unlike the unquoted empty
                // field that toCsvRow writes when it is handed null itself.
                b.append(toCsvRow(metricName, "value", value == null ? "" : value));
            }
            else {
                // A metric of none of the five kinds still gets one placeholder row, so it appears
                // in the dump.
                b.append(toCsvRow(metricName, "Unknown Gauge Type Attribute", "Unknown Gauge Type Value"));
            }
        }

        return b.toString();
    }

    /**
     * Writes the four name parts, the attribute and the value in that order, with the value taken
     * from toString. For group g, type t, no scope, name n and a count of 3, the row is
     * "g","t",,"n","count","3" followed by a newline.
     */
    private static String toCsvRow(MetricName m, String attribute, Object value) {
        final StringBuilder b = new StringBuilder();
        b.append(toCsvRowPart(m.getGroup(), false));
        b.append(toCsvRowPart(m.getType(), false));
        b.append(toCsvRowPart(m.getScope(), false));
        b.append(toCsvRowPart(m.getName(), false));
        b.append(toCsvRowPart(attribute, false));
        b.append(toCsvRowPart(value != null ? value.toString() : null, true));
        return b.toString();
    }

    /**
     * Non-null text is wrapped in double quotes as given, and null becomes an empty unquoted
     * field. The last field ends the row with a newline instead of a comma, which is why only the
     * value call passes true.
     */
    private static String toCsvRowPart(String s, boolean isLast) {
        if (isLast) {
            if (s == null) {
                return "\n";
            }
            return '"' + s + '"' + "\n";

        }
        if (s == null) {
            return ",";
        }
        return '"' + s + '"' + ",";
    }
}
