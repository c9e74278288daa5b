/*
 * Starts the shared TestServer and checks what MadServerStart leaves running. The checks cover a
 * bound port, the context's MadFactory installed in MadMetrics, a started scheduler holding the
 * thread polling job, and the probe count gauge in the registry. Two MBeans on the platform MBean
 * server must also answer invocations.
 */
package com.belberen.mad.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belberen.mad.client.MadFactory;
import com.belberen.mad.client.MadMetrics;
import com.belberen.mad.client.MadMonitoringInformation;
import com.belberen.mad.probes.PollingProbe;
import com.belberen.mad.probes.pollers.ThreadPollingProbe;
import com.belberen.mad.probes.reporters.ProbeCountProbe;
import com.belberen.mad.zabbix.jmx.ZabbixDiscoveryHelper;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.MetricName;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.context.ApplicationContext;

public class MadServerStartTest {

    @Test
    public void startingAServerSetsTheDaemonGoing() throws Exception {
        ApplicationContext context = TestServer.context();
        assertTrue(MadServerStart.getPort() > 0);
        // The factory must be the same instance, not just an equal one: start hands the context's
        // own factory to MadMetrics.
        assertSame(context.getBean(MadFactory.class), MadMetrics.getFactory());

        Scheduler scheduler = context.getBean(Scheduler.class);
        assertTrue(scheduler.isStarted());
        assertNotNull(scheduler.getJobDetail(
            new JobKey(PollingProbe.getPollingJobName(ThreadPollingProbe.class))));
        assertTrue(Metrics.defaultRegistry().allMetrics().containsKey(new MetricName(
            "com.belberen.mad", ProbeCountProbe.TYPE, ProbeCountProbe._GAUGE, ProbeCountProbe.SCOPE)));

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName monitoring = new ObjectName(MadMonitoringInformation.OBJECT_NAME);
        // The operation is invoked by name through the platform server, and the dump must include
        // the server's MAD-server-boss thread.
        String dump = (String) server.invoke(monitoring, "dumpAllThreads", null, null);
        assertTrue(dump.contains("MAD-server-boss"));
        // The signature array must name the two String parameters, or the invocation fails. The
        // returned text must include the probe count gauge's scope.
        String scopes = (String) server.invoke(new ObjectName(ZabbixDiscoveryHelper.OBJECT_NAME),
            "getScopesForType", new Object[] {"com.belberen.mad", ProbeCountProbe.TYPE},
            new String[] {String.class.getName(), String.class.getName()});
        assertTrue(scopes.contains(ProbeCountProbe.SCOPE));
    }
}
