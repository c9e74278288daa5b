/*
 * Checks the CSV dump of the default metrics registry and the quoting rules of CsvWriter. The
 * first test registers one metric of each kind under the group "csv", calls
 * ProbeInformation.dumpToCsvFormat and picks out rows by prefix with rows. The second test drives
 * a CsvWriter over a StringWriter and compares the whole output. The registry is shared by the
 * whole JVM, so only rows of the "csv" group are counted.
 */
package com.belberen.mad.probes.reporters;

import static org.junit.Assert.assertEquals;

import com.belberen.mad.util.CsvWriter;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProbeInformationTest {

    /**
     * The rows that start with the pattern, in order.
     */
    private static List<String> rows(String csv, String pattern) {
        List<String> rows = new ArrayList<String>();
        for (String row : csv.split("\n")) {
            // The pattern is wrapped in a group so that an alternation such as "a|b" applies only
            // to the prefix, and ".*" is appended because String.matches must match the whole row.
            if (row.matches("(" + pattern + ").*")) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void everyAttributeOfEveryKindGetsASortedRow() {
        Metrics.newCounter(new MetricName("csv", "b", "count", "s")).inc(3);
        Metrics.newCounter(new MetricName("csv", "b", "count")).inc(4);
        Metrics.newHistogram(new MetricName("csv", "a", "histogram")).update(5);
        Metrics.newMeter(new MetricName("csv", "a", "meter"), "calls", TimeUnit.SECONDS).mark();
        Metrics.newTimer(new MetricName("csv", "a", "timer"), TimeUnit.MILLISECONDS, TimeUnit.SECONDS)
            .update(2, TimeUnit.MILLISECONDS);
        Metrics.newGauge(new MetricName("csv", "c", "failing"), new Gauge<Object>() {
            @Override
            public Object value() {
                throw new IllegalStateException("gone");
            }
        });
        Metrics.newGauge(new MetricName("csv", "c", "empty"), new Gauge<Object>() {
            @Override
            public Object value() {
                return null;
            }
        });

        // An absent scope shows as an empty unquoted field, hence the ",," in the prefixes below,
        // while a present scope is quoted.
        String csv = ProbeInformation.dumpToCsvFormat();
        assertEquals("\"group\",\"type\",\"scope\",\"name\",\"attribute\",\"value\"", csv.split("\n")[0]);
        assertEquals(12, rows(csv, "\"csv\",\"a\",,\"histogram\"").size());
        assertEquals(7, rows(csv, "\"csv\",\"a\",,\"meter\"").size());
        assertEquals(19, rows(csv, "\"csv\",\"a\",,\"timer\"").size());
        assertEquals("\"csv\",\"a\",,\"meter\",\"event type\",\"calls\"",
            rows(csv, "\"csv\",\"a\",,\"meter\",\"event type\"").get(0));
        // Rows come sorted: within type "b" the unscoped counter (4) comes before the one with
        // scope "s" (3), and within type "c" the name "empty" comes before "failing". A null gauge
        // value becomes a quoted empty field. A throwing gauge becomes a value row holding "Export
        // Exception: ", the exception class, " - " and its message, and the dump does not fail.
        assertEquals(Arrays.asList(
            "\"csv\",\"b\",,\"count\",\"count\",\"4\"",
            "\"csv\",\"b\",\"s\",\"count\",\"count\",\"3\"",
            "\"csv\",\"c\",,\"empty\",\"value\",\"\"",
            "\"csv\",\"c\",,\"failing\",\"value\",\"Export Exception: java.lang.IllegalStateException - gone\""),
            rows(csv, "\"csv\",\"b\"|\"csv\",\"c\""));
    }

    @Test
    public void csvValuesAreQuotedWithDoubledQuotes() throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out);
        writer.writeValue("say \"hi\"");
        writer.writeValue((Object) null);
        writer.writeValue(Arrays.asList(1, 2));
        writer.writeEndLine();
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("k", "v");
        writer.writeValue(map);
        writer.writeValue(Collections.emptyList());
        writer.writeEndLine();
        // Embedded quotes are doubled, and null leaves an unquoted empty field. A list is joined
        // with commas inside one quoted field, a map entry prints as k=v, and an empty list gives
        // a quoted empty field. Each row ends with "\n" and has no trailing comma.
        assertEquals("\"say \"\"hi\"\"\",,\"1,2\"\n\"k=v\",\"\"\n", out.toString());
    }
}
