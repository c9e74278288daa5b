/*
 * Runs operating-system commands and copies their merged standard output and error into a writer
 * supplied by the caller. The Windows process table uses tasklist in verbose CSV form, other
 * systems use ps -ef, and ulimit is run through a shell. Failures are logged and not thrown. Their
 * stack trace is written into the same writer, so the report records the failure in place of the
 * command output.
 */
package com.belberen.mad.reporters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

public class ProcessReporter {
    
    static void writeProcessTableCsv(final Writer writer) {
        executeOsCommand(writer, "tasklist", "/fo", "csv", "/v");
    }
    
    static void writeProcessTableTxt(final Writer writer) {
        executeOsCommand(writer, "ps", "-ef");
    }
    
    static void writeUlimitFile(final Writer writer) throws IOException {
        writer.write("The following ulimit output is for the default shell and "
                + "is not neccessarily indicative of the running process "
                + "ulimits\n\n");
        writer.flush();
        // ulimit is a shell builtin, so it is run through the shell named by SHELL rather than
        // started directly; a process started without SHELL uses sh.
        final String shell = System.getenv("SHELL");
        executeOsCommand(writer, shell != null ? shell : "sh", "-c", "ulimit -a");
    }
    
    private static void executeOsCommand(final Writer writer, 
            final String ... command) {
        ProcessBuilder pBuilder = new ProcessBuilder(command);
        // Merging stderr into stdout means only one stream has to be read, so error text lands in
        // the report in order with normal output and no unread pipe is left behind.
        pBuilder.redirectErrorStream(true);

        Process p;
        try {
            p = pBuilder.start();
            InputStreamReader isReader = new InputStreamReader(
                    p.getInputStream());
            BufferedReader reader = new BufferedReader(isReader);
            try {
                // Copies the output in chunks of up to 1024 characters until read returns -1,
                // which happens when the process closes its output. The exit code is never read.
                char[] chars = new char[1024];
                int count;
                while ((count = reader.read(chars)) != -1) {
                    writer.write(chars, 0, count);
                }
            }
            catch (IOException e) {
                _log.error("IO error when trying to execute OS command.", e);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                try {
                    writer.write(sw.toString());
                }
                catch (IOException e1) {
                    _log.error("IO error when trying to write error to "
                            + "destination (writer).", e1);
                }
            }
            finally {
                reader.close();
                isReader.close();
            }
        }
        catch (IOException e) {
            _log.error("IO error when trying to execute OS command.", e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            try {
                writer.write(sw.toString());
            }
            catch (IOException e1) {
                _log.error("IO error when trying to write error to "
                        + "destination (writer).", e1);
            }
        }
    }
    
    private static final Logger _log = Logger.getLogger(ProcessReporter.class);
}
