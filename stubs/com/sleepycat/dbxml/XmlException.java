/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

/**
 * A failed XML database operation, with its error code.
 */
public class XmlException extends Exception {
    public static final int DATABASE_ERROR = 1;
    public static final int CONTAINER_EXISTS = 2;
    public static final int CONTAINER_NOT_FOUND = 3;
    public static final int DOCUMENT_NOT_FOUND = 11;
    public static final int UNIQUE_ERROR = 14;
    public static final int QUERY_EVALUATION_ERROR = 20;

    private final int errorCode;

    public XmlException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
