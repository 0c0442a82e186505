package gov.velvetro.xpathsearch.cache.xmldb;

import com.sleepycat.db.Environment;
import com.sleepycat.db.EnvironmentConfig;
import com.sleepycat.db.LockDetectMode;
import com.sleepycat.db.LockMode;
import com.sleepycat.db.TransactionConfig;
import com.sleepycat.dbxml.XmlContainer;
import com.sleepycat.dbxml.XmlContainerConfig;
import com.sleepycat.dbxml.XmlDocumentConfig;
import com.sleepycat.dbxml.XmlManager;
import com.sleepycat.dbxml.XmlManagerConfig;
import com.sleepycat.dbxml.XmlQueryContext;
import com.sleepycat.dbxml.XmlResults;
import com.sleepycat.dbxml.XmlTransaction;
import com.sleepycat.dbxml.XmlValue;

import java.io.File;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A thin wrapper over the DB XML Persist package. 
 * This class manages a XMLManager instance (and therefore, a
 * BDB Environment instance) and a single XMLContainer.
 */
public class XMLDB {

/**
 * Singleton factory for creating XMLDB objects. Only one XmlManager is created;
 * a background thread is used to detect deadlocks.
 */
public static class XMLDBFactory {
    
	static private XmlManager factoryXmlManager = null;
	static private LockDetector lockDetector = null;
	static private String dbPath = System.getProperty("XMLDB.home", System.getProperty("user.dir")) + "/db";
	static private XMLDBFactory instance = null;
	
	static class LockDetector extends Thread {
		private Environment env;
		private boolean terminate;
		LockDetector(Environment env) {
			this.env = env;
			this.terminate = false;
			start();
		}
		public void terminate() {
			terminate = true;
		}
		public void run() {
			try {
				while (!terminate) {
					env.detectDeadlocks(LockDetectMode.DEFAULT);
					Thread.sleep(500);
				}
			} catch (Exception ex) {
			}
		}	
	};

	/**
	 * Get lone instance of the factory
	 * @return instance of XMLDBFactory
	 * @throws Exception
	 */
	public static XMLDBFactory getInstance() throws Exception {
		if (instance == null) {
			instance = new XMLDBFactory();
		}
		return instance;
	}

	/**
	 * Initialize XMLManager for transactional operation
	 * @throws Exception
	 */
	private XMLDBFactory() throws Exception {
		EnvironmentConfig envConfig = new EnvironmentConfig();
        File envFile = new File(dbPath);

        envConfig.setAllowCreate(true);
        envConfig.setInitializeCache(true);
        envConfig.setInitializeLocking(true);
        envConfig.setInitializeLogging(true);
        envConfig.setTransactional(true);
        envConfig.setThreaded(true);
        envConfig.setMaxLocks(20000);
        
        Environment env = new Environment(envFile, envConfig);

        XmlManagerConfig managerConfig = new XmlManagerConfig();
        managerConfig.setAdoptEnvironment(true);
        factoryXmlManager = new XmlManager(env, managerConfig);
        
        // Create second thread to detect deadlocks
	    lockDetector = new LockDetector(env);
	}
	
