/*
 * Parses one Zabbix template XML file, or every ".xml" file in a directory, and writes an HTML
 * page for each through TemplateParser. Each file gets its own item map and trigger list, which
 * parseXmlFile fills and writeHtml then reads, so the parse must come before the write.
 */
package com.belberen.mad.zabbix.xmlparser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Controller to run the main parsing and html generation
 *
 */
public class TemplateParserMain {

	
	public static void main(String[] args) {
		
		TemplateParser p = new TemplateParser();
		
		// Zero or more than two arguments only logs the usage line, and nothing is parsed.
		if(args.length < 1 || args.length > 2) {
			_log.error("Usage: template_parser <directory|xml_file> [destination_directory]");
		} else {
			File inputFile = new File(args[0]);
			File[] files = null;
			
			if(inputFile.isDirectory()) {
				// The filter matches names ending in ".xml" exactly, so "a.XML" is skipped.
				files = inputFile.listFiles(new FileFilter() {
					@Override
					public boolean accept(File checkFile) {
						return checkFile.getName().endsWith(".xml");
					}

				});
			} else {
				// A single path is used as given, whatever its extension.
				files = new File[] { inputFile };
			}
			
			String outputPath = null;
			if(args.length == 2) {
				File outputDir = new File(args[1]);
				// The destination is checked before any parsing, so a bad destination stops the
				// run with no output.
				if(!outputDir.isDirectory()) {
					_log.error("Error: Output specified is not a DIRECTORY!");
					return;
				} else {
					outputPath = outputDir.getAbsolutePath();
				}
			}

			int result = 0;
			for(File curFile : files) {
				// Fresh collections for each file keep one template's items and triggers out of
				// the next page.
				HashMap<String, List<Item>> items = new HashMap<String, List<Item>>();
				List<Trigger> triggers = new LinkedList<Trigger>();
				result = p.parseXmlFile(curFile.getAbsolutePath(), items, triggers);

				// A parse result of -1 ends the whole loop, so the files after it are not
				// processed.
				if(result == -1) {
					_log.error("Error, parsing input file: " + curFile.getName());
					break;
				} else {
					try {
						// For example, "linux.xml" becomes "linux.html", written to the working
						// directory when no destination was given.
						String outputHtmlName = curFile.getName().replace(".xml", ".html");
						p.writeHtml(items, triggers, outputPath == null ? outputHtmlName : outputPath + File.separator + outputHtmlName);
					} catch (IOException e) {
						_log.error("ERROR: " + e.getMessage());
					}
				}
			}
		}
	}

	private static final Logger _log = Logger.getLogger(TemplateParserMain.class);
}
