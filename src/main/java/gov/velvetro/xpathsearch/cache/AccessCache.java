package gov.velvetro.xpathsearch.cache;

import gov.velvetro.xpath2ldap.XMLAdapter;
import gov.velvetro.xpathsearch.cache.filesystem.AccessFilesystem;
import gov.velvetro.xpathsearch.cache.xmldb.AccessXMLDB;

import org.w3c.dom.Document;

/**
 * AccessCache provides the CREATE and UPDATE operations for
 * a filesystem or XML database cache representation.
 */
public class AccessCache {

  /**
   * Set from --cache_type in XPathCacheLoad.main. A null or unrecognised value sends the document
   * to standard output.
   */
  static String cache_type;

  /** cachedir directory for location of cache */
  static String cachedir=System.getProperty(  "xpathsearch.cachedir",
                                              System.getProperty("xpathsearch.home",System.getProperty("user.home"))+"/cache");

  /** cachename name of cache file */
  static String cachename=System.getProperty("xpathsearch.cachename", "bdii.xml");

  public static String FILESYSTEM="filesystem";
  public static String XMLDB="xmldb";

  /** List of operations applicable to Cache. */
  static public enum Operation{

    CREATE,
    UPDATE;

    void go(Document document){

      // Calling equals on the constant makes a null cache_type fall through to stdout.
      if(AccessCache.XMLDB.equals(cache_type)){
        // The serialized document is kept under cachename in the container named by cachedir.
        try{
          switch(this){
            case CREATE:
              AccessXMLDB.add(XMLAdapter.serialize(document),cachename,cachedir);
              break;
            case UPDATE:
              AccessXMLDB.update(XMLAdapter.serialize(document),cachename,cachedir);
              break;
            default:
              throw new AssertionError("Unknown op: " + this);
          }
        }
        catch(Exception e){
          System.err.println("Could not add response to XML database.");
          e.printStackTrace();
        }
        finally{
          // As the XML database tools do: closing the factory ends its lock detector thread.
          try{
            gov.velvetro.xpathsearch.cache.xmldb.XMLDB.XMLDBFactory.getInstance().close();
          }
          catch(Exception e){
            System.err.println("Could not close XML database.");
          }
        }
      }
      else if(AccessCache.FILESYSTEM.equals(cache_type)){
        try{
          switch(this){
            case CREATE:
              AccessFilesystem.create(document,cachename,cachedir);
              break;
            case UPDATE:
              AccessFilesystem.update(document,cachename,cachedir);
              break;
            default:
              throw new AssertionError("Unknown op: " + this);
          }
        }
        catch(Exception e){
          // Errors are printed, not rethrown.
          System.err.println("Could not add response to filesystem database.");
          e.printStackTrace();
        }
      }
      else{
        // No cache type: write the document to standard output.
        try{
          XMLAdapter.serialize(document,System.out);
        }
        catch(Exception e){
          System.err.println("Could not serialize result "+e);
        }
      }
    }
  }
  // End Enum

}