	/**
	 * Close XMLDB factory.
	 */
	public void close() {
		try {
			instance = null;
			if (factoryXmlManager != null) factoryXmlManager.close();
			if (lockDetector != null) lockDetector.terminate();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Create a XMLDB with given name. An exception will be thrown if database already exists.
	 * @param purpose a name for the database, must be unique among all databases
	 * @param timestamp a data item to append to purpose name to assure uniqueness, typically a long
	 * @return XMLDB instance representing the database
	 * @throws Exception
	 */
	public XMLDB create(String purpose, Object timestamp) throws Exception {
		return new XMLDB(factoryXmlManager, purpose + timestamp.toString(), true);
	}
	
	/**
	 * Retrieve an existing XMLDB
	 * @param purpose a name for the database, must be unique among all databases
	 * @param timestamp a data item to append to purpose name to assure uniqueness, typically a long
	 * @return XMLDB instance representing the database
	 * @throws Exception
	 */
	public XMLDB open(String purpose, Object timestamp) throws Exception {
		return new XMLDB(factoryXmlManager, purpose + timestamp.toString(), false);
	}
	
	/**
	 * TODO: Return an array of XMLDBs identified by the purpose parameter
	 * @param purpose the name of XMLDBs to retrieve 
	 * @return an array of XMLDB
	 */
	public XMLDB[] list(String purpose) {
		return null;
	}
	
	/**
	 * TODO: Create and run a query on a set of XMLDBs specified by the xpath parameter
	 * @param xpath the query to run
	 * @return string representing the result
	 */
	public String query(String xpath) {
		return null;
	}

	/**
	 * Retrieve the XmlManager instance used to manage all DB XML environments and containers
	 */
	public static XmlManager getXmlManager() {
		try {
			getInstance();
		} catch (Exception ex) {
			System.err.println("Could not get XmlManager instance.");
			throw new IllegalStateException(ex);
		}
		return factoryXmlManager;
	}
	
} // End: XMLDBFactory

	private String dbName;
	
	/**
	 * DB XML XmlManger responsible for the DB XML environment and all its containers.
	 */
	private XmlManager xmlManager;
	
	/**
	 * Container 
	 */
	private XmlContainer myContainer;
	
	/**
	 * DB will automatically name each document inserted with a unique name.
	 */
	private XmlDocumentConfig docCfg;
	
	/**
	 * CTOR is protected to assure only XMLDBFactory can be used to
	 * get access to this class.
	 * @param xmlManager DB XML manager responsible for managing transactions within environments and containers
	 * @param dbName name of container, must be unique across all databases
	 * @param create if true, container is to be created, if opening pass in false
	 * @throws Exception
	 */
	protected XMLDB(XmlManager xmlManager, String dbName, boolean create) throws Exception {
		this.xmlManager = xmlManager;
		XmlContainerConfig config = new XmlContainerConfig();
	    config.setAllowCreate(false);
	    config.setTransactional(true);
	    docCfg = new XmlDocumentConfig();
	    docCfg.setGenerateName(true);

		if (create) {
			synchronized(this) {
				myContainer = xmlManager.createContainer(dbName, config);
			}
		} else {
			myContainer = xmlManager.openContainer(dbName, config);
		}
		this.dbName = dbName;
	}
	
	/**
	 * Add the given document to the container within a transaction
	 */
	public void add(String strDoc) throws Exception {
	    XmlTransaction txn = xmlManager.createTransaction();
		boolean success = false;
		try {
	        myContainer.putDocument(txn, "tmElement", strDoc, null, docCfg);
			success = true;
		} finally {
			if (success) {
		        txn.commit();
		    } else {
		        txn.abort();
		    }
		}
	}
	
	
	/**
	 * Write query results to the writer, enforcing a limit on the output size
	 */
	public void processResults(XmlResults results, Writer s) throws Exception {
		if (results == null) return;
	    XmlValue value = results.next();
	    char[] buffer = new char[10000];
	    int bytesin;
	    int length = 0;
	    
	    while (value != null) {
	    	StringReader sr = new StringReader(value.asString());
    		while ((bytesin = sr.read(buffer)) > 0 ) {
    			s.write(buffer, 0, bytesin);
    			length += bytesin;
    			assertLimit(length);
    		}
            value = results.next();
	    }
	}

	/**
	 * Enforce limit on size of document returned
	 * @param length size of document in characters
	 * @throws Exception if document is larger than 20Mb
	 */
	private void assertLimit(int length) throws Exception {
		if (length > 20000000) {
			throw new Exception ("Output document has exceeded allowed length of 20Mb");
		}	
	}

	/**
	 * Find the elements of this container based on xpath and dates
	 * @param xpath the extended xpath to use for this query
	 * @param out the writer to write the output to
	 * @param start the earliest date to limit query
	 * @param end the latest date that query is limited to
	 * @param params macro substitutions
	 * @throws Exception if the query fails
	 */
	public void find(String xpath, Writer out, long start, long end, Map params) throws Exception {
		
	    // Add needed elements to the xpath string 
	    String strQuery = xpath.replaceAll("_doc_", "collection('" + dbName + "')" );
	    if (end == 0) end = (System.currentTimeMillis()/1000L);
	    strQuery = strQuery.replaceAll("_start_", Long.toString(start));
	    strQuery = strQuery.replaceAll("_end_", Long.toString(end));
	    
	    // Do substitution on parameters
	    if (params != null) {
		    Iterator it = params.keySet().iterator();
		    while (it.hasNext()) {
		    	Object key = it.next();
		    	String[] values = (String[]) params.get(key);
		    	strQuery = strQuery.replaceAll("_" + key + "_", Matcher.quoteReplacement(values[0]));
		    }
	    }
    
	    System.out.println(strQuery);
	    
	    // Create a context that defines the parameters of the query
	    XmlQueryContext queryCxt = xmlManager.createQueryContext();

	    // Limit the query run time
	    queryCxt.setQueryTimeoutSeconds(100);

	    // Read only committed data
	    XmlDocumentConfig cfg = new XmlDocumentConfig();
	    cfg.setLockMode(LockMode.READ_COMMITTED);
	    
	    // Initialize transaction configuration for query
	    TransactionConfig txnCfg = new TransactionConfig();
	    txnCfg.setReadCommitted(true);
	    XmlTransaction txn = xmlManager.createTransaction(null, txnCfg);
		boolean success = false;
		XmlResults results = null;
		try {
		    // run the query
		    results = xmlManager.query(txn, strQuery, queryCxt, cfg);
		    // Write output to the given writer
		    processResults(results, out);
			success = true;
		} finally {
			if (results != null) results.delete();
			if (success) {
		        txn.commit();
		    } else {
		        txn.abort();
		    }
		}
	}

	/**
	 * Close this container
	 */
	public void close() {
		try {
			myContainer.close();
		} catch (Exception ex) {
		}
	}
	
	public static void main(String argv[]) throws Exception {
		
		try {
			XMLDB db = XMLDBFactory.getInstance().create("test1", "1234");
			db.add("<data>DATA</data>");
			db.close();
		} finally {
			XMLDBFactory.getInstance().close();
		}
	}	
}
