package com.belberen.mad.zabbix.xmlparser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.belberen.mad.zabbix.ZabbixConstants;

/**

 * This class provides functionality to parse a Zabbix XML template export
 * in order to get a list of items (and related information) contained within
 * the template.  A report is then generated using the discovered data
 * 
 */
public class TemplateParser {
	
	/**
	 * Iterates through the items HashMap data structure and writes the data
	 * to a pretty HTML file that lists the applications associated with the items,
	 * then lists data related to the items (such as name, description, type,
	 * key, and collection interval).
	 * @param itemData HashMap of application name strings and list of item data
	 *              structures the template parser discovered
	 * @param triggers List of parsed triggers in the trigger structure
	 * @param htmlFile Output file that will be generated
	 * @throws IOException 
	 */
	protected void writeHtml(HashMap<String, List<Item>> itemData, List<Trigger> triggers, String htmlFile) throws IOException {
		
		FileWriter fileWriter = null;
		Writer writer = null;
		
		try {		
			
			// open the file for writing
			fileWriter = new FileWriter(htmlFile);
			writer = new BufferedWriter(fileWriter);
			
			// write doctype
			writer.write("<!DOCTYPE html>\n");
			
			// write start of doc.
			writer.write("<html>\n<head>");
			
			// write header
			writer.write("<title>" + escapeHtml(_templateName) + "</title>");
			
			// end header, start body.
			writer.write("</head>\n<body>\n");
			
			// write TOC header data.
			
			writer.write("Template: " + escapeHtml(_templateName) + "<br/>\n");
			
			writer.write("Zabbix Version: " + escapeHtml(_zabbixVersion) + "<br/>\n");
			
			// change "T" in export date to a comma and drop "Z".
			String exportDate = _exportDate.replace("T", ",");
			exportDate = exportDate.replace("Z", "");
			writer.write("Date Exported: " + escapeHtml(exportDate) + "<br/>\n");
			
			
			// generate timestamp for this date as well.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,kk:mm:ss");
			writer.write("Date Generated: " + formatter.format(new Date()) + "\n");
			
			// begin printing the toc, start with a header
			writer.write("<h2>Table of Contents</h2>\n");
			
			// print a big list.
			writer.write("<ul id =\"toc\">\n");
			
			// write first level of list (items)
			writer.write("<li class=\"level1\"><a href=\"#items\">Items</a>\n");
			
			// write second level (application names)
			
			// List of applications to be printed
			writer.write("<ul class=\"toc\">\n");
			
			String tocLink = null;
			
			for (Map.Entry<String, List<Item>> entry : itemData.entrySet()) {
				
				// dynamically generate id of this item.
				tocLink = "a" + entry.getKey().hashCode();
				
				writer.write("<li class=\"level2\"><a href=\"#" + tocLink + "\">" + escapeHtml(entry.getKey()) + "</a></li>\n");	
			}
			
			// if there were triggers, write a link to the triggers section.
			if ((triggers != null) && (triggers.size() > 0)) {
				writer.write("</ul></li>\n<li class=\"level1\"><a href=\"#triggers\">Triggers</a></li>\n</ul>\n");
			} else {
				writer.write("</ul></li>\n</ul>\n");
			}
						
			// iterate through entry set to populate the item tables
			
			// variables
			String itemType = null;
			String itemKey = null;
			String itemDescription = null;
			String discName = null;
			String itemName = null;
			
			// dynamic variables to be used for anchors
			String anchorLink = null;
			String anchor = null;
			
			// start item section
			writer.write("<h1><a name=\"items\" id=\"items\">Items</a></h1>\n");
			
			// The map is not modified between the two loops, so the sections come out in the same
			// order as the TOC entries.
			for (Map.Entry<String, List<Item>> entry : itemData.entrySet()) {
				
				// take the hashcode of entry key. This will allow a linked id to be generated
				anchor = "a" + entry.getKey().hashCode();
				
				writer.write("<h3><a name=\"" + anchor + "\" id=\"" + anchor + "\">" + escapeHtml(entry.getKey()) + "</a></h3>\n");
				
				// begin table
				writer.write("<table style=\"width:100%\" border=\"1\"" + ">\n");
				
				// write header
				writer.write("<tr><th>Name</th><th>Description</th><th>Type</th><th>Key</th><th>Collection Interval (seconds)</th></tr>\n");				
				
				for (Item i : entry.getValue()) {
					
					// replace macros in item names
					replaceMacrosInName(i);
					
					// translate item type and get item key
					itemType = translateType(i.getType());
					itemKey = i.getKey();
					// Escape first, then turn newlines into <br/>. In the other order the tags
					// themselves would be escaped and shown as text.
					itemDescription = switchHtmlLinebreaks(escapeHtml(i.getDescription()));
					
					// dynamically generate anchor link key
					anchorLink = "a" + itemKey.hashCode();
					
					// If the item type is JMX, add some extra info to the item, returned as a string
					if (i.getType() == ZabbixConstants.ITEM_TYPE_JMX) {
						itemKey = switchHtmlLinebreaks(escapeHtml(translateJMX(itemKey)));
					} else {
						itemKey = escapeHtml(itemKey);
					}
					
					// if there is a discovery rule associated with this item, prefix the name with its label 	
					discName = i.getDiscoveryName();
					itemName = escapeHtml(i.getName());
					
					if (discName != null) {
						// append the discovery name to the start of the item name
						itemName = "<font color=\"#999933\">" + "[" + escapeHtml(discName) +"]" + "</font>:" + itemName;
					}
					
					// write row and cells for this item.
					writer.write("<tr>\n" +
							"<td style=\"width:25%\">" + itemName + "</td>\n" +
							"<td style=\"width:33%\">" + itemDescription + "</td>\n" +
							"<td style=\"width:7%\">" + itemType + "</td>\n" +
							"<td style=\"width:30%\">" + "<a name=\"" + anchorLink + "\" id=\"" + anchorLink + "\">" +  itemKey + "</a></td>\n" + // anchor link goes here.
							"<td style=\"width:5%\">" + i.getDelay() + "</td>\n" +
							"</tr>\n" + "\n");
					
				}
				
				// close table
				writer.write("</table>\n\n");
			}
			
			// write trigger data
			if ((triggers != null) && (triggers.size() > 0)) { 			
				writer.write("<h1><a name=\"triggers\" id=\"triggers\">Triggers</a></h1>\n"); 
				// begin table
				writer.write("<table style=\"width:100%\" border=\"1\"" + ">\n");
				
				// write header
				writer.write("<tr><th>Name</th><th>Description</th><th>Severity</th><th>Expression</th></tr>\n"); 
				
				// sort the trigger list by severity
				Collections.sort(triggers, new Trigger.TriggerSeverityComparator());
				
				// print triggers.
				String tdesc = null;
				String texpr = null;
				String tdisc = null;
				String finalExp = null;
				String simpleKey = null;
				String anchoredKey = null;
				int where;
				int tsev;
				String tsevName;
				String tname;
				
				for (Trigger t : triggers) {
					
					tdesc = escapeHtml(t.getDescription());
					texpr = t.getExpression();
					tdisc = t.getDiscoveryName();
					finalExp = escapeHtml(t.getExpression());
					tsev = t.getSeverity();
					tsevName = translateSeverity(tsev);
					tname = escapeHtml(t.getName());
										
					
					if (tdisc != null) {
						tname = "<font color=\"#999933\">[" + escapeHtml(tdisc) + "]</font>:" + tname;
					}
					
					// write item row
					writer.write("\n<tr>\n" +
							"<td style=\"width:25%\">" + tname + "</td>\n" +
							"<td style=\"width:33%\">" + tdesc + "</td>\n" +
							"<td style=\"width:12%\" bgcolor=\"#" + translateSeverityColor(tsev) + "\">" + tsevName + "</td>\n" +
							"<td style=\"width:30%\">"
							);
													
					// iterate through the expression and generate links
					where = texpr.indexOf(':', 0);
					
					while (where != -1) {
						
						// shorten expression
						texpr = texpr.substring(where + 1);
					
						// keep hunting for more colons, after the end of this item reference.
						where = texpr.indexOf(':', texpr.indexOf(")}"));
						
						// advance past intermediate sections of the expression
						if (texpr.contains("{#")) {
							simpleKey = texpr.substring(0, texpr.indexOf(")}") + 1);
						} else {
							simpleKey = texpr.substring(0, texpr.indexOf('}'));
						}
						
						
						// cleanup.
						simpleKey = simpleKey.substring(0, simpleKey.lastIndexOf('.'));
						
						// generate a link string
						anchoredKey = "<a href=\"#a" + simpleKey.hashCode() + "\">" + escapeHtml(simpleKey) + "</a>";
						
						// replace the original key with the linked key
						finalExp = finalExp.replace(escapeHtml(simpleKey), anchoredKey);
					}
					
					writer.write(finalExp);
					
					writer.write("</td>\n</tr>\n");		
				}
				
				// end table
				writer.write("</table>\n");
			}
			
			// end body
			writer.write("</body>\n</html>");
			
			// write file
			writer.flush();
			
		} finally {
			// close file
			if (writer != null) {
				// Closing the BufferedWriter also closes the FileWriter; the second close below
				// then has no effect. It still matters when the BufferedWriter was never created.
				writer.close();
			}
			
			if (fileWriter != null) {
				fileWriter.close();
			}

		}
		
	}
	
	
	/**
	 * This method uses the built-in Java DOM XML parser to read in a Zabbix XML
	 * template export file, then discover and store all of the items (and their
	 * attributes) contained within the template in a data structure that
	 * this method takes in as a parameter
	 * @param filename XML file to be parsed.
	 * @param itemsOut HashMap of Application names (String) and items (as Item objects) within them
	 * @param triggersOut List that parsed triggers are added to
	 * @return 0 on success, -1 on failure
	 */
	protected int parseXmlFile(String filename, HashMap<String , List<Item>> itemsOut, List<Trigger> triggersOut) {
		
		try {
			
			// get a document.
			
			// get a factory for creating parsers
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // namespaces are not needed
            factory.setNamespaceAware(false);
            // refuse DTDs so that external entities cannot be resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Entity references are also left unexpanded. With the doctype ban above, any DOCTYPE
            // is a parse error and returns -1.
            factory.setExpandEntityReferences(false);
            // create parser
            DocumentBuilder builder = factory.newDocumentBuilder();
            // parse the input file.
            File xml = new File(filename);
            Document document = builder.parse(xml);
            
            // take note of applications that items are associated with.
            List<String> linkedApps = new ArrayList<>();
            
            // set output to empty structure if it doesn't exist yet
			if (itemsOut == null) {
				itemsOut = new HashMap<>();
				
			}
			
			// set trigger output to empty list if it doesn't exist yet
			if (triggersOut == null) {
				triggersOut = new ArrayList<Trigger>();
			}
			// get the root level data so that basic data can be extracted and output
			Element root = document.getDocumentElement();
			
			//get the zabbix version and export date of the file
			_zabbixVersion = get(root, "version");
			_exportDate = get(root, "date");
			
			// this data is output to the console.
			System.out.println("Zabbix Version:" + _zabbixVersion);
			System.out.println("Export Date:" + _exportDate);
			
			// The templates node element represents the list of template objects 
			// contained within the export document.
			// This node contains one or more template child nodes.
			NodeList rootNodes = root.getChildNodes();
			NodeList triggers = null;
			NodeList templates = null;
			// Capture the child nodes of this list node.
			for (int i = 0; i < rootNodes.getLength(); i++) {
				
				// find the templates and triggers list nodes
				if (rootNodes.item(i).getNodeName().equals("templates")) {
					templates = rootNodes.item(i).getChildNodes();
				}
				
				if (rootNodes.item(i).getNodeName().equals("triggers")) {
					triggers = rootNodes.item(i).getChildNodes();
				}
			}
			
			if (templates == null) {
				
				_log.error("Malformed template, quitting.");
				return -1;
			}
			
			// Blank template variable that will be iterated.  The template
			// node contains metadata about a particular template (such as
			// name, description, date exported, etc.) and the list of 
			// applications and items associated with this template.
			Node template = null;
			
			// find and extract the first template node element.
			for (int i = 0; i < templates.getLength(); i++) {
				if (templates.item(i).getNodeName().equals("template")) {
					template = templates.item(i);
					break;
				}			
			}
			
			if (template == null) {
				return -1;
			}
			
			// extract the name of this template.
			// _templateName is a global variable since the name
			// is used for many pieces of data in the output
			_templateName = get((Element)template, "name");
			System.out.println("Template Name:" + _templateName);
			
			// declare local scope reference variables 
			Node applications = null;
			Node items = null;
			Node discoveryRules = null;
			// iterate the children of the application template node
			// and save references for application,
			// items, and discovery rule lists so they can
			// be located easily
			Node tItem = null;
			String tItemName = null;
			NodeList templateChildren = template.getChildNodes();
			for (int i = 0; i < templateChildren.getLength(); i++) {
				
				
				tItem = templateChildren.item(i); 
				tItemName = tItem.getNodeName();
				
            	
				// if the current node is for applications,
				// set reference
				if ("applications".equals(tItemName)) {
					applications = templateChildren.item(i);  
				}
				
				// if the current node is for items, set reference
				if ("items".equals(tItemName)) {	
					items = templateChildren.item(i);            
				}
				
				// if the current node is for discovery,
				// set reference
				if ("discovery_rules".equals(tItemName)) {
					discoveryRules = templateChildren.item(i);
				}
				
			}
			
			// All three sections are required. A template missing any of them, for example without
			// discovery_rules, is rejected with -1 and nothing is logged.
			if (applications == null || items == null || discoveryRules == null) {
				return -1;
			}
			
			//---------- INITIALIZE APPLICATIONS ----------//
			
			// the trimmed application name
			String appName;
			// the application child nodes.
			NodeList applicationChildren;
			// iterate and parse all items in the applications node.
			for (int i = 0; i < applications.getChildNodes().getLength(); i++) {
				applicationChildren = applications.getChildNodes().item(i).getChildNodes();
				
				for (int j = 0; j < applicationChildren.getLength(); j++) {
					
					// Whitespace-only text nodes trim to "" and are skipped.
					appName = applicationChildren.item(j).getTextContent().trim();
					
					// every listed application gets an entry, even without items.
				
					if (!"".equals(appName)) {
						// put replaces any list already held in itemsOut under the same name.
						itemsOut.put(appName, new ArrayList<Item>());
					}		    				
				}
				
			}		
			
			
			//---------- PARSING ITEMS ----------//
			
			// parse and extract items for each of the applications.
			
			// get a list of all nodes contained within the items list node
			NodeList itemsChildren = items.getChildNodes();
			
			// call a generic helper method to extract all of the data from 
			// the given document fragment nodes and associate them with their applications
			addItems(itemsChildren, itemsOut, null, linkedApps);
			
			
			//---------- PARSING DISCOVERY RULES ----------//
			
			// parse and extract items for each of the discovery rules.
			// name of the current discovery rule, attached to its prototypes
			String discRuleMainName = null;
			
			// List of discovery rule children
			NodeList discoveryTriggerList = null;
			
			// Get a list of all of the discovery rule nodes within the document
			NodeList discoveryRulesChildren = discoveryRules.getChildNodes();
			
			Node discoveryRule;
			Node discoveryRuleChild;
			NodeList discoveryRuleChildren;
			String discoveryRuleChildName;
			
			for (int i = 0; i < discoveryRulesChildren.getLength(); i++) {
				
				discoveryRule = discoveryRulesChildren.item(i);
				discoveryRuleChildren = discoveryRule.getChildNodes();
				
				// parse discovery rule node for the item prototypes.
				for (int j = 0; j < discoveryRuleChildren.getLength(); j++) {
					
					discoveryRuleChild = discoveryRuleChildren.item(j);
					discoveryRuleChildName = discoveryRuleChild.getNodeName();
					
					if ("name".equals(discoveryRuleChildName)) {
						// A rule's name must precede its item_prototypes and trigger_prototypes.
						// Those are tagged with whichever name was read last.
						discRuleMainName = discoveryRuleChild.getTextContent();
					} else if ("item_prototypes".equals(discoveryRuleChildName)) {
						addItems((NodeList)discoveryRuleChild, itemsOut, discRuleMainName, linkedApps);
					} else if ("trigger_prototypes".equals(discoveryRuleChildName)) {
					
						discoveryTriggerList = discoveryRuleChild.getChildNodes();			
						addTriggers(triggersOut, discoveryTriggerList, discRuleMainName);
					}
				}
			}
			// Now, parse and add the main trigger list.
			
			addTriggers(triggersOut, triggers, null);
			
			return 0;
			
		} catch (ParserConfigurationException e) {
			_log.error("ERROR: " + e.getMessage());
			return -1;
		} catch (SAXException e) {
			_log.error("ERROR: " + e.getMessage());
			return -1;
		} catch (IOException e) {
			_log.error("ERROR: " + e.getMessage());
			return -1;
		}
		
		
	}
	
