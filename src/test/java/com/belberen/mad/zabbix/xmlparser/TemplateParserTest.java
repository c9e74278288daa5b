/*
 * Runs TemplateParserMain on the template exports under src/test/resources/templates and checks
 * the HTML it writes, the runs that must write nothing, and two helpers of TemplateParser.
 * TemporaryFolder gives each test an empty output directory, which JUnit deletes afterwards.
 */
package com.belberen.mad.zabbix.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateParserTest {
    
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    
    private static String templates(String name) {
        // The path is relative to the working directory, so the tests expect to run from the
        // project root.
        return new File("src/test/resources/templates", name).getPath();
    }

    @Test
    public void aTemplateExportBecomesAnHtmlPage() throws Exception {
        // An empty name gives the templates folder itself, so main is handed the whole folder
        // rather than one file.
        TemplateParserMain.main(new String[] {templates(""), _folder.getRoot().getPath()});
        String html = new String(Files.readAllBytes(new File(_folder.getRoot(), "app.html").toPath()),
            StandardCharsets.UTF_8);
        
        assertTrue(html.contains("<title>Template App MAD</title>"));
        assertTrue(html.contains(">Memory</a></h3>"));
        assertTrue(html.contains("<td style=\"width:25%\">Requests on web by get</td>"));
        assertTrue(html.contains("<td style=\"width:7%\">Trapper</td>"));
        assertTrue(html.contains("Heap memory in use &amp; committed<br/>second line"));
        assertTrue(html.contains("<font color=\"#999933\">[Scopes]</font>:Queries of {#SCOPE}"));
        assertTrue(html.contains("<font color=\"#999933\">[Scopes]</font>:Many queries on {#SCOPE}"));
        assertTrue(html.contains("Object: Db:type=Queries,scope={#SCOPE}<br/>Attribute: Count"));
        // Anchors are named "a" plus the key's String.hashCode, which may be negative. Computing
        // it here keeps the test free of that number.
        String requestsLink = "a" + "mad.requests[web,get]".hashCode();
        assertTrue(html.contains("<a name=\"" + requestsLink + "\""));
        // The trigger expression links its key to that anchor, with > escaped as &gt;.
        assertTrue(html.contains("<a href=\"#" + requestsLink + "\">mad.requests[web,get]</a>.last(0)}&gt;1000 | "));
        // Triggers are listed from the lowest severity up.
        int information = html.indexOf(">Information</td>");
        int warning = html.indexOf(">Warning</td>");
        int high = html.indexOf(">High</td>");
        // The check information > 0 also fails the test when the Information row is missing, since
        // indexOf then gives -1.
        assertTrue(information > 0 && information < warning && warning < high);
    }

    @Test
    public void aFileMissingASectionStopsTheRun() throws Exception {
        TemplateParserMain.main(new String[] {templates("broken"), _folder.getRoot().getPath()});
        // One broken file in the folder stops the run before any page is written.
        assertEquals(0, _folder.getRoot().list().length);
        
        List<Trigger> triggers = new ArrayList<Trigger>();
        assertEquals(-1, new TemplateParser().parseXmlFile(templates("broken/a-no-discovery.xml"),
            new HashMap<String, List<Item>>(), triggers));
        
        // An output path that is a plain file must stop the run, so nothing is written into it or
        // beside the template.
        File notADirectory = _folder.newFile("out");
        TemplateParserMain.main(new String[] {templates("app.xml"), notADirectory.getPath()});
        assertFalse(new File(templates("app.html")).exists());
        assertEquals(0, notADirectory.length());
    }

    @Test
    public void macrosInNamesTakeTheKeysArguments() {
        TemplateParser parser = new TemplateParser();
        Item item = new Item();
        item.setKey("system.run[one,\"two\",three]");
        item.setName("$1 then $2, not $4");
        parser.replaceMacrosInName(item);
        // $1 and $2 take the first and second bracketed arguments, with their quotes kept; $4 has
        // no argument and stays as it is.
        assertEquals("one then \"two\", not $4", item.getName());
        
        item.setKey("agent.ping");
        item.setName("Ping $1");
        parser.replaceMacrosInName(item);
        // A key without arguments leaves the macro unchanged.
        assertEquals("Ping $1", item.getName());
    }

    @Test
    public void jmxKeysAreExplained() {
        // %n makes the expected line breaks the platform separator, which translateJMX is expected
        // to use.
        assertEquals(String.format("Object: java.lang:type=Memory%nAttribute: HeapMemoryUsage.used%n%n"
            + "Jolokia Example:%n/jolokia/read/java.lang:type=Memory/HeapMemoryUsage/used"),
            new TemplateParser().translateJMX("jmx[\"java.lang:type=Memory\",\"HeapMemoryUsage.used\"]"));
    }
}
