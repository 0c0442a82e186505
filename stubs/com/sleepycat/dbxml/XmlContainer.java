/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

import com.sleepycat.db.Cursor;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseEntry;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.LockMode;
import com.sleepycat.db.OperationStatus;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A container: a Berkeley DB database that holds documents by name. A closed container can't be
 * used any more, and closing it twice does no harm.
 */
public class XmlContainer {
    private final String name;
    private Database database;

    XmlContainer(String name, Database database) {
        this.name = name;
        this.database = database;
    }

    private Database database() throws XmlException {
        if (database == null) {
            throw new XmlException(XmlException.DATABASE_ERROR, "Container is closed: " + name);
        }
        return database;
    }

    boolean isOpen() {
        return database != null;
    }

    private static DatabaseEntry entry(String text) {
        return new DatabaseEntry(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(DatabaseEntry entry) {
        return new String(entry.getData(), entry.getOffset(), entry.getSize(), StandardCharsets.UTF_8);
    }

    /** Reads the document without keeping its lock, so that another transaction may add it. */
    public XmlDocument getDocument(XmlTransaction txn, String docName) throws XmlException {
        return new XmlDocument(docName, read(txn, docName, LockMode.READ_COMMITTED));
    }

    String read(XmlTransaction txn, String docName, LockMode lockMode) throws XmlException {
        DatabaseEntry data = new DatabaseEntry();
        try {
            if (database().get(txn == null ? null : txn.transaction, entry(docName), data, lockMode) != OperationStatus.SUCCESS) {
                throw new XmlException(XmlException.DOCUMENT_NOT_FOUND, "Document not found: " + docName);
            }
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
        return text(data);
    }

    /** The documents by name. */
    Map<String,String> readAll(XmlTransaction txn, LockMode lockMode) throws XmlException {
        Map<String,String> documents = new LinkedHashMap<String,String>();
        try {
            Cursor cursor = database().openCursor(txn == null ? null : txn.transaction, null);
            try {
                DatabaseEntry key = new DatabaseEntry();
                DatabaseEntry data = new DatabaseEntry();
                while (cursor.getNext(key, data, lockMode) == OperationStatus.SUCCESS) {
                    documents.put(text(key), text(data));
                }
            } finally {
                cursor.close();
            }
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
        return documents;
    }

    /** Adds a new document and returns its name; a name in use is an error. */
    public String putDocument(XmlTransaction txn, String docName, String content, XmlUpdateContext context,
                              XmlDocumentConfig config) throws XmlException {
        String stored = config != null && config.generateName ? docName + "_" + UUID.randomUUID() : docName;
        try {
            if (database().putNoOverwrite(txn.transaction, entry(stored), entry(content)) != OperationStatus.SUCCESS) {
                throw new XmlException(XmlException.UNIQUE_ERROR, "Document exists: " + stored);
            }
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
        return stored;
    }

    /** Replaces the content of a document read with getDocument. */
    public void updateDocument(XmlTransaction txn, XmlDocument document, XmlUpdateContext context) throws XmlException {
        read(txn, document.name, LockMode.RMW);
        try {
            database().put(txn.transaction, entry(document.name), entry(document.content));
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
    }

    public void close() throws XmlException {
        if (database != null) {
            try {
                database.close();
            } catch (DatabaseException e) {
                throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
            } finally {
                database = null;
            }
        }
    }
}
