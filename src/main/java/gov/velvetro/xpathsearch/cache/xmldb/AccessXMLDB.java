/*
 * Stores and queries XML documents in named containers of the DB XML library. update() and add()
 * each run in their own transaction, committing when the work succeeds and aborting otherwise.
 * query() runs a prepared XQuery under a read-committed transaction with a 100 second timeout and
 * joins the results into one string. getContainer() caches open containers in a static map, and
 * each operation closes its container at the end, which also drops it from the cache, so the next
 * call opens it afresh. The configuration objects are built lazily once and then shared.
 */
package gov.velvetro.xpathsearch.cache.xmldb;

import com.sleepycat.db.LockMode;
import com.sleepycat.db.TransactionConfig;
import com.sleepycat.dbxml.XmlContainer;
import com.sleepycat.dbxml.XmlContainerConfig;
import com.sleepycat.dbxml.XmlDocument;
import com.sleepycat.dbxml.XmlDocumentConfig;
import com.sleepycat.dbxml.XmlException;
import com.sleepycat.dbxml.XmlManager;
import com.sleepycat.dbxml.XmlQueryContext;
import com.sleepycat.dbxml.XmlQueryExpression;
import com.sleepycat.dbxml.XmlResults;
import com.sleepycat.dbxml.XmlTransaction;
import com.sleepycat.dbxml.XmlValue;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;

public class AccessXMLDB
{
   private static XmlContainerConfig containerCfg = null;
   private static XmlDocumentConfig docConfig = null;
   private static XmlDocumentConfig lockedDocConfig = null;
   private static TransactionConfig txnConfig = null;

   /**
    * Open containers by name. getContainer() fills the map and close() removes entries, both under
    * the class lock.
    */
   private static HashMap<String,XmlContainer> XmlContainerMap = new HashMap<String,XmlContainer>();

   /**
    * Replaces the content of an existing document within one transaction. When the document is not
    * found it falls back to add(), which runs in its own transaction; any other error is thrown.
    */
   public static void update(String content, String docName, String collectionName)
   throws Exception
   {
      XmlManager mgr = XMLDB.XMLDBFactory.getXmlManager();
      // One transaction covers both reading the document and writing it back.
      XmlTransaction txn = mgr.createTransaction();
      boolean getOK = false;
      try 
      {
         XmlContainer tmpContainer = getContainer(collectionName);
         XmlDocument tmpDoc = tmpContainer.getDocument(txn, docName);
           //update the document
         tmpDoc.setContent(content);

           //reinsert the document
         tmpContainer.updateDocument(txn, tmpDoc, null);
         getOK=true;
      }
      catch (XmlException e)
      {
         // the document does not exist yet, so add it instead
         if (e.getErrorCode() == XmlException.DOCUMENT_NOT_FOUND)
         {
            // add() runs in its own transaction, apart from the one opened here; this finally
            // block then aborts the unused transaction and closes the container again, reopening
            // it through getContainer() to do so.
            add(content, docName, collectionName);
            return;
         }
         else
         {
            System.err.println("Could not update document.");
            e.printStackTrace();
            throw e;
         }
      }
      finally
      {
          if (getOK) { txn.commit(); }
          else { txn.abort(); }

           closeContainer(collectionName);
      }
   }

   /**
    * Stores content as a new document named docName in one transaction; getContainer() creates the
    * container when it is missing. On failure the transaction is aborted and the error passes to
    * the caller, and the container is closed either way.
    */
   public static void add(String content,String docName, String collectionName)
   throws Exception
   {
      XmlManager mgr = XMLDB.XMLDBFactory.getXmlManager();
      XmlTransaction txn = mgr.createTransaction();
      boolean createOK = false;
      try 
      {
         XmlContainer tmpContainer = getContainer(collectionName);
         tmpContainer.putDocument(txn, docName, content,null,getDocConfig());
         createOK = true;
      }
      finally
      {
         if (createOK) { txn.commit(); }
         else { txn.abort(); }
          closeContainer(collectionName);
      }

   }

   /**
    * Streams every result value to w in chunks of up to 10000 chars, keeping a running total
    * across values. Each chunk is written before the total is checked, so exactly 20,000,000 chars
    * are allowed and the call throws only after more than that have been written. A null results
    * does nothing.
    */
   public static void processResults(XmlResults results, Writer w)
   throws Exception
   {
      if (results == null) return;
      XmlValue value = results.next();
      int linelen = 10000;
      char[] line = new char[linelen];
      int len     = 0;
      while (value != null) 
      {
         Reader r = new StringReader(value.asString());
         int charsRead = 0;
         while ((charsRead = r.read(line)) > 0)
         {
             w.write(line,0,charsRead);
         	 len += charsRead;
         	 assertLimit(len);
         }
         value = results.next();
      }
   }
   /**
    * Puts a newline before each value, so the values "a" and "b" give "\na\nb", and no values give
    * an empty string.
    */
   public static String processResults(XmlResults results)
   throws Exception
   {
      XmlValue value = results.next();
      StringBuilder s = new StringBuilder();

      while (value != null) 
      {
         s.append("\n");
         s.append(value.asString());
         value = results.next();
      }
      return s.toString();
   }



