package com.belberen.mad.protocol;

/**
 * This invalid metric name exception is raised because of a metric
 * name that will make the JMX MBean server fail due to the naming rules
 * for metrics. 
 *
 */
public class InvalidMetricNameException extends RuntimeException {
    
    /**
     * Generated serial version
     */
    private static final long serialVersionUID = 5380336858913468367L;
    
    private final String _group;
    private final String _type;
    private final String _name;
    private final String _scope;
    
    /**
     * The constructor to create the exception based on
     * an invalid {@link MetricName}.
     * @param group metric group
     * @param type metric type
     * @param name metric name
     * @param scope metric scope
     */
    public InvalidMetricNameException(String group, String type, String name, String scope) {
        this._group = group;
        this._type = type;
        this._name = name;
        this._scope = scope;
    }
    
    /**
     * @return the metric group the caused the exception
     */
    public String getGroup() {
        return _group;
    }
    
    /**
     * @return the metric type the caused the exception
     */
    public String getType() {
        return _type;
    }
    
    /**
     * @return the metric name the caused the exception
     */
    public String getName() {
        return _name;
    }
    
    /**
     * @return the metric scope the caused the exception
     */
    public String getScope() {
        return _scope;
    }
    
    @Override
    public String toString() {
        return "{group = " + _group + ", type = " + _type + ", name =" + _name + ", scope =" + _scope + "}";
    }
}
