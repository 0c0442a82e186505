/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.Transaction;

/**
 * A Berkeley DB transaction.
 */
public class XmlTransaction {
    final Transaction transaction;

    XmlTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public void commit() throws XmlException {
        try {
            transaction.commit();
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
    }

    public void abort() throws XmlException {
        try {
            transaction.abort();
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
    }
}
