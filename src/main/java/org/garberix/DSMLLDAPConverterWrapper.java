/*
 * Exposes the package-private DOM and LDAP conversion methods of DSMLLDAPConverter as public
 * static methods, each passing its arguments straight through and returning the delegate's result.
 */
package org.garberix;

import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPObjectClassSchema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

 /**
  * A wrapper giving public access to the package-private
  * methods of DSMLLDAPConverter.
  */
 public class DSMLLDAPConverterWrapper {

     /**
      * The returned element is created by doc but not appended to it; the caller places it.
      */
     static public Element attrTypeToNode(LDAPAttributeSchema data, Document doc) {
         return DSMLLDAPConverter.attrTypeToNode(data, doc);
     }

     static public Element entryToNode(LDAPEntry data, Document doc) {
         return DSMLLDAPConverter.entryToNode(data, doc);
     }

     static public String getSubText(Node t) {
         return DSMLLDAPConverter.getSubText(t);
     }

     /**
      * Child elements without a name attribute supply objectclass values; each other child element
      * becomes one attribute.
      */
     static public LDAPEntry nodeToEntry(Node t) {
         return DSMLLDAPConverter.nodeToEntry(t);
     }

     static public Element objectclassToNode(LDAPObjectClassSchema data, Document doc) {
         return DSMLLDAPConverter.objectclassToNode(data, doc);
     }
 }
