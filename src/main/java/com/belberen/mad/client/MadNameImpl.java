/*
 * Immutable four-part name (group, type, name, optional scope) that orders, hashes and compares
 * equal by all four parts in that order. compareTo walks the parts left to right and stops at the
 * first difference. It uses a null-first string comparison, so a missing scope is allowed. equals
 * accepts any MadName by reading its getters, and hashCode covers the same four fields.
 */
package com.belberen.mad.client;

import java.util.Objects;

/**
 * Immutable MadName. Equality and order cover all four parts; the scope may be null.
 */
public class MadNameImpl implements MadName {
    public MadNameImpl(String group, String type, String name, String scope) {
        _group = group;
        _type = type;
        _name = name;
        _scope = scope;
    }
    
    /**
     * The three-part form leaves the scope null, so toString omits the scope part and this name
     * sorts before the same name with any scope.
     */
    public MadNameImpl(String group, String type, String name) {
        this(group, type, name, null);
    }

    @Override
    public String getGroup() {
        return _group;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getScope() {
        return _scope;
    }

    @Override
    public int compareTo(MadName o) {
        int result = compare(_group, o.getGroup());
        if (result == 0) {
            result = compare(_type, o.getType());
        }
        if (result == 0) {
            result = compare(_name, o.getName());
        }
        if (result == 0) {
            result = compare(_scope, o.getScope());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_group, _type, _name, _scope);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MadName)) {
            return false;
        }
        MadName other = (MadName) obj;
        return Objects.equals(_group, other.getGroup()) &&
               Objects.equals(_type, other.getType()) &&
               Objects.equals(_name, other.getName()) &&
               Objects.equals(_scope, other.getScope());
    }

    /**
     * group:type=...,name=...[,scope=...]; unique per name, it serves as the Quartz job key.
     */
    @Override
    public String toString() {
        return _group + ":type=" + _type + ",name=" + _name +
            (_scope == null ? "" : ",scope=" + _scope);
    }
    
    /**
     * Nulls sort first.
     */
    private static int compare(String a, String b) {
        // Example: compare(null, "a") is -1, compare("a", null) is 1 and compare(null, null) is 0;
        // two non-null values use String natural order, which is case-sensitive.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
    
    private final String _group;
    private final String _type;
    private final String _name;
    private final String _scope;
}
