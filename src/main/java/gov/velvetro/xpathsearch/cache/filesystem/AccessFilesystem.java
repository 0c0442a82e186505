/*
 * Keeps XML documents as files named by a key inside a cache directory, with static create, read,
 * update, delete, sort and pretty-print operations. Writes go through create(), which can sort and
 * pretty-print the DOM before serializing it. update() reads the stored copy, merges the incoming
 * document into it with an XmlMerge set up by ElementAttributeMergeConfigurer, then deletes and
 * rewrites the file. Every file operation resolves its key through getFile(), which throws for a
 * key that lands outside the directory. merge3() is a separate XSLT merge: a lazily built shared
 * transformer resolves its document lookups through resolve(), which serves what merge3()
 * registered in the static mergeDocuments map.
 */
package gov.velvetro.xpathsearch.cache.filesystem;

import ch.elca.el4j.services.xmlmerge.XmlMerge;
import ch.elca.el4j.services.xmlmerge.config.ConfigurableXmlMerge;

import gov.velvetro.xpath2ldap.XMLAdapter;
import gov.velvetro.xpath2ldap.util.ElementAttributeMergeConfigurer;
import gov.velvetro.xpath2ldap.util.PrettyTransform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AccessFilesystem implements URIResolver
{
   private static HashMap<String, File> filehash = new HashMap<String,File>();
   protected static TransformerFactory tFactory ;
   protected static DocumentBuilder dBuilder ;
   protected static Transformer merge_transformer ;
   
   /**
    * Documents the merge stylesheet can pull in, keyed by the href it asks for. merge3() puts
    * entries here and resolve() reads them, and the map is static, so every caller shares it.
    */
   protected static LinkedHashMap<String,Document> mergeDocuments = new LinkedHashMap<String,Document>();

   /**
    * Sorts and pretty-prints before writing, as the five-argument form does with both flags true.
    */
   public static void create(Document doc, String key, String dir)
   throws Exception
   {
      create(doc,key,dir,true,true);
   }

   public static void create(Document doc, String key, String dir, boolean sort, boolean pretty)
   throws Exception
   {
      try
      {
         File file = getFile(key,dir);
         FileOutputStream os = null;
         try
         {
         // Sorting runs before pretty-printing, so the pretty transform works on the sorted tree.
         Document docToWrite = sort?getSorted(doc):doc;
         docToWrite = pretty?getPretty(docToWrite):docToWrite;
          // Opening the stream truncates any existing file at this path, so it is opened only
          // once the document is transformed.
          os = new FileOutputStream(file);
         XMLAdapter.serialize(docToWrite,os);
         os.flush();
         }
         catch (Exception e)
         {
            // Sort, pretty-print and serialization errors are logged and passed to the caller.
            System.err.println("Could not serialize document " + e);
            throw e;
         }
         finally
         {
            if (os != null) os.close();
         }
      }
      catch(Exception e)
      {
        // Also catches the IllegalArgumentException from getFile() for a key outside the
        // directory, logging it before rethrowing.
        System.err.println("Could not create document.");
        e.printStackTrace();
        throw e;
      }
   }
   /**
    * Parses the file for key as a namespace-aware, non-validating DOM. Returns null both when the
    * file does not exist and when opening or parsing fails, because those errors are only logged;
    * only an error while closing the stream reaches the caller.
    */
   public static Document read(String key, String dir)
   throws Exception
   {
      Document doc = null;
      FileInputStream is = null;

      try 
      {
         File file = getFile(key,dir);
         if (!file.exists()) return null;
         is  = new FileInputStream(file);
         InputSource src = new InputSource(is);
 
         DocumentBuilderFactory factory = null ;
         DocumentBuilder parser = null;
         try 
         {
            if (factory == null) 
            { 
               factory = DocumentBuilderFactory.newInstance();
               factory.setNamespaceAware(true);
               factory.setValidating(false);
            }
         } 
         catch (Exception ex) 
         {
            ex.printStackTrace();
         }

         parser = factory.newDocumentBuilder();
         doc = parser.parse(src);
      }
      catch (Exception e)
      {
         System.err.println("Could not update document.");
         e.printStackTrace();
      }
      finally
      {
          if (is != null) is.close();
      }
      return doc;
   }

   /**
    * A null doc returns the stored copy unchanged. Otherwise the merged result replaces the file.
    * A failed merge or rewrite is thrown to the caller.
    */
   public static Document update(Document doc, String key, String dir)
   throws Exception
   {
      if (doc == null) return read(key,dir);
      Document result = null;
      try
      {
         // merge() reads the stored copy itself and sorts the incoming document, so the result is
         // written with sorting off and only pretty-printing applied.
         result = merge(doc,key,dir); 
         // delete() logs its own errors and does not throw, so the rewrite goes ahead even if
         // removal fails; opening the output stream truncates the file in any case.
         delete(key,dir); 
         create(result,key,dir,false,true); 
      }
      catch(Exception e)
      {
         System.err.println("Could not update document.");
         e.printStackTrace();
         throw e;
      }
      return result;
   }

   /**
    * Removes the file if it is present. Errors, including a key that getFile() rejects, are logged
    * and not passed to the caller.
    */
   public static void delete(String key, String dir)
   throws Exception
   {
      try
      {
         File f = getFile(key,dir);
         if (f.exists()) f.delete();
      }
      catch (Exception e)
      {
        System.err.println("Could not delete document.");
        e.printStackTrace();
      }
   }

   /**
    * Builds dir/key and checks that its canonical form stays under the canonical directory.
    * Example: dir "cache" with key "a.xml" gives "cache/a.xml"; key "../x" resolves outside
    * "cache" and throws IllegalArgumentException. Path.startsWith compares whole components, so a
    * sibling such as "cache2" is not counted as inside "cache". A missing or unwritable directory
    * is only reported on standard error, and the file is still returned.
    */
   public static File getFile(String key, String dir)
   {
      File d = new File(dir);
      if (!d.isDirectory())
         System.err.println(dir+" is not a directory.\nPlease create the directory which is to hold the cache files.");
      if (!d.canWrite())
         System.err.println(dir+" is not writeable.\nPlease make writable the directory which is to hold the cache files.");
      String filename = dir + File.separator + key;
      File file = new File(filename);
      try
      {
         File base = new File(dir + File.separator).getCanonicalFile();
         File target = file.getCanonicalFile();
         if (!target.toPath().startsWith(base.toPath()))
            throw new IllegalArgumentException("Key " + key + " does not name a file inside " + dir);
      }
      catch (IOException e)
      {
         throw new IllegalArgumentException("Could not resolve file for key " + key, e);
      }
      return file;
   }

   /**
    * Returns the stored copy when doc is null, the sorted doc when nothing is stored, and
    * otherwise the XmlMerge of the sorted incoming document and the stored one, passed in that
    * order.
    */
   public static Document merge(Document doc, String key, String dir)
   throws Exception
   {
      Document xmldb_doc = read(key,dir);
      if (doc == null) return xmldb_doc;

      Document mergeDoc = ElementAttributeMergeConfigurer.getSorted(doc);

      if (xmldb_doc == null) return mergeDoc;

      XmlMerge merge = new ConfigurableXmlMerge( new ElementAttributeMergeConfigurer() );
      return merge.merge(new Document[] { mergeDoc, xmldb_doc  });
   }

   public static Document getSorted(Document doc)
   throws Exception
   {
      return ElementAttributeMergeConfigurer.getSorted(doc);
   }

   /**
    * Sorts doc and rewrites the file with it; create() with its defaults sorts again and
    * pretty-prints, so the file holds a sorted, pretty-printed copy while the returned document is
    * only sorted.
    */
   public static Document makeSorted(Document doc, String key, String dir)
   throws Exception
   {
      if (doc == null) return doc;
      Document result = null;
      try
      {
         result = getSorted(doc);
         delete(key,dir);
         create(result,key,dir); 
      }
      catch(Exception e)
      {
         System.err.println("Could not update document.");
         e.printStackTrace();
         throw e;
      }
      return result;
   }

   public static Document getPretty(Document doc)
   throws Exception
   {
      if (doc == null) return doc;

      return PrettyTransform.doPrettyTransform(doc);
   }


   /**
    * Returns the pretty-printed document; the file goes through create()'s defaults, so it is
    * sorted and pretty-printed once more before it is written.
    */
   public static Document makePretty(Document doc, String key, String dir)
   throws Exception
   {
      if (doc == null) return doc;
      Document result = null;
      try
      {
         result = getPretty(doc);
         delete(key,dir);
         create(result,key,dir); 
      }
      catch(Exception e)
      {
         System.err.println("Could not update document.");
         e.printStackTrace();
         throw e;
      }
      return result;
   }

    /**
     * Merges toMerge into source with the shared XSLT transformer and returns the new DOM, or null
     * if the transform fails. When either argument is null, the other is returned unchanged.
     */
    public static Document merge3(Document source, Document toMerge)
    {
        if (toMerge == null) return source;
        if (source  == null) return toMerge;



         DOMSource ds = new DOMSource(source);
         DOMResult dr = new DOMResult();
         try
         {
             // The second document is registered under a fixed key, and that key is passed as the
             // stylesheet parameter "with"; because the transformer's URI resolver is this class,
             // an href equal to the key resolves to toMerge. Each call replaces the previous
             // entry.
             mergeDocuments.put("mergefuncdoc",toMerge);
             getMergeTransformer().setParameter("with","mergefuncdoc");
             getMergeTransformer().transform(ds,dr);
             Document result = (Document)dr.getNode();
             return result;
         }
         catch (TransformerException e)
         {
            System.err.println("TransformerException");
         }
         catch (Exception e)
         {
            System.err.println("Exception");
         }
         // Reached after any exception, including the one thrown when getMergeTransformer()
         // returned null and the call on it fails.
         return null;

    }

   /**
    * Builds the merge transformer on first use and reuses it afterward. Parse or compile errors
    * are only printed and leave merge_transformer null, so the next call tries again; the same
    * holds when the factory lacks DOM source or result support.
    */
   public static Transformer getMergeTransformer()
   {
           if (merge_transformer == null)
           {
            tFactory =  TransformerFactory.newInstance();
            if (!(tFactory.getFeature(DOMSource.FEATURE) &&
                  tFactory.getFeature(DOMResult.FEATURE)))
               System.err.println("DOM node processing not supported!");
            else
            {
             Document xslt_doc;
             try
             {
                      System.setProperty("javax.xml.parsers.XmlDocumentParserFactory",
                               "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl") ;
                      DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
                      fact.setNamespaceAware(true);
                      dBuilder = fact.newDocumentBuilder();
                      String merge_xsl_path = "/home/cacheuser/util/schematools-0.0.1/merge4.xslt";
                      xslt_doc = dBuilder.parse(merge_xsl_path);
                      DOMSource ds = new DOMSource(xslt_doc) ;
                      // Gives the stylesheet a system ID, so relative URIs inside it have a base.
                      ds.setSystemId("merge.xslt");
                      merge_transformer = tFactory.newTransformer(ds);
                      AccessFilesystem afs = new AccessFilesystem ();
                      // Every document lookup the stylesheet makes is answered by resolve() from
                      // mergeDocuments.
                      merge_transformer.setURIResolver(afs);
             }
             catch (ParserConfigurationException e)
             {
                System.err.println("ParserConfigurationException");
             }
             catch (IOException e)
             {
                System.err.println("IOException");
             }
             catch (TransformerException e)
             {
                System.err.println("TransformerException");
             }
             catch (SAXException e)
             {
                System.err.println("SAXException");
             }
             }
          }

      return merge_transformer;
   }

   // Resolves documents registered in mergeDocuments by their key
   public Source resolve(String href, String base)
   {
      // An href not in the map gives a DOMSource wrapping null; base is not used.
      return new DOMSource(mergeDocuments.get(href));
   }



}