	/**
	 * Adds triggers to the triggers structure by iterating through a list of 
	 * nodes that represent each trigger's different attributes
	 * @param triggersOut Structure of parsed and created trigger data objects
	 * @param triggersNodeList List of child nodes in the triggers node element
	 * @param discoveryRuleName Name of the discovery rule these triggers belong to, if applicable
	 */
	protected void addTriggers(List<Trigger> triggersOut, NodeList triggersNodeList, String discoveryRuleName) {
		
		// used to iterate the current trigger entry
		NodeList triggerChildren;
		Trigger toPlace;
		Node triggerField;
		String nodeName;
		Node node;
		
		if (triggersNodeList == null) {
			_log.warn("No triggers found.");
			return;
		}
		
		
		// iterate the parent triggers list
		for (int t = 0; t < triggersNodeList.getLength(); t++) {
			
	    	node = triggersNodeList.item(t);
			
			// Accepts both element names so one method serves template triggers and trigger
			// prototypes. Whitespace text nodes are skipped here.
			if ("trigger".equals(node.getNodeName()) || "trigger_prototype".equals(node.getNodeName())) {
				
				toPlace = new Trigger();
				triggerChildren = node.getChildNodes();
				
				for (int tt = 0; tt < triggerChildren.getLength(); tt++) {
					
					triggerField = triggerChildren.item(tt);
					nodeName = triggerField.getNodeName();
					
					if ("expression".equals(nodeName)) {
						toPlace.setExpression(triggerField.getTextContent());
					}
					
					if ("name".equals(nodeName)) {
						
						// if a discovery rule name was specified, record it; it is prefixed to the trigger name when writing the report.
						if (discoveryRuleName != null) {
							toPlace.setDiscoveryName(discoveryRuleName);
						}
						
						toPlace.setName(triggerField.getTextContent());
					}
					
					if ("description".equals(nodeName)) {
						toPlace.setDescription(triggerField.getTextContent());
					}
					
					if ("priority".equals(nodeName)) {
						// Priority must be an integer; other text throws NumberFormatException.
						toPlace.setSeverity(Integer.parseInt(triggerField.getTextContent()));
					}
					
				}
				
				// Triggers lacking a name or an expression are dropped.
				if (toPlace.getName() != null && toPlace.getExpression() != null) {
					// add the trigger to the list.
					triggersOut.add(toPlace);
				}
				
			}
						
		}
		
	}
	
