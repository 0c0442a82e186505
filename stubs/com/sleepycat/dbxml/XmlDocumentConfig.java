/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

import com.sleepycat.db.LockMode;

/**
 * Settings for putting and reading documents.
 */
public class XmlDocumentConfig {
    boolean generateName;
    LockMode lockMode;

    /** With true, each document put gets a new name made from the one given. */
    public void setGenerateName(boolean generateName) {
        this.generateName = generateName;
    }

    /** How documents are read by queries. */
    public void setLockMode(LockMode lockMode) {
        this.lockMode = lockMode;
    }
}
