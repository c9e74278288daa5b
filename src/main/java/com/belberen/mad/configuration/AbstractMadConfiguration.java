/*
 * Spring configuration that wires MAD's probe discovery, polling and notification beans; a
 * subclass must supply zabbixConfiguration and may override any other bean method to change the
 * wiring. Because the class is a @Configuration, calls such as this.scheduler() return the
 * container's shared singleton rather than a fresh object. Discovery runs from the include and
 * exclude filters and resource pattern into classPathScanner, then ProbeFinder with
 * probeBasePackages. Scheduling runs from schedulerProperties (sized by pollerThreadCount) into a
 * Quartz Scheduler and then PollingProbeScheduler. ProbeManager joins the finder, the scheduler
 * and ProbeInitializer. Notifications go through the MadMonitoringInformation singleton, which
 * madFactory wraps.
 */
package com.belberen.mad.configuration;

import com.belberen.mad.PollingProbeScheduler;
import com.belberen.mad.ProbeFinder;
import com.belberen.mad.ProbeInitializer;
import com.belberen.mad.ProbeManager;
import com.belberen.mad.client.MadFactory;
import com.belberen.mad.client.MadFactoryLocal;
import com.belberen.mad.client.MadMonitoringInformation;
import com.belberen.mad.client.MadNotificationSender;
import com.belberen.mad.exceptions.ProbeFinderException;
import com.belberen.mad.exceptions.ProbeSchedulerException;
import com.belberen.mad.probes.InitializedProbe;
import com.belberen.mad.probes.PollingProbe;
import com.belberen.mad.zabbix.ZabbixConfiguration;
import com.belberen.mad.zabbix.ZabbixUtils;
import com.belberen.mad.zabbix.ZabbixUtilsImpl;
import com.belberen.mad.zabbix.jmx.ZabbixDiscoveryHelper;
import com.belberen.mad.zabbix.jmx.ZabbixNotificationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Sample configuration for MAD. Extend this class in order to provide the necessary
 * configuration for a Metrics Aggregation Daemon
 * 
 *
 * Abstract Sample of configuration Bean for Metrics Orchestrators. Extend this
 * class to setup your monitoring application context
 */
@Configuration
public abstract class AbstractMadConfiguration
{
    /**
     * May return null; both null and a disabled configuration leave the notification sender
     * without a Zabbix listener, while zabbixUtils still receives the value as given.
     */
    public abstract ZabbixConfiguration zabbixConfiguration();
    
    @Bean
    public MadFactory madFactory()
    {
        // The factory shares the same sender bean, so a Zabbix listener registered there also sees
        // notifications raised through this factory.
        return new MadFactoryLocal(this.madNotificationSender());
    }
    
    @Bean
    public MadNotificationSender madNotificationSender()
    {
        // The sender is the process-wide MadMonitoringInformation instance, so any listener added
        // here stays attached for the rest of the run.
        MadMonitoringInformation notificationService =
                (MadMonitoringInformation)MadMonitoringInformation.getInstance();
        
        ZabbixConfiguration zabbixConfiguration = this
                .zabbixConfiguration();
        
        // The null check comes first so that isEnabled is never called on a missing configuration.
        if ((zabbixConfiguration != null) && zabbixConfiguration.isEnabled())
        {
            // With a null filter and a null handback under the JMX listener contract, the Zabbix
            // listener receives every notification the service emits.
            notificationService.addNotificationListener(
                    new ZabbixNotificationListener(this.zabbixUtils()), null, null);
        }
        
        return notificationService;
    }
    
    @Bean
    public ZabbixUtils zabbixUtils()
    {
        return new ZabbixUtilsImpl(this.zabbixConfiguration());
    }
    
    @Bean
    public ZabbixDiscoveryHelper zabbixDiscoveryHelper()
    {
        return new ZabbixDiscoveryHelper();
    }
    
    @Bean
    public ProbeManager probeManager() throws SchedulerException,
    ProbeFinderException, ProbeSchedulerException
    {
        // Creating the finder, scheduler and initializer here pulls in their own beans first, so
        // any SchedulerException or ProbeFinderException surfaces while the context starts.
        return new ProbeManager(this.probeFinder(), this.jobScheduler(), this.probeInitializer());
    }
    