	/**
	 * Adds items to the items structure by iterating through a list of XML
	 * nodes that represent each item's different attributes.
	 * @param itemsChildren Document fragment that contains items
	 * @param itemMap HashMap of items
	 * @param discoveryName Name of the discovery rule these items are associated with, if applicable
	 * @param linkedApps List that newly created application names are added to
	 */
	
	protected void addItems(NodeList itemsChildren, HashMap<String , List<Item>> itemMap, String discoveryName, List<String> linkedApps) {
		
		// individual items to parse
		NodeList itemFields;
		NodeList itemAppChildren;
		Node itemChild;
		
		// the item structure that will be added to the items structure
		Item toPlace;
		
		// reference variables for current Item Field
		String fieldName;
		String fieldValue;
		
		// iterate through the items that currently exist in the itemsChildren node list
		for (int i = 0; i < itemsChildren.getLength(); i++) {
			
			// An Item is built for every child node, whitespace included, but it is kept only if
			// it lists at least one non-empty application. Items without applications never reach
			// the report.
			toPlace = new Item();
			
			// get list of fields in the current item.
			itemFields = itemsChildren.item(i).getChildNodes();
			
			// Iterate attributes of the item, such as name, key, or collection interval
			for (int j = 0; j < itemFields.getLength(); j++) {
            	  
            	itemChild = itemFields.item(j);
                fieldName = itemChild.getNodeName();
                fieldValue = itemChild.getTextContent();
                
                // assign the item's properties to the Item structure by detecting their names reading their values
                if ("name".equals(fieldName)) {              		
                    // if a discovery rule name was specified, record it; it is prefixed to the item name when writing the report.
                	if (discoveryName != null) {
                		toPlace.setDiscoveryName(discoveryName);
                	}
                	
                    toPlace.setName(fieldValue);
                } else if ("type".equals(fieldName)) {
                    toPlace.setType(Integer.parseInt(fieldValue));
                } else if ("key".equals(fieldName)) {
                    toPlace.setKey(fieldValue);
                } else if ("delay".equals(fieldName)) {  
                    toPlace.setDelay(Integer.parseInt(fieldValue));                                 	      
                } else if("data_type".equals(fieldName)) {
                	toPlace.setDataType(Integer.parseInt(fieldValue));
                }else if ("value_type".equals(fieldName)) {                  	
                	toPlace.setValueType(Integer.parseInt(fieldValue));
                } else if ("description".equals(fieldName)) {                    	
                    toPlace.setDescription(fieldValue);
                } else if ("history".equals(fieldName)) {                  
                    toPlace.setHistory(Integer.parseInt(fieldValue));
                } else if ("trends".equals(fieldName)) {  
                    toPlace.setTrends(Integer.parseInt(fieldValue));		
                }
                
                // if an applications field was detected, map the item to
                // these listed application names
                if ("applications".equals(fieldName)) {  
                	// discover all of the application keys the item is associated with.
                	itemAppChildren = itemChild.getChildNodes();
                	
                	// Iterate the applications this item is associated with and add it as an array entry under the relevant HashMap keys.		                	
                	for (int appIndex = 0; appIndex < itemAppChildren.getLength(); appIndex++) {
                				
                		String app = itemAppChildren.item(appIndex).getTextContent().trim();
                		
                		// if the application doesn't already exist, create it!
                		if (!app.isEmpty()) {
                			// Applications not declared in the applications section are created
                			// here and recorded in linkedApps.
                			if (!itemMap.containsKey(app)) {
                				itemMap.put(app, new ArrayList<Item>());
                				linkedApps.add(app);
                			}
                			
                			// add the item to the application.		            				
                			itemMap.get(app).add(toPlace);	
                		}              
                	}
                }
			}
		}
	}
	
