/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.DatabaseType;
import com.sleepycat.db.Environment;
import com.sleepycat.db.Transaction;
import com.sleepycat.db.TransactionConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the containers of one Berkeley DB environment: each container is a transactional
 * database file of that name in the environment's home.
 */
public class XmlManager {
    private final Environment environment;
    private final boolean adoptEnvironment;
    private final Map<String,XmlContainer> containers = new HashMap<String,XmlContainer>();

    public XmlManager(Environment environment, XmlManagerConfig config) {
        this.environment = environment;
        this.adoptEnvironment = config.adoptEnvironment;
    }

    public XmlTransaction createTransaction() throws XmlException {
        return createTransaction(null, null);
    }

    public XmlTransaction createTransaction(Transaction parent, TransactionConfig config) throws XmlException {
        try {
            return new XmlTransaction(environment.beginTransaction(parent, config));
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
    }

    public XmlQueryContext createQueryContext() {
        return new XmlQueryContext();
    }

    /** 0 when there is no container of that name, 1 when there is. */
    public int existsContainer(String name) throws XmlException {
        try {
            // Any file with that name in the environment's home counts as a container and gives 1.
            // Berkeley DB XML instead returns 0 or the container's type.
            return new File(environment.getHome(), name).exists() ? 1 : 0;
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
    }

    public XmlContainer createContainer(String name, XmlContainerConfig config) throws XmlException {
        if (existsContainer(name) != 0) {
            throw new XmlException(XmlException.CONTAINER_EXISTS, "Container exists: " + name);
        }
        return open(name, config, true);
    }

    public XmlContainer openContainer(String name, XmlContainerConfig config) throws XmlException {
        return open(name, config, config.allowCreate);
    }

    private XmlContainer open(String name, XmlContainerConfig config, boolean create) throws XmlException {
        XmlContainer container = new XmlContainer(name, openDatabase(name, config.transactional, create));
        containers.put(name, container);
        return container;
    }

    Database openDatabase(String name, boolean transactional, boolean create) throws XmlException {
        DatabaseConfig config = new DatabaseConfig();
        config.setType(DatabaseType.BTREE);
        config.setTransactional(transactional);
        config.setAllowCreate(create);
        try {
            return environment.openDatabase(null, name, null, config);
        } catch (FileNotFoundException e) {
            throw new XmlException(XmlException.CONTAINER_NOT_FOUND, "Container not found: " + name);
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
    }

    /**
     * An open container of that name, opened when there is none: transactional or not as the
     * environment is.
     */
    XmlContainer container(String name) throws XmlException {
        XmlContainer container = containers.get(name);
        if (container != null && container.isOpen()) {
            return container;
        }
        XmlContainerConfig config = new XmlContainerConfig();
        try {
            config.setTransactional(environment.getConfig().getTransactional());
        } catch (DatabaseException e) {
            throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
        }
        return open(name, config, false);
    }

    /**
     * The query context is ignored here and in execute, so a timeout set on it never stops a
     * query. Berkeley DB XML applies the context's settings.
     */
    public XmlQueryExpression prepare(XmlTransaction txn, String query, XmlQueryContext context) throws XmlException {
        return new XmlQueryExpression(this, txn, query);
    }

    public XmlResults query(XmlTransaction txn, String query, XmlQueryContext context, XmlDocumentConfig config) throws XmlException {
        return prepare(txn, query, context).execute(context, config);
    }

    /** Closes the containers, and the environment when it was adopted. */
    public void close() throws XmlException {
        for (XmlContainer container : containers.values()) {
            container.close();
        }
        containers.clear();
        if (adoptEnvironment) {
            try {
                environment.close();
            } catch (DatabaseException e) {
                throw new XmlException(XmlException.DATABASE_ERROR, e.getMessage());
            }
        }
    }
}
