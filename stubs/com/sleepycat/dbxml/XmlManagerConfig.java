/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

/**
 * Settings of an XmlManager.
 */
public class XmlManagerConfig {
    boolean adoptEnvironment;

    /** With true, closing the manager closes its environment. */
    public void setAdoptEnvironment(boolean adoptEnvironment) {
        this.adoptEnvironment = adoptEnvironment;
    }
}