	/**
	 * This method replaces macros in item names with values listed in the key 
	 * @param toPlace Reference item object that is currently being edited
	 */
	protected void replaceMacrosInName(Item toPlace) {
		
		// getting the item key and its name
		String key = toPlace.getKey();
		String name = toPlace.getName();
		
		/* 
		 * sample key: system.run[values,location,"num",start,end]
		 * what we want: values,location,"num", etc.   
		 */
		String macroText = null;
		
		if (key != null && name != null) {
			
			// When there is no '[', indexOf gives -1, so st becomes 0 and the check below leaves
			// the name unchanged.
			int st = key.indexOf('[') + 1;
			int end = key.lastIndexOf(']');
			
			if (!(st == 0 || end == -1)) {
				// extract the portion between the brackets using substring.            		
				macroText = key.substring(st, end);
				String[] arguments = null;
				
				if ("".equals(macroText)) {
					arguments = new String[0];
				} else {
					// Splits on every comma, including commas inside quotes, and keeps the quotes.
					// With key jmx["obj","attr"], "$2" in the name becomes "attr" with its quotes.
					arguments = macroText.split(",");
				}
				
				
				// Only $1 to $8 are replaced, and only when the key has that many arguments.
				for (int k = 1; k < 9; k++) {
					if ((k-1 < arguments.length) && name.contains("$" + k)) {
						// perform replacements if they are in the string
						name = name.replace("$" + k, arguments[k-1]);
					}
				}
				
				// set the temp name to the actual name.
				toPlace.setName(name);
			}
		} 
	}
	
