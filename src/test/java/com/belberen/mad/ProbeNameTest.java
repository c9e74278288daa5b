/*
 * Checks how Probe and PollingProbe derive names for a probe class. The names come from the group,
 * type, scope and name annotations, or from the polling job name and interval annotations. A class
 * without these is named from its package and simple name plus a name passed in. assertSame
 * expects Probe.getMadName to return the very object that mockMadName prepared for the same parts.
 */
package com.belberen.mad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belberen.mad.annotations.PollingInterval;
import com.belberen.mad.annotations.PollingJobName;
import com.belberen.mad.annotations.ProbeGroup;
import com.belberen.mad.annotations.ProbeName;
import com.belberen.mad.annotations.ProbeScope;
import com.belberen.mad.annotations.ProbeType;
import com.belberen.mad.client.MadName;
import com.belberen.mad.probes.AbstractMadFactoryTest;
import com.belberen.mad.probes.InitializedProbe;
import com.belberen.mad.probes.PollingProbe;
import com.belberen.mad.probes.Probe;

import org.junit.Test;
import org.quartz.JobExecutionContext;

public class ProbeNameTest extends AbstractMadFactoryTest {

    @ProbeGroup("grp")
    @ProbeType("typ")
    @ProbeScope("scp")
    @ProbeName("nam")
    @PollingInterval(7)
    @PollingJobName("job")
    public static class AnnotatedProbe extends PollingProbe {
        @Override
        public void execute(JobExecutionContext context) {
        }
    }

    public static class PlainProbe extends InitializedProbe {
        @Override
        public void initialize() {
        }
    }

    @Test
    public void namesComeFromTheAnnotationsOrTheClass() {
        // The scope is the fourth argument, after the name, so the ProbeScope value "scp" comes
        // last.
        MadName scoped = mockMadName("grp", "typ", "nam", "scp");
        // Same parts as the probe's own name, except that the PollingJobName value takes the
        // name's place.
        MadName job = mockMadName("grp", "typ", "job", "scp");
        // With no annotations, the group and type come from the package and the simple class name.
        MadName plain = mockMadName("com.belberen.mad", "PlainProbe", "explicit");

        assertSame(scoped, Probe.getMadName(AnnotatedProbe.class));
        // The job name is compared as text with the toString of the MadName built from the job
        // parts.
        assertEquals(job.toString(), PollingProbe.getPollingJobName(AnnotatedProbe.class));
        assertEquals(7, PollingProbe.getPollingInterval(AnnotatedProbe.class));
        assertSame(plain, Probe.getMadName(PlainProbe.class, "explicit"));
        // Without ProbeName and without an explicit name there is nothing to name the probe by, so
        // IllegalArgumentException is expected.
        try {
            Probe.getMadName(PlainProbe.class);
            fail("a probe without a name was named");
        } catch (IllegalArgumentException expected) {
        }
    }
}
