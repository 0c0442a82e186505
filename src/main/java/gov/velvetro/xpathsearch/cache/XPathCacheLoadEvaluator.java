package gov.velvetro.xpathsearch.cache;

import gov.velvetro.xpath2ldap.DSMLTransform;
import gov.velvetro.xpath2ldap.LPathSearch;
import gov.velvetro.xpath2ldap.Pair;
import gov.velvetro.xpath2ldap.XMLAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

import org.apache.commons.cli.CommandLine;
import org.w3c.dom.Document;

/**
 * XPathCacheLoadEvaluator adapts XPath expressions to
 * LPath Search (LPathSearch.java) and transforms the search
 * results into a document from which the cache can be built.
 */
public class XPathCacheLoadEvaluator {

    XMLAdapter xmler;
    LPathSearch searcher;
    DSMLTransform xformer;

    boolean write_source_xml=true;

    /**
     * Constructor for loading from an LDAP server specified in cl.
     *
     * @param cl  parsed command line
     */
    public XPathCacheLoadEvaluator(CommandLine cl){
      // The searcher and transformer share this one XMLAdapter, so it must be built first.
      xmler=new XMLAdapter(cl);
      searcher=new LPathSearch(xmler);
      xformer=new DSMLTransform(xmler);
    }

    /**
     * Constructor for loading from an LDAP server specified by host_url.
     *
     * @param host_url  file://... or <host>:<port>
     */
    public XPathCacheLoadEvaluator(String host_url, int port){
      xmler=new XMLAdapter(host_url, port);
      searcher=new LPathSearch(xmler);
      xformer=new DSMLTransform(xmler);
    }

    /**
     * Searches server and transforms results to xml for output.
     * @param xpaths the xpath expressions
     */
    public Document search(List<String>xpaths){
      // The pair holds the search document and the map of base names. transform needs both.
      Pair<Document,LinkedHashMap<String,Stack<String>>> doc =searcher.search(xpaths);
      return transform(doc);
    }

    /**
     * Transform the DSML doc to structured xml.
     *
     * @param dom_bas_pair the DSML data
     * @return a Document of structured xml.
     */
    public Document transform(Pair<Document,LinkedHashMap<String,Stack<String>>> dom_bas_pair){
      // The result is the document that AccessCache writes or prints.
      return xformer.xformDSMLToStructuredXML(dom_bas_pair);
    }

    /**
     * Forwarding method to search() returning a Pair(Document, map of base names).
     */
    public Pair<Document,LinkedHashMap<String,Stack<String>>> search(List<String>paths,Document input){
      // Returns the untransformed pair, unlike search(List), which also transforms.
      return searcher.search(paths,input);
    }
}
