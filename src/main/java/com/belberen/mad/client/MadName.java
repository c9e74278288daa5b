package com.belberen.mad.client;

/**
 * Mad Name
 */
public interface MadName extends Comparable<MadName> {
    /**
     * Retrieve the group
     * @return The group for this mad name
     */
    public String getGroup();
    
    /**
     * Retrieve the type
     * @return The type for this mad name
     */
    public String getType();

    /**
     * Retrieve the name
     * @return The name for this mad name
     */
    public String getName();

    /**
     * Retrieve the scope
     * @return The scope for this mad name can be null
     */
    public String getScope();
}
