package gov.velvetro.xpath2ldap.util;

import ch.elca.el4j.services.xmlmerge.Matcher;

import org.jdom.Element;
import org.w3c.dom.Document;

/**
 *
 * This class compares two elements and returns true if both have the same name and the same dn attribute
 */
public class DnMatcher implements Matcher {

  /**
   * Elements match only when they have the same qualified name and equal dn values. If either side
   * has no dn, they never match.
   */
  public boolean matches(Element docLeft, Element docRight) {
    if (!docLeft.getQualifiedName().equals(docRight.getQualifiedName()))
      return false;
    if ((docLeft.getAttribute("dn") == null) || (docRight.getAttribute("dn") == null))
      return false;
    return docLeft.getAttributeValue("dn").equals(docRight.getAttributeValue("dn"));
  }

  /**
   * A null document is returned unchanged.
   */
  public static Document getSorted (Document document) throws Exception {
    if (document == null)
      return document;
    return DnSortTransform.doDnSortTransform(document);
  }
}
