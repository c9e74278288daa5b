/*
 * Collects diagnostic snapshots of the running JVM and host: environment variables, a thread dump,
 * the probe CSV, the process table and ulimit, system properties, operating system MXBean
 * attributes and thread CPU reports. Each report can be written as a timestamped file in a
 * directory or as an entry in one zip. Each report has a write method that takes any Writer and
 * flushes it. The create method wraps it in a file writer that it closes, while the zip method
 * opens an entry, writes through a new UTF-8 buffered writer and closes only the entry, because
 * closing that writer would close the whole zip stream.
 */
package com.belberen.mad.reporters;

import com.belberen.mad.probes.pollers.ThreadPollingProbe;
import com.belberen.mad.probes.reporters.ProbeInformation;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class SupportUtils {
    
    /**
     * Base names of the reports: zip entries use them unchanged, while directory files get a
     * timestamp inserted before the extension by getFileName.
     */
    public static final String ENVIRONMENT_FILE = "system-environment.txt";
    public static final String JSTACK_FILE = "jstack.txt";
    public static final String PROBES_CSV_FILE = "probes.csv";
    public static final String PROCESS_TABLE_CSV_FILE = "processtable.csv";
    public static final String PROCESS_TABLE_TXT_FILE = "processtable.txt";
    public static final String ULIMIT_TXT_FILE = "ulimit.txt";
    public static final String SYS_PROPERTIES_FILE = "system-properties.txt";
    public static final String SYS_RESOURCES_FILE = "system-resources.txt";
    public static final String THREAD_CPU_REPORT  = "thread-cpu-report.txt";
    
    private SupportUtils() {}
    
    /**
     * Each file name is stamped when its own report is created, so stamps within one run can
     * differ if the reports cross a second boundary. The first report that throws stops the
     * remaining ones.
     */
    public static void createSupportDir(final String dir) throws IOException {
        createEnvironmentFile(dir);
        createJstackFile(dir);
        createProbesCsv(dir);
        createProcessTableFiles(dir);
        createSysPropertiesFile(dir);
        createSysResourcesFile(dir);
        createThreadCpuReport(dir);
    }
    
    /**
     * The name is checked first, so a bad extension throws before any file is created. Closing the
     * zip writes its central directory and closes the file stream under it; fileStream is also
     * closed on its own in case the zip was never created.
     */
    public static void createSupportZip(final String file) throws IOException {
        String formattedFile = null;
        FileOutputStream fileStream = null;
        ZipOutputStream zip = null;
        try {
            formattedFile = formatZipFileName(file);
            fileStream = new FileOutputStream(formattedFile);
            zip = new ZipOutputStream(fileStream);
            populateSupportZip(zip);
        }
        finally {
            if (zip != null) {
                zip.close();
            }
            if (fileStream != null) {
                fileStream.close();
            }
        }
    }
    
    /**
     * The call order fixes the order of entries in the archive. Each helper opens and closes its
     * own entry on the shared stream, so they must run one after another, never at the same time.
     */
    public static void populateSupportZip(final ZipOutputStream zip) 
            throws IOException {
        zipEnvironmentFile(zip);
        zipJstackFile(zip);
        zipProbesCsv(zip);
        zipProcessTableFiles(zip);
        zipSysPropertiesFile(zip);
        zipSysResourcesFile(zip);
        zipThreadCpuReport(zip);
    }
    
    public static void zipEnvironmentFile(final ZipOutputStream zip) 
            throws IOException {
        zip.putNextEntry(new ZipEntry(ENVIRONMENT_FILE));
        // The writer is deliberately left open, since closing it would close the zip. The flush
        // inside the write method pushes the buffered text into the entry before closeEntry runs;
        // without it, that text would land in the next entry or be lost.
        writeEnvironmentFile(getBufferedOutputWriter(zip));
        zip.closeEntry();
    }
    
    public static void createEnvironmentFile(final String dir) 
            throws IOException {
        Writer writer = null;
        try {
            writer = getBufferedFileWriter(dir, getFileName(ENVIRONMENT_FILE));
            writeEnvironmentFile(writer);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    public static void writeEnvironmentFile(final Writer writer) 
            throws IOException {
        // Copying into a TreeMap sorts the variables by name, so HOME comes before PATH, with one
        // NAME=value line each.
        Map<String, String> env = new TreeMap<String, String>(
                System.getenv());
        for (Map.Entry<String, String> entry : env.entrySet()) {
            writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        writer.flush();
    }
    
    public static void zipJstackFile(final ZipOutputStream zip) 
            throws IOException {
        zip.putNextEntry(new ZipEntry(JSTACK_FILE));
        writeJstackFile(getBufferedOutputWriter(zip));
        zip.closeEntry();
    }
    
    public static void createJstackFile(final String dir) 
            throws IOException {
        Writer writer = null;
        try {
            writer = getBufferedFileWriter(dir, getFileName(JSTACK_FILE));
            writeJstackFile(writer);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    public static void writeJstackFile(final Writer writer) throws IOException {
        ThreadDumper.dumpThreadInfo(writer);
        writer.flush();
    }
    
    public static void zipProbesCsv(final ZipOutputStream zip) 
            throws IOException {
        zip.putNextEntry(new ZipEntry(PROBES_CSV_FILE));
        writeProbesCsv(getBufferedOutputWriter(zip));
        zip.closeEntry();
    }
    
    public static void createProbesCsv(final String dir) 
            throws IOException {
        Writer writer = null;
        try {
            writer = getBufferedFileWriter(dir, getFileName(PROBES_CSV_FILE));
            writeProbesCsv(writer);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    public static void writeProbesCsv(final Writer writer) throws IOException {
        writer.write(ProbeInformation.dumpToCsvFormat());
        writer.flush();
    }
    
    public static void zipThreadCpuReport(final ZipOutputStream zip) 
            throws IOException {
        zip.putNextEntry(new ZipEntry(THREAD_CPU_REPORT));
        writeThreadCpuReport(getBufferedOutputWriter(zip));
        zip.closeEntry();
    }
    
    public static void createThreadCpuReport(final String dir) 
            throws IOException {
        Writer writer = null;
        try {
            writer = getBufferedFileWriter(dir, 
                    getFileName(THREAD_CPU_REPORT));
            writeThreadCpuReport(writer);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    public static void writeThreadCpuReport(final Writer writer) 
            throws IOException {
        // Writes the three span reports ONE, TWO and FIVE back to back, with a newline between
        // them and none after the last.
        writer.write(
          ThreadPollingProbe.getReport(ThreadPollingProbe.ReportSpan.ONE).
          getFormattedReport());
        writer.write("\n");
        writer.write(
          ThreadPollingProbe.getReport(ThreadPollingProbe.ReportSpan.TWO).
          getFormattedReport());
        writer.write("\n");
        writer.write(
          ThreadPollingProbe.getReport(ThreadPollingProbe.ReportSpan.FIVE).
          getFormattedReport());
        writer.flush();
    }
    
    public static void zipProcessTableFiles(final ZipOutputStream zip) 
            throws IOException {
        // Any os.name containing "window" once lowercased gets the tasklist CSV; every other
        // system gets two entries, the ps text and the ulimit text. Locale.ENGLISH keeps the
        // lowercasing the same under locales whose case rules differ.
        if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).
                contains("window")) {
            zip.putNextEntry(new ZipEntry(PROCESS_TABLE_CSV_FILE));
            writeProcessTableCsv(getBufferedOutputWriter(zip));
            zip.closeEntry();
        }
        else {
            zip.putNextEntry(new ZipEntry(PROCESS_TABLE_TXT_FILE));
            writeProcessTableTxt(getBufferedOutputWriter(zip));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(ULIMIT_TXT_FILE));
            writeUlimitFile(getBufferedOutputWriter(zip));
            zip.closeEntry();
        }
    }
    
    /**
     * Uses the same OS test as the zip path. On non-Windows systems the one writer variable is
     * reused: the first file is closed before the second is opened.
     */
    public static void createProcessTableFiles(final String dir) 
            throws IOException {
        Writer writer = null;
        if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).
                contains("window")) {
            try {
                writer = getBufferedFileWriter(dir, 
                        getFileName(PROCESS_TABLE_CSV_FILE));
                writeProcessTableCsv(writer);
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
        else {
            try {
                writer = getBufferedFileWriter(dir, 
                        getFileName(PROCESS_TABLE_TXT_FILE));
                writeProcessTableTxt(writer);
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
            
            try {
                writer = getBufferedFileWriter(dir, 
                        getFileName(ULIMIT_TXT_FILE));
                writeUlimitFile(writer);
            }
            finally {
                writer.close();
            }
        }
    }

    /**
     * ProcessReporter writes into the buffered writer without flushing, so these wrappers add the
     * flush that zip entries and files need before they are closed.
     */
    private static void writeProcessTableCsv(final Writer writer) 
            throws IOException {
        ProcessReporter.writeProcessTableCsv(writer);
        writer.flush();
    }

    private static void writeProcessTableTxt(final Writer writer) 
            throws IOException {
        ProcessReporter.writeProcessTableTxt(writer);
        writer.flush();
    }

    private static void writeUlimitFile(final Writer writer) throws IOException {
        ProcessReporter.writeUlimitFile(writer);
        writer.flush();
    }
    
    public static void zipSysPropertiesFile(final ZipOutputStream zip) 
            throws IOException {
        zip.putNextEntry(new ZipEntry(SYS_PROPERTIES_FILE));
        writeSysPropertiesFile(getBufferedOutputWriter(zip));
        zip.closeEntry();
    }
    
    public static void createSysPropertiesFile(final String dir) 
            throws IOException {
        Writer writer = null;
        try {
            writer = getBufferedFileWriter(dir,
                    getFileName(SYS_PROPERTIES_FILE));
            writeSysPropertiesFile(writer);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    /**
     * The map is already sorted by key, so lines come out in alphabetical property order.
     */
    public static void writeSysPropertiesFile(final Writer writer) 
            throws IOException {
        SystemPropertyInformation propInfo = new SystemPropertyInformation();
        Map<String, String> properties = propInfo.getSystemProperties();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        writer.flush();
    }
    
    public static void zipSysResourcesFile(final ZipOutputStream zip) 
            throws IOException {
        zip.putNextEntry(new ZipEntry(SYS_RESOURCES_FILE));
        writeSysResourcesFile(getBufferedOutputWriter(zip));
        zip.closeEntry();
    }
    
    public static void createSysResourcesFile(final String dir) 
            throws IOException {
        Writer writer = null;
        try {
            writer = getBufferedFileWriter(dir, 
                    getFileName(SYS_RESOURCES_FILE));
            writeSysResourcesFile(writer);
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    public static void writeSysResourcesFile(final Writer writer) 
            throws IOException {
        /*
         * Dump every readable attribute of the operating system MXBean
         * together with its value.
         */
        final OperatingSystemMXBean operating = AccessController.
                doPrivileged(new PrivilegedAction<OperatingSystemMXBean>() {
            @Override
            public OperatingSystemMXBean run() {
                return ManagementFactory.getOperatingSystemMXBean();
            }
        });
        // Passing Object.class as the stop class leaves out getClass, so only the bean's own
        // properties are listed.
        try {
            final BeanInfo info = Introspector.getBeanInfo(operating.getClass(), 
                    Object.class);
            final PropertyDescriptor[] descriptors = 
                    info.getPropertyDescriptors();
            for (PropertyDescriptor descriptor : descriptors) {
                final Method readMethod = descriptor.getReadMethod();
                // Properties with no getter are skipped.
                if (readMethod != null) {
                    // The runtime's implementation class may not be public, so the getter is made
                    // accessible before the reflective call to avoid an IllegalAccessException.
                    AccessController.doPrivileged(new PrivilegedAction<Void>() {
                        @Override
                        public Void run() {
                            readMethod.setAccessible(true);
                            return null;
                        }
                    });
                    // Each line has the form name=value, for example availableProcessors=8, and a
                    // null value prints as "null".
                    Object value = readMethod.invoke(operating);
                    writer.write(descriptor.getName());
                    writer.write('=');
                    writer.write(String.valueOf(value));
                    writer.write('\n');
                }
            }
        }
        catch (IntrospectionException e) {
            _log.error("Error during introspection of bean.", e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            writer.write(sw.toString());
        }
        catch (IllegalAccessException e) {
            _log.error("Error invoking method. Underlying method inaccessible.", e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            writer.write(sw.toString());
        }
        catch (InvocationTargetException e) {
            _log.error("Underlying method threw an exception.", e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            writer.write(sw.toString());
        }
        
        writer.flush();
    }
    
    /**
     * Zip entries are always UTF-8, while the FileWriter used for directory files takes the
     * platform's default charset.
     */
    private static Writer getBufferedOutputWriter(final ZipOutputStream zip) 
            throws IOException {
        return new BufferedWriter(new OutputStreamWriter(zip, "UTF-8"));
    }
    
    private static Writer getBufferedFileWriter(final String dir, 
            final String name) throws IOException {
        return new BufferedWriter(new FileWriter(new File(dir, name)));
    }
    
    /**
     * A new formatter is made on each call, so no SimpleDateFormat is shared between threads.
     * "jstack.txt" becomes "jstack-" plus the yyyy-MM-dd-HH-mm-ss stamp plus ".txt". A name with
     * no dot would make substring throw.
     */
    static String getFileName(final String name) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String date = dateFormat.format(new Date());
        
        return name.substring(0, name.lastIndexOf('.')) + "-" + date + 
                name.substring(name.lastIndexOf('.'));
    }
    
    /**
     * "support" becomes "support.zip", "support.zip" is returned as is, and "support.tar" or
     * "support.ZIP" throws, because the comparison is case-sensitive. Only a final dot followed by
     * word characters counts, so "report.v1-x" does not match and becomes "report.v1-x.zip".
     */
    static String formatZipFileName(final String file) {
        Matcher matcher = _zipFilePattern.matcher(file);
        if (matcher.find()) {
            if (matcher.group().equals(".zip")) {
                return file;
            }
            else {
                throw new IllegalArgumentException("Invalid file name: " + 
                        file);
            }
        }
        else {
            return file + ".zip";
        }
    }
    
    private static final Pattern _zipFilePattern = Pattern.compile("\\.\\w+\\z");
    private static final Logger _log = Logger.getLogger(SupportUtils.class);
}