	/**
	 * This helper method is just here to keep the code neater when extracting
	 * elements from the DOM.
	 * @param element Element to be taken from the XML document's DOM
	 * @param name Element name to get from the provided element
	 * @return String of the node value
	 */
	protected String get(Element element, String name) {
		
		String value = null;
		NodeList matches = element.getElementsByTagName(name);
		
		// return null if a value cannot be found.
		if (matches == null || matches.getLength() <= 0) {
			return value;
		}
		
		NodeList children = matches.item(0).getChildNodes();
		
		if (children == null || children.getLength() <= 0) {
			return value;
		} else {
			// Returns the first child's node value. This is text for a text node, but null if that
			// child is an element.
			value = children.item(0).getNodeValue();
		}
		
		return value;
	}
	
	/**
	 * Translates Zabbix item type integers to human-readable strings
	 * for parsing. The Zabbix API returns item type as an integer number
	 * @param type Item type number
	 * @return String of the item type
	 */
	protected String translateType(int type) {
		
		// Numbers outside 0-17 give "Unknown".
		switch (type) {
			case 0:
				return "Agent";
			case 1:
				return "SNMPv1";
			case 2:
				return "Trapper";
			case 3:
				return "Simple";
			case 4:
				return "SNMPv2";
			case 5:
				return "Internal";
			case 6:
				return "SNMPv3";
			case 7:
				return "Agent(Active)";
			case 8:
				return "Aggregate";
			case 9:
				return "HTTP Test";
			case 10:
				return "External";
			case 11:
				return "Database";
			case 12:
				return "IPMI";
			case 13:
				return "SSH";
			case 14: 
				return "Telnet";
			case 15:
				return "Calculated";
			case 16:
				return "JMX";
			case 17:
				return "SNMP Trap";
			default:
				return "Unknown";
		}
	}
	
