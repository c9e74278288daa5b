/*
 * Checks that SupportUtils writes its support reports either into one zip or as separate files in
 * a directory. Each test gets an empty folder from the TemporaryFolder rule, so the count of eight
 * covers only what SupportUtils wrote.
 */
package com.belberen.mad.reporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SupportUtilsTest {
    
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    
    /**
     * On a ZipInputStream, read returns -1 at the end of the current entry. This method therefore
     * collects one entry's bytes and decodes them as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void theSupportZipHoldsEveryReport() throws Exception {
        File bundle = new File(_folder.getRoot(), "bundle");
        // A path without an extension gets ".zip" appended, as the file opened below shows.
        SupportUtils.createSupportZip(bundle.getPath());
        
        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle.getPath() + ".zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.put(entry.getName(), read(zip));
            }
        }
        assertEquals(8, entries.size());
        assertTrue(entries.get(SupportUtils.ENVIRONMENT_FILE).contains("PATH="));
        // The thread dump contains this test method because the dump is taken while the method
        // runs.
        assertTrue(entries.get(SupportUtils.JSTACK_FILE).contains("theSupportZipHoldsEveryReport"));
        assertTrue(entries.get(SupportUtils.PROBES_CSV_FILE).startsWith("\"group\",\"type\""));
        assertTrue(entries.get(SupportUtils.PROCESS_TABLE_TXT_FILE).contains("PID"));
        assertTrue(entries.get(SupportUtils.ULIMIT_TXT_FILE).contains("stack"));
        assertTrue(entries.get(SupportUtils.SYS_PROPERTIES_FILE).contains("java.version="));
        assertTrue(entries.get(SupportUtils.SYS_RESOURCES_FILE).contains("availableProcessors="));
        assertTrue(entries.get(SupportUtils.THREAD_CPU_REPORT).contains("The polling probe has not run yet!"));
        
        try {
            // Any extension other than .zip is refused with IllegalArgumentException, and no zip
            // is written.
            SupportUtils.createSupportZip(new File(_folder.getRoot(), "bundle.tar").getPath());
            fail("a zip with another extension was written");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theSupportDirHoldsEveryReport() throws Exception {
        SupportUtils.createSupportDir(_folder.getRoot().getPath());
        File[] files = _folder.getRoot().listFiles();
        assertEquals(8, files.length);
        for (File file : files) {
            // Each name must end with a dash, six dash-separated digit groups of 4, 2, 2, 2, 2 and
            // 2 digits, and an extension, and no report may be empty.
            assertTrue(file.getName(), file.getName().matches(".*-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.\\w+"));
            assertTrue(file.getName(), Files.size(file.toPath()) > 0);
        }
    }
}
