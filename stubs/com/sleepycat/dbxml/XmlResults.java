/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

import java.util.Iterator;
import java.util.List;

/**
 * The items of a query result, read once.
 */
public class XmlResults {
    private final Iterator<XmlValue> values;

    XmlResults(List<XmlValue> values) {
        this.values = values.iterator();
    }

    /** The next item, or null after the last. */
    public XmlValue next() {
        return values.hasNext() ? values.next() : null;
    }

    public void delete() {
    }
}
