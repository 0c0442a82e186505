/*
 * Turns the DSML document built from LDAP search results into a nested entry tree and runs the
 * dsml2xml.xsl stylesheet over it. The constructor must finish first: it compiles the stylesheet
 * into transformer and keeps the first directory-schema element of glue-1.3-ldap.xml.
 * xformDSMLToStructuredXML takes the DSML document with the per-objectclass ancestor stacks from
 * LPathSearch.search, merges entries with equal dns, and hangs each entry under its parent-dn
 * entries, creating placeholder parents where needed. With use_ldap_aux set, it moves attributes
 * of auxiliary objectclasses into child entries, then prepends the schema and transforms.
 * Objectclass and attribute questions go to the XMLAdapter.
 */
package gov.velvetro.xpath2ldap;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSMLTransform implements URIResolver {
    TransformerFactory tFactory;
    javax.xml.parsers.DocumentBuilder dBuilder;
    Transformer transformer;
    /**
     * Copied into every output document ahead of directory-entries, so the stylesheet sees the
     * schema and the entries side by side.
     */
    Element first_directory_schema_element = null;
    Transformer merge_transformer;
    /**
     * Looked up by href in resolve; the base URI plays no part in the lookup.
     */
    LinkedHashMap<String,Document> mergeDocuments = new LinkedHashMap<String,Document>();
    /**
     * Answers whether a class is structural or auxiliary and which attributes it holds, and
     * supplies the command line read for use_ldap_aux.
     */
    XMLAdapter xmler;

    public DSMLTransform(XMLAdapter xmler) {
        this.xmler = xmler;
        tFactory = TransformerFactory.newInstance();
        // When the factory cannot read DOM sources or write DOM results, nothing is loaded and
        // transformer and first_directory_schema_element stay null.
        if (!tFactory.getFeature(DOMSource.FEATURE) ||
            !tFactory.getFeature(DOMResult.FEATURE)) {
            System.err.println("DOM node processing not supported!");
        } else {
            // Any parse or stylesheet error is only printed, so the fields set after the failing
            // step stay null.
            try {
            System.setProperty("javax.xml.parsers.XmlDocumentParserFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            // XSLT instructions are recognised by their namespace, so a DOM built without
            // namespace awareness would not be read as a stylesheet.
            dbf.setNamespaceAware(true); // never forget this!
            dBuilder = dbf.newDocumentBuilder();
            org.w3c.dom.Document transformdoc = null;
            URL dsml2xml = DSMLTransform.class.getResource("/dsml2xml.xsl");
            transformdoc = dBuilder.parse(dsml2xml.openStream());

            DOMSource s = new DOMSource(transformdoc);
            // Gives the DOM stylesheet a base URI, which relative references inside it are
            // resolved against.
            s.setSystemId("dsml2xml.xsl");
            transformer = tFactory.newTransformer(s);

            URL url = DSMLTransform.class.getResource("/glue-1.3-ldap.xml");

            transformdoc = dBuilder.parse(url.openStream());
            // Only the first directory-schema element is kept; an element of another node type
            // leaves the field null.
            NodeList direntries = transformdoc.getElementsByTagName("directory-schema");
            Node n = null;
            if (direntries.getLength() >= 1) {
                // only check the first one.
                n = direntries.item(0);
                if (n instanceof Element) {
                    first_directory_schema_element = (Element) n;
                }
            }
            } catch (javax.xml.parsers.ParserConfigurationException e) {
                System.err.println("ParserConfigurationException");
            } catch (java.io.IOException e) {
                System.err.println("IOException");
            } catch (javax.xml.transform.TransformerException e) {
                System.err.println("TransformerException");
            } catch (org.xml.sax.SAXException e) {
                System.err.println("SAXException");
            }
        }
    }

    /**
     * Expects the second map to hold an ancestor stack for every objectclass picked from an entry
     * below. The input document is only read: entries are copied into a new document, and the
     * stylesheet output is returned. When the dsml or directory-entries element is absent, the
     * input document is returned untransformed.
     */
    public Document xformDSMLToStructuredXML(Pair<Document,LinkedHashMap<String,Stack<String>>> ret) {

        org.w3c.dom.Document doc = ret.getFirst();
        org.w3c.dom.Document transformdoc = null;
        LinkedHashMap<String,Stack<String>> objectAncestors = ret.getSecond();

        Element dsml_element = null;
        // getElementsByTagName searches all descendants, so a dsml element nested deeper is also
        // found.
        NodeList dsml = doc.getElementsByTagName("dsml");
        Node n = null;
        if (dsml.getLength() >= 1) {
            n = dsml.item(0);
            if (n instanceof Element) {
                dsml_element = (Element)n;
            } else {
                System.err.println("Returned ldap search format was incorrect -no dsml element was found.");
                return doc;
            }
        } else {
            System.err.println("Returned ldap search format was incorrect -no dsml element was found.");
            return doc;
        }


        Element directory_entries_element = null;
        NodeList direntries = dsml_element.getElementsByTagName("directory-entries");
        n = null;
        if (direntries.getLength() >= 1) {
            // only check the first one.
            n = direntries.item(0);
            if (n instanceof Element) {
                directory_entries_element = (Element)n;
            }
        }
        if (directory_entries_element == null) {
                System.err.println("Returned ldap search format was incorrect -no directory-entries element was found.");
                return doc;
        }

        Document newDoc = dBuilder.getDOMImplementation().createDocument(null, "dsml", null);
        Element top = newDoc.getDocumentElement();
        Element xml_element = newDoc.createElement("directory-entries"); top.appendChild(xml_element);
        // The flag is stored on directory-entries so that the stylesheet can read it too.
        boolean useLdapAux = xmler.getCommandLine().hasOption("use_ldap_aux");
        xml_element.setAttribute("use_ldap_aux",(new Boolean(useLdapAux)).toString());
        // Maps each dn to its element in newDoc, for copied entries and placeholder parents alike;
        // both the duplicate merge and the parent lookup rely on it.
        LinkedHashMap<String,Element> elements = new LinkedHashMap<String,Element>();
        // order entries into their parent objects

        visit : {
                NodeList entries = directory_entries_element.getChildNodes();
                int num_entries = entries.getLength();
                for (int k=0; k<num_entries; k++) {
                    // Text and comments between the entries, as in indented DSML, are passed over.
                    if (!(entries.item(k) instanceof Element)) {
                        continue;
                    }
                    Element entry  = (Element)entries.item(k);
                    if (entry == null) {
                        System.err.println(k+" "+"found null");
                        continue;
                    }
                    // The dn text is used as the key exactly as given, so two dns match only when
                    // their strings are equal.
                    String dn = entry.getAttribute("dn");
                    Element currentNode = elements.get(dn);
                    // merge attributes from duplicate dns -->
                    if (currentNode != null) {
                        LinkedHashMap<String,Element> origAttrs = new LinkedHashMap<String,Element>();
                        // Every attr must carry a name attribute, since getAttributeNode is
                        // dereferenced directly.
                        for (Element attr: getChildElementsByTagName(entry,"attr")) {
                            String attrName = attr.getAttributeNode("name").getValue();
                            origAttrs.put(attrName, attr);
                        }
                        Collection<String> finishedAttrs = new LinkedHashSet<String>();
                        for (Element attr : getChildElementsByTagName(currentNode,"attr")) {
                            String attrName = attr.getAttributeNode("name").getValue();
                            Element origAttr = origAttrs.get(attrName);
                            if (origAttr != null) {
                                // An attr of the same name replaces the existing one, and the rest
                                // are appended: existing cn, mail plus incoming mail, ou gives cn,
                                // the new mail, ou.
                                currentNode.replaceChild(newDoc.importNode(origAttr,true),attr);
                                origAttrs.remove(attrName);
                            }
                        }

                        Iterator entryIt = origAttrs.values().iterator();
                        while(entryIt.hasNext()) {
                            Element newAttr = (Element)entryIt.next();
                            currentNode.appendChild(newDoc.importNode(newAttr,true));
                        }
                        continue;
                    }
                    // <-- end merge attributes

                    String objectclassName = null;

                    Element ocElement = null;
                    List ocElementList = getChildElementsByTagName(entry,"objectclass");
                    if (ocElementList.size() >= 1) {
                        n = (Node)ocElementList.get(0);
                        if (n instanceof Element) {
                            ocElement = (Element)n;
                        }
                    } else {
                        System.err.println("Returned ldap search format was incorrect -no objectclass element was found for "+entry);
                        continue;
                    }

                    // Picks the first structural oc-value. With none structural, the last value's
                    // text is kept, and only an empty objectclass leaves the name null.
                    find_valid_objectclass: {
                    for (Element value : getChildElementsByTagName(ocElement,"oc-value")) {
                        objectclassName = value.getTextContent();
                        if (objectclassName != null && isStructuralObjectclass(objectclassName))
                            break find_valid_objectclass;

                    }
                    }
                    if (objectclassName == null) {
                        System.err.println("Returned ldap search format was incorrect -no classname could be determined for "+entry);
                        continue;
                    }

                    // LPathSearch.search pushes ancestor classes while walking from the leaf
                    // upward, so iteration yields the nearest ancestor class first, matching the
                    // dn losing one leading RDN per step.
                    Stack<String> parents = objectAncestors.get(objectclassName);
                    // create parent nodes if necessary
                    Stack<Element> newElements = new Stack<Element>();
                    Element parentEntry = null;
                    Element parentAddition = null;
                    Iterator ancestors = parents.iterator();
                    String parentDn = dn;
                    // Stops at the first known parent, when no comma is left, or when the ancestor
                    // classes run out. For dn c=x,b=y,a=z with stack [B, A] and no known parents,
                    // it creates b=y,a=z with class B, then a=z with class A.
                    while (parentDn.length() > 0 && ancestors.hasNext()) {
                        int comma = parentDn.indexOf(',');
                        if (comma < 0) {
                            break;
                        }
                        parentDn = parentDn.substring(comma+1);
                        parentEntry = elements.get(parentDn);
                        if (parentEntry == null) {
                            parentAddition = newDoc.createElement("entry"); 
                            parentAddition.setAttribute("dn", parentDn);
                            Element newObjectclass = newDoc.createElement("objectclass");
                            parentAddition.appendChild(newObjectclass);
                            Element ocvalue = newDoc.createElement("oc-value");
                            newObjectclass.appendChild(ocvalue);
                            String className = (String)ancestors.next();
                            ocvalue.appendChild(newDoc.createTextNode(className));
                            elements.put(parentDn,parentAddition);

                            parentEntry = parentAddition;
                            newElements.push(parentAddition);
                        } else {
                            break;
                        }
                    }
                    // associate parents
                    Element parent = null;
                    // Equal references mean either the last step created a placeholder or no step
                    // ran (both null); then the new chain starts at directory-entries, otherwise
                    // under the existing entry found.
                    if (parentEntry == parentAddition) {
                        parent = xml_element;
                    } else {
                        parent = parentEntry;
                    }

                    // The last placeholder pushed is the topmost one, so popping nests each lower
                    // placeholder inside the one above it.
                    while (!newElements.empty()) {
                        Element child = newElements.pop();
                        parent.appendChild(child);
                        parent = child;
                    }

                    // Registering the copy under its dn lets later entries nest beneath it or
                    // merge into it.
                    Node targetElement = newDoc.importNode(entry,true);
                    parent.appendChild(targetElement);
                    elements.put(dn,(Element)targetElement);
                }
            }

            // move auxiliary objectclasses into child entries -->
            if (useLdapAux) {
                // per structural objectclass, the objectclass each attribute belongs to
                Map<String,Map<String,String>> objectclassBuckets = new LinkedHashMap<String,Map<String,String>>();
                // Placeholder parents have no attr children and are skipped. The child entries
                // made below are not added to elements, so they are never visited.
                for (Element entry: elements.values()) {
                    String dn = entry.getAttribute("dn");
                    List attrs = getChildElementsByTagName(entry,"attr");
                    if (attrs.size() == 0) {
                        continue;
                    }
                    List ocElementList = getChildElementsByTagName(entry,"objectclass");
                    Element ocElement = null;
                    if (ocElementList.size() >= 1) {
                        n = (Node)ocElementList.get(0);
                        if (n instanceof Element) {
                            ocElement = (Element)n;
                        }
                    } else {
                        System.err.println("DSML search result was incorrect -no objectclass element was found for "+entry);
                        continue;
                    }

                    List ocValues = getChildElementsByTagName(ocElement, "oc-value");
                    String primaryOc = null;
                    find_primary_oc: {
                        for (Element oc : (List<Element>) ocValues) {
                            primaryOc = oc.getTextContent();
                            if (primaryOc != null && isStructuralObjectclass(primaryOc)) {
                                break find_primary_oc;
                            }
                        }
                    }
                    Map<String,Element> auxElements = new LinkedHashMap<String,Element>();
                    // The first entry seen of a primary class decides which class owns each
                    // attribute name; later entries of that class reuse the cached choice.
                    Map<String,String> attrClasses = objectclassBuckets.get(primaryOc);
                    if (attrClasses == null) {
                        attrClasses = new LinkedHashMap<String,String>();
                        objectclassBuckets.put(primaryOc,attrClasses);
                    }

                    visit_attrs: {
                        for (Element attr : (List<Element>) attrs) {
                            String attrName = attr.getAttributeNode("name").getValue();
                            String attrClass = attrClasses.get(attrName);
                            // The attribute stays with the primary class unless an auxiliary
                            // oc-value, taken in listed order, declares it; the first such class
                            // wins.
                            if (attrClass == null) {
                                attrClass = primaryOc;
                                visit_values: {
                                    for (Element oc : (List<Element>) ocValues) {
                                        String ocString = oc.getTextContent();
                                        if (ocString != null && isAuxiliaryObjectclass(ocString) && hasAttribute(ocString, attrName)) {
                                            attrClass = ocString;
                                            break visit_values;
                                        }
                                    }
                                }
                                attrClasses.put(attrName,attrClass);
                            }
                            if (attrClass.equals(primaryOc)) {
                                continue;
                            }

                            Element auxElement = auxElements.get(attrClass);
                            if (auxElement == null) {
                                auxElement = newDoc.createElement("entry");
                                // Each auxiliary class gets one child per entry: class extra under
                                // dn cn=a,o=b yields dn extra=auxiliary,cn=a,o=b.
                                auxElement.setAttribute("dn", attrClass+"=auxiliary,"+dn);
                                Element ocElem = newDoc.createElement("objectclass");
                                Element ocValue = newDoc.createElement("oc-value");
                                ocValue.appendChild(newDoc.createTextNode(attrClass));
                                ocElem.appendChild(ocValue);
                                auxElement.appendChild(ocElem);
                                entry.appendChild(auxElement);
                                auxElements.put(attrClass, auxElement);
                            }
                            // attrs is a separate list built before the loop, so moving the node
                            // into the child entry does not disturb the iteration.
                            entry.removeChild(attr);
                            auxElement.appendChild(attr);
                        }
                    }
                }
            }
            // <-- move auxiliary objectclasses into child entries

            if (first_directory_schema_element == null) {
                System.err.println("No schema found.");
            }
            Node schemaElement = newDoc.importNode(first_directory_schema_element,true);
            if (first_directory_schema_element == null) {
                System.err.println("No entries found.");
            }
            // The schema becomes the first child of the dsml root, ahead of directory-entries.
            top.insertBefore(schemaElement,xml_element);

            DOMSource source = new DOMSource(newDoc);
            source.setSystemId("ancestorDoc");
                DOMResult result = new DOMResult();
                try {
                    // A stylesheet failure is rethrown unchecked, so callers get no partial
                    // document.
                    transformer.transform(source, result);
                } catch (javax.xml.transform.TransformerException e) {
                    System.err.println("TransformerException");
                    throw new IllegalStateException(e);
                }
                // With no target node given to DOMResult, the transformer creates a new Document,
                // which getNode returns.
                transformdoc = (Document) result.getNode();
            return transformdoc;
    }

    /**
     * URIResolver callback: wraps whatever document mergeDocuments holds for href.
     */
    public Source resolve(String href, String base) {
        return new DOMSource(mergeDocuments.get(href));
    }

    /**
     * These three checks are answered by the XMLAdapter given to the constructor.
     */
    public boolean isAuxiliaryObjectclass(String objectclassName) {
        return xmler.isAuxiliaryObjectclass(objectclassName);
    }
    public boolean isStructuralObjectclass(String objectclassName) {
        return xmler.isStructuralObjectclass(objectclassName);
    }
    public boolean hasAttribute(String oc, String attribute) {
        return xmler.hasAttribute(oc, attribute);
    }

  /**
   * Unlike getElementsByTagName, only direct children are examined; names are compared with
   * getNodeName, so a prefixed name does not match. Results keep document order, and the list is
   * empty when nothing matches.
   */
  public static List<Element> getChildElementsByTagName(Element parent, String name) {
    List<Element> elems= new ArrayList<Element>();
    for(Node child = parent.getFirstChild(); child != null; child =
child.getNextSibling()) {
      if(child instanceof Element && child.getNodeName().equals(name)) {
        elems.add((Element)child);
      }
    }
    return elems;
  }
}
