/*
 * Mutable holder for one Zabbix template item or item prototype, filled one field at a time
 * through its setters and read back afterwards. Unset numeric fields stay 0 and unset strings stay
 * null until a setter runs, so readers must allow for missing values.
 */
package com.belberen.mad.zabbix.xmlparser;

public class Item {
    
    protected String getName() {
        return _name;
    }
    
    protected void setName(String name) {
        _name = name;
    }
    
    // Zabbix item type number
    protected int getType() {
        return _type;
    }
    
    protected void setType(int type) {
        _type = type;
    }
    
    protected String getKey() {
        return _key;
    }
    
    protected void setKey(String key) {
        _key = key;
    }
    
    protected int getDelay() {
        return _delay;
    }
    
    /**
     * The value given as the poll interval is stored as the delay and shown in the report as the
     * collection interval in seconds.
     */
    protected void setDelay(int pollInterval) {
        _delay = pollInterval;
    }
    
    protected int getHistory() {
        return _history;
    }
    
    protected void setHistory(int history) {
        _history = history;
    }
    
    protected int getTrends() {
        return _trends;
    }
    
    protected void setTrends(int trends) {
        _trends = trends;
    }
    
    protected String getDescription() {
        return _description;
    }
    
    protected void setDescription(String description) {
        _description = description;
    }
    
    public int getValueType() {
		return _valueType;
	}
    
	public void setValueType(int valueType) {
		_valueType = valueType;
	}
	
	public int getDataType() {
		return _dataType;
	}
	
	public void setDataType(int dataType) {
		_dataType = dataType;
	}
    
    public boolean isPrototype() {
		return _isPrototype;
	}

	public void setPrototype(boolean isPrototype) {
		_isPrototype = isPrototype;
	}

	public String getDiscoveryName() {
		return _discoveryName;
	}

	public void setDiscoveryName(String discoveryName) {
		_discoveryName = discoveryName;
	}

	private String _name;
    private String _key;
    private int _type;
    private int _delay;
    private int _history;
    private int _trends;
    private int _valueType;
    private int _dataType;
    private String _description;
    private boolean _isPrototype = false;
    /**
     * Null means the item belongs to no discovery rule; when set, the report prefixes the item
     * name with this rule name.
     */
    private String _discoveryName = null;
}