    @Bean
    public PollingProbeScheduler jobScheduler() throws ProbeSchedulerException,
    SchedulerException
    {
        return new PollingProbeScheduler(this.scheduler());
    }

    @Bean
    public ProbeFinder probeFinder() throws ProbeFinderException
    {
        return new ProbeFinder(this.classPathScanner(), this.probeBasePackages());
    }
    
    @Bean
    public ProbeInitializer probeInitializer()
    {
        return new ProbeInitializer();
    }
    
    @Bean
    public Scheduler scheduler() throws SchedulerException
    {
        // Quartz reads the properties below at this point, so changes to schedulerProperties only
        // take effect when they are made before this bean is created.
        return new StdSchedulerFactory(this.schedulerProperties()).getScheduler();
    }
    
    @Bean
    public Properties schedulerProperties()
    {
        Properties properties = new Properties();
        
        // Quartz uses the instance name to identify this scheduler among others in the same JVM.
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "MAD-polling-scheduler");
        // Daemon threads stop polling from keeping the JVM alive after the application's other
        // threads end.
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
        // This resolves to the thread pool's threadCount key; with the default of 2, at most two
        // probes poll at the same moment.
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".threadCount", this.pollerThreadCount().toString());
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".makeThreadsDaemons", "true");
        return properties;
    }
    
    @Bean
    public Integer pollerThreadCount()
    {
        // Override this method to resize the polling pool; the value is written as text into the
        // Quartz properties.
        return 2;
    }
    
    @Bean
    public ClassPathScanningCandidateComponentProvider classPathScanner()
    {
        // Passing false turns off Spring's default stereotype filters, so only the include filters
        // below decide which classes become candidates.
        final ClassPathScanningCandidateComponentProvider classPathScanner =
                new ClassPathScanningCandidateComponentProvider(false);
        
        for (final TypeFilter includeFilter : this.includeFilters())
        {
            classPathScanner.addIncludeFilter(includeFilter);
        }
        
        for (final TypeFilter excludeFilter : this.excludeFilters())
        {
            classPathScanner.addExcludeFilter(excludeFilter);
        }
        
        String probePackagePattern = probePackagePattern();
        
        // An empty pattern keeps the scanner's default resource pattern, which covers every class
        // under the base packages.
        if (!"".equals(probePackagePattern))
        {
            // The pattern is resolved under each base package. With "com.belberen" it matches
            // com/belberen/mad/probes/X.class, but not com/belberen/probes/X.class.
            classPathScanner.setResourcePattern(probePackagePattern);
        }
        
        return classPathScanner;
    }
    
    @Bean
    public String[] probeBasePackages()
    {
        // Every package listed here is scanned with the resource pattern below, relative to that
        // package's path.
        return new String[] { "com.belberen" };
    }
    
    @Bean
    public String probePackagePattern()
    {
        return "*/probes/**/*.class";
    }
    
    @Bean
    public List<TypeFilter> includeFilters()
    {
        List<TypeFilter> includeFilters = new ArrayList<TypeFilter>();
        // A class qualifies if it is assignable to either probe base type, including indirect
        // subclasses.
        includeFilters.add(new AssignableTypeFilter(PollingProbe.class));
        includeFilters.add(new AssignableTypeFilter(InitializedProbe.class));
        return includeFilters;
    }
    
    @Bean
    public List<TypeFilter> excludeFilters()
    {
        List<TypeFilter> excludeFilters = new ArrayList<TypeFilter>();
        // Matched against the full class name: any class under com.belberen.mtf.probes or its
        // subpackages is skipped.
        excludeFilters.add(new RegexPatternTypeFilter(Pattern
                .compile("com\\.redprairie\\.mtf\\.probes\\..*(\\..*)*")));
        // Spring checks exclude filters before include filters, so classes in this second package
        // tree are skipped even when they extend a probe type.
        excludeFilters.add(new RegexPatternTypeFilter(Pattern
                .compile("com\\.redprairie\\.refs\\.probes\\..*(\\..*)*")));
        return excludeFilters;
    }
}
