/*
 * Holds one trigger's name, description, expression, discovery name and numeric severity, set and
 * read through accessors. A nested comparator orders triggers by severity.
 */
package com.belberen.mad.zabbix.xmlparser;

import java.util.Comparator;

/**
 * Holds information on a trigger
 */

public class Trigger {

	/**
	 * Sorts in ascending severity, so a trigger with severity 2 comes before one with 4, and equal
	 * severities compare as 0.
	 */
	public static class TriggerSeverityComparator implements Comparator<Trigger> {
		@Override
		public int compare(Trigger t1, Trigger t2) {
			return Integer.valueOf(t1.getSeverity()).compareTo(Integer.valueOf(t2.getSeverity()));
		}
	}

	protected String getExpression() {
		return _expression;
	}

	protected void setExpression(String expression) {
		this._expression = expression;
	}

	protected String getName() {
		return _name;
	}

	protected void setName(String name) {
		this._name = name;
	}

	protected String getDescription() {
		return _description;
	}

	protected void setDescription(String description) {
		this._description = description;
	}

	public String getDiscoveryName() {
		return _discoveryName;
	}

	public void setDiscoveryName(String discoveryName) {
		this._discoveryName = discoveryName;
	}

	public int getSeverity() {
		return _severity;
	}

	public void setSeverity(int severity) {
		this._severity = severity;
	}

	private String _name;
	private String _description;
	private String _expression;
	/**
	 * Stays null unless setDiscoveryName is called.
	 */
	private String _discoveryName = null;
	private int _severity;
}
