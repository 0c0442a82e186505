/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

/**
 * Settings of a container.
 */
public class XmlContainerConfig {
    boolean allowCreate;
    boolean transactional;

    /** With true, opening a missing container creates it. */
    public void setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
    }

    public void setTransactional(boolean transactional) {
        this.transactional = transactional;
    }
}