   private static void assertLimit(int len)
   throws Exception
   {
   	if (len > 20000000) throw new Exception("Output document has exceeded allowed length of 20Mb");
   }

   /**
    * Prints the query to standard error, then prepares and runs it in a read-committed
    * transaction, reading documents with the read-committed lock mode; the query context limits
    * evaluation to 100 seconds.
    */
   public static String query(String queryExpr, String collectionName)
   throws Exception
   {
      System.err.println(queryExpr);
      XmlManager mgr = XMLDB.XMLDBFactory.getXmlManager();
      XmlQueryContext context = mgr.createQueryContext();
      context.setQueryTimeoutSeconds(100);

      TransactionConfig tCfg = getTransactionConfig();
      XmlTransaction txn = mgr.createTransaction(null,tCfg);
      String result = null;
      XmlQueryExpression expr = null;
      XmlResults results = null;
      boolean queryOK = false;
      try
      {
         // Opening with create false never makes a new container; an error comes back as
         // IllegalStateException.
         openContainer(collectionName);
         expr = mgr.prepare(txn,queryExpr,context);
         results = expr.execute(context, getLockedDocConfig());
         result = processResults(results);
         queryOK = true;
      }
      finally
      {
         // The query handles are released before the transaction ends, and the container is closed
         // after every query, whether it succeeded or not.
         if (expr != null) expr.delete();
         if (results != null) results.delete();
         if (queryOK) { txn.commit(); }
         else { txn.abort(); }
          closeContainer(collectionName);
      }

      return result;
   }

   public static XmlContainer openContainer(String collectionName)
   {
      return getContainer(collectionName,false);
   }


   public static void closeContainer(String collectionName)
   {
      close(collectionName);
   }


   /**
    * Closes the container and drops it from the cache. getContainer() here opens the container, or
    * creates it if it is missing, when none is cached, so closing a name that is already closed
    * opens it only to close it again. A close failure is logged and the entry stays in the map.
    */
   public synchronized static void close(String collectionName)
   {
      try
      {
         getContainer(collectionName).close();
         // A closed container can't be used again, so the next call opens a new one.
         XmlContainerMap.remove(collectionName);
      }
      catch (XmlException xmle)
      {
        System.err.println("Could not close XmlContainer.");
        xmle.printStackTrace();

      }
   }



   /**
    * Behaves the same as getContainer(name): both pass create true, so an existing container is
    * opened rather than created again.
    */
   public static XmlContainer createContainer(String collectionName)
   {
      return getContainer(collectionName,true);
   }

   public static XmlContainer getContainer(String collectionName)
   {
      return getContainer(collectionName,true);
   }
   /**
    * Returns the cached container if there is one. Otherwise it creates the container when it is
    * missing and create is true, and opens it in every other case. An XmlException is thrown on,
    * wrapped in an IllegalStateException.
    */
   public synchronized static XmlContainer getContainer(String collectionName, boolean create)
   {
      XmlManager tmgr;
      XmlContainer tContainer = XmlContainerMap.get(collectionName);
      if (tContainer != null) return tContainer;

      tmgr = XMLDB.XMLDBFactory.getXmlManager();

      try
      {
         // existsContainer() returning 0 marks a missing container; with create false a missing
         // one still goes to openContainer().
         if ((tmgr.existsContainer(collectionName) == 0) && create)
         {
            tContainer = tmgr.createContainer(collectionName,getContainerConfig());
         }
         else
         {
            tContainer = tmgr.openContainer(collectionName,getContainerConfig());
         }
      }
      catch (XmlException xmle)
      {
        System.err.println("Could not get XmlContainer.");
        throw new IllegalStateException(xmle);
      }
      XmlContainerMap.put(collectionName,tContainer);
      return tContainer;
   }

   /**
    * Shared by create and open: transactional, with allowCreate off, so new containers come only
    * from the manager's createContainer() call.
    */
   public synchronized static XmlContainerConfig getContainerConfig()
   {
      if (containerCfg == null)
      {
            containerCfg = new XmlContainerConfig();
            containerCfg.setAllowCreate(false);
            containerCfg.setTransactional(true);
      }
      return containerCfg;
   }

   public synchronized static XmlDocumentConfig getDocConfig()
   {
      if (docConfig == null)
      {
          docConfig = new XmlDocumentConfig();
      }
      return docConfig;
   }

   /**
    * A config of its own, apart from getDocConfig(), that reads with the read-committed lock mode.
    */
   public synchronized static XmlDocumentConfig getLockedDocConfig()
   {
      if (lockedDocConfig == null)
      {
          lockedDocConfig = new XmlDocumentConfig();
          lockedDocConfig.setLockMode(LockMode.READ_COMMITTED);
      }
      return lockedDocConfig;
   }

   /**
    * Used by query(), so its transactions read only committed data.
    */
   public synchronized static TransactionConfig getTransactionConfig()
   {
      if (txnConfig == null)
      {
          txnConfig = new TransactionConfig();
          txnConfig.setReadCommitted(true);
      }
      return txnConfig;
   }

}