	protected String translateSeverity(int severity) {
		
		switch (severity) {
		case 0:
			return "Not classified";
		case 1:
			return "Information";
		case 2:
			return "Warning";
		case 3:
			return "Average";
		case 4: 
			return "High";
		case 5:
			return "Disaster";
		default:
			// Out-of-range severities are shown as "Not classified", the same as 0.
			return "Not classified";
		}
		
	}
	
	/**
	 * This method converts a trigger severity integer to the color
	 * that will be displayed; it is used to generate the html
	 * @param severity Trigger severity number
	 * @return Hex color code without the leading '#'
	 */
	
	protected String translateSeverityColor(int severity) {
		
		switch (severity) {
		case 0:
			return "DBDBDB";
		case 1:
			return "D6F6FF";
		case 2:
			return "FFF6AA";
		case 3:
			return "FFB689";
		case 4: 
			return "FF9999";
		case 5:
			return "FF3838";
		default:
			// Out-of-range severities share the grey color used for 0.
			return "DBDBDB";
		}
		
	}
	
	
	
	/**
	 * This method extracts information from a JMX key string 
	 * (if one exists) and inserts it into the description to provide some 
	 * insight into how the item is getting its data.
	 * @param key JMX item key
	 * @return Description of the object and attribute, or null if the key has none
	 */
	protected String translateJMX(String key) {
		
		// helper variable for getting substring 
		String macroText = null;
		
		if (key != null) {
			
			int st = key.indexOf('[') + 1;
			int end = key.lastIndexOf(']');
			
			if (!(st == -1 || end == -1)) {
				// extract the portion between the brackets using sub string.            		
				macroText = key.substring(st, end);
			} else {
				return null;
			}
		} else {
			return null;
		}
		
		// Splits at the last comma so commas inside the object name survive. For example
		// jmx["java.lang:type=Memory","HeapMemoryUsage.used"] gives object java.lang:type=Memory
		// and attribute HeapMemoryUsage.used.
		String object = macroText.substring(0, macroText.lastIndexOf(','));
		String attribute = macroText.substring(macroText.lastIndexOf(',')+1, macroText.length());
		
		// get rid of quotation marks
		object = object.replaceAll("\"", "");
		attribute = attribute.replaceAll("\"", "");
		
		// concatenate everything into an enriched description of the key.
		
		return String.format("Object: %s%nAttribute: %s%n%nJolokia Example:%n%s", object, attribute, getJolokiaExample(object, attribute));
			
	}
	
