/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

/**
 * One item of a query result.
 */
public class XmlValue {
    private final String value;

    XmlValue(String value) {
        this.value = value;
    }

    /** The item's text: a node serialized, an atomic value as a string. */
    public String asString() {
        return value;
    }
}
