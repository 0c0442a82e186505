package gov.velvetro.xpath2ldap;

import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.resources.ResourcesHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garberix.DSMLLDAPConverterWrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSMLDOMConverter {

  /**
   * Appends every entry of the search results under the first directory-entries element of
   * dsmlTree. When dsmlTree is null it builds a new document with a dsml root. Returns the tree
   * unchanged when the results are null or empty.
   */
  public static Document resultToDOM ( LDAPSearchResults ldapSearchResults, Document dsmlTree )
                                                                                                       throws LDAPException {
    Element de = null;
    // If this is the first subtree to be added, create the top elements.
    // Otherwise, use the dsmlTree passed as the argument
    if ( dsmlTree == null ) {
        DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true); // never forget this!
        DocumentBuilder builder = null;
        try { builder = dbf.newDocumentBuilder(); }
        catch (ParserConfigurationException e) { System.err.println("ParserConfigurationException"); }
      Document doc = builder.getDOMImplementation().createDocument(null, "dsml", null);
      dsmlTree = doc;
    } else {
       // Only the first directory-entries element is reused. If there is none, one is appended to
       // the document element below.
       NodeList direntries = dsmlTree.getElementsByTagName("directory-entries");
       Node n = null;
       if (direntries.getLength() >= 1) {
          // only check the first one.
          n = direntries.item(0);
          if (n instanceof Element) {
            de = (Element)n;
          }
       }
    }
    // Add the "directory-entries" element if we didn't grab one above.
    if (de == null) {
       de = dsmlTree.createElement("directory-entries");
       dsmlTree.getDocumentElement().appendChild(de);
    }
    // Add all of the new elements
    if ( ( ldapSearchResults == null ) || !ldapSearchResults.hasMore() ) {
       System.err.println("Search returned no results.");
       return dsmlTree;
    }
    while ( ldapSearchResults.hasMore() ) {
       LDAPEntry nextEntry = null;
       try {
          nextEntry = ldapSearchResults.next();
          if (nextEntry == null) continue;
       } catch( LDAPException e ) {
          // A connection-closed error is not printed. Any failed next() leaves nextEntry null, so
          // that entry is skipped and the loop asks hasMore again.
          if (!e.toString().contains(ResourcesHandler.getMessage("CONNECTION_CLOSED", null)) ) {
            System.err.println("LDAPException while looking at results: ");
            System.err.println( e.toString() );
          }
       }
       if (nextEntry != null) {
          de.appendChild(DSMLLDAPConverterWrapper.entryToNode(nextEntry, dsmlTree));
       }
    }
    return dsmlTree;
    } // resultToDOM

}
