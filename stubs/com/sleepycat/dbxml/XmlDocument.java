/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

/**
 * A named document of a container.
 */
public class XmlDocument {
    final String name;
    String content;

    XmlDocument(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