	// Build an example URL that could return the same data from Jolokia
	protected String getJolokiaExample(String objectName, String attribute) {
		// Dots in the attribute become path segments, while the object name is kept as is.
		// HeapMemoryUsage.used gives /jolokia/read/java.lang:type=Memory/HeapMemoryUsage/used.
		return String.format("/jolokia/read/%s/%s", objectName, attribute.replaceAll("\\.","/"));
	}
	
	/**
	 * This method takes in a string and replaces all instances of \n with <br/>
	 * HTML linebreak tags.  Line breaks are generated in the HTML file, but 
	 * have to be added directly with the content string.
	 * @param s Text to convert
	 * @return Text with HTML line breaks, or s itself if null or empty
	 */
	protected String switchHtmlLinebreaks(String s) {
		
		// ensure that a valid parameter was provided.
		if (s == null || s.isEmpty()) {
			return s;
		}
		
		// The pattern is a literal newline; "\r" characters are left in place.
		return s.replaceAll("\n", "<br/>");
	}
	
	/**
	 * Encodes HTML special characters so that text is shown as written.
	 * @param s Text to encode
	 * @return Encoded text, or null if s is null
	 */
	private static String escapeHtml(String s) {
		// A null result prints as "null" when concatenated into the page.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			// '&' must be encoded so existing entities are shown literally rather than
			// interpreted.
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// metadata about the zabbix template
	private static String _zabbixVersion = null;
	private static String _exportDate = null;
	private static String _templateName = null;
	
	// logging properties
	private static final Logger _log = Logger.getLogger(TemplateParser.class);
	
}
