package org.garberix;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSchema;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPObjectClassSchema;

import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

 /**
  * A class to convert between nodes and LDAP entries,
  * attributes, and objectclasses, both ways.
  * 
  * Each function in this class is distinct.  They all don't have to
  * go in the same file, but it makes finding them easier this way.
  */
 public class DSMLLDAPConverter {

    /**
     * Converts a node to an LDAP entry.
     *
     * @param nodeData The node data to convert.   Must be of name type "entry"
     * @return The LDAPEntry corresponding to the parameter node data.
     */
    static LDAPEntry nodeToEntry(Node nodeData) {
        //Should be of type "entry"
        LDAPAttribute ocAttr = null;
        LDAPAttributeSet attrSet = new LDAPAttributeSet();
        Node temp = null;
        Node t = null;
        //Get the entry's DN
        String dn = ((Element)nodeData).getAttribute("dn");

        temp = nodeData.getFirstChild();

        //Go through each attribute/objectclass
        for (; temp != null; temp = temp.getNextSibling()) {
            if (temp.getNodeType() == Node.ELEMENT_NODE) {
                String name = ((Element)temp).getAttribute("name");
                // An element whose "name" attribute is missing or empty is read as an objectclass
                // holder, because DOM getAttribute returns "" when the attribute is absent. All
                // such elements feed the one shared objectclass attribute, so their values merge.
                if (name.equals("")) {
                    if (ocAttr == null) {
                        ocAttr = new LDAPAttribute("objectclass");
                    }

                    //Is an objectclass; each value element adds a value
                    for (t = temp.getFirstChild(); t != null; t = t.getNextSibling()) {
                        // Text between the value elements and comments add nothing. A value
                        // element with no text child adds "".
                        if (t.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        String val = getSubText(t);
                        ocAttr.addValue(val);
                    }
                } else {
                    //Is a normal attribute
                    attrSet.add(nodeToAttr(temp));
                }
            }
        }
        //Add the objectclass attribute at the end, when the entry has one.
        if (ocAttr != null) {
            attrSet.add(ocAttr);
        }
        // The objectclass attribute goes into the set after all named attributes.
        return new LDAPEntry(dn, attrSet);
    }

    /**
     * Converts a node to an LDAP attribute.
     *
     * @param node The node to be converted.  Must be of tag name
     * "attr"
     * @return An LDAPAttribute corresponding to the parameter node data.
     */
    private static LDAPAttribute nodeToAttr(Node node) {
        LDAPAttribute retAttr = null;
        Node t = null;
        Node subTemp = null;
        String val = null;
        NodeList valNodes = null;
        int i, count;
        String name = null;

        name = ((Element) node).getAttribute("name");
        retAttr = new LDAPAttribute(name);

        // getElementsByTagName matches all descendants in document order, not only direct
        // children, so nested value elements are also read.
        valNodes = ((Element) node).getElementsByTagName("value");
        count = valNodes.getLength();
        for (i = 0; i < count; i++) {
            t = valNodes.item(i);
            // The empty loop body is intended: it stops on the first text child and passes over
            // element and comment children before it.
            for (subTemp = t.getFirstChild();
                 subTemp != null && subTemp.getNodeType() != Node.TEXT_NODE;
                 subTemp = subTemp.getNextSibling()) {
            }

            if (subTemp == null) {
                //A value without text is skipped
                val = "";
            } else {
                val = subTemp.getNodeValue();

                String enc = ((Element) t).getAttribute("encoding");
                // Plain and base64 values are kept. For any other encoding, the message goes to
                // standard error and only that value is dropped; the attribute and its other
                // values remain.
                if (enc.equals("")) {
                    retAttr.addValue(val);
                } else if (enc.equals("base64")) {
                    retAttr.addValue(java.util.Base64.getMimeDecoder().decode(val));
                } else {
                    System.err.println("Unknown encoding \"" + enc + "\". " +
                                       "Losing attribute.");
                }
            }
        }
        // The attribute is returned even when no value was added, so an attr element with no
        // usable values gives an LDAPAttribute without values.
        return retAttr;
    }

    /**
     * Converts an attribute type to a node.
     *
     * @param data    The attribute type to convert.
     * @param temproot The root DOM document
     * @return The DOM element corresponding to the parameter attribute type data.
     */
    static Element attrTypeToNode(LDAPAttributeSchema data, Document temproot) {
        int i, ii;
        Element node = null;
        Element elem = null;
        node = temproot.createElement("attribute-type");

        String[] vals;
        String val;

        // getNames() holds the element's names; getName() is the schema attribute's own name.
        node.setAttribute("id",data.getNames()[0]);
        val = data.getSuperior();
        if (val != null) {
            // The superior is written as a "#" reference, e.g. "name" becomes "#name", the same
            // form used for class attribute refs.
            val = "#" + val;
            node.setAttribute("superior", val);
        }
        if (data.isObsolete()) {
            node.setAttribute("obsolete", "true");
        }
        if (data.isSingleValued()) {
            node.setAttribute("single-value", "true");
        }
        // The presence of this qualifier alone, whatever its values, writes
        // user-modification="false". Without it, no user-modification attribute is written.
        if (data.getQualifier("NO-USER-MODIFICATION") != null) {
            node.setAttribute("user-modification", "false");
        }

        //Build up the name tags
        elem = temproot.createElement("name");
        elem.appendChild(temproot.createTextNode(data.getNames()[0]));
        node.appendChild(elem);

        //Get description.
        val = data.getDescription();
        if (!val.equals("")) {
            elem = temproot.createElement("description");
            elem.appendChild(temproot.createTextNode(val));
            node.appendChild(elem);
        }

        //Get object identifier
        elem = temproot.createElement("object-identifier");
        elem.appendChild(temproot.createTextNode(data.getID()));
        node.appendChild(elem);

        //Get its syntax
        elem = temproot.createElement("syntax");
        elem.appendChild(temproot.createTextNode(data.getSyntaxString()));
        node.appendChild(elem);

        //Add all relevant qualifiers (ORDERING, EQUALITY, SUBSTR)
        vals = data.getQualifier("ORDERING");
        if (vals != null) {
            for (i = 0, ii = vals.length; i < ii; i++) {
                elem = temproot.createElement("ordering");
                elem.appendChild(temproot.createTextNode(vals[i]));
                node.appendChild(elem);
            }
        }

        vals = data.getQualifier("EQUALITY");
        if (vals != null) {
            for (i = 0, ii = vals.length; i < ii; i++) {
                elem = temproot.createElement("equality");
                elem.appendChild(temproot.createTextNode(vals[i]));
                node.appendChild(elem);
            }
        }

        vals = data.getQualifier("SUBSTR");
        if (vals != null) {
            for (i = 0, ii = vals.length; i < ii; i++) {
                elem = temproot.createElement("substring");
                elem.appendChild(temproot.createTextNode(vals[i]));
                node.appendChild(elem);
            }
        }
        return node;
    }

    /**
     * Converts an objectclass to a node.
     *
     * @param data     The data to be converted.
     * @param temproot The DOM document
     * @return The DOM element corresponding to the parameter node data.
     */
    static Element objectclassToNode(LDAPObjectClassSchema data, Document temproot) {
        Element node = null;
        Element elem = null;
        String val;
        String[] vals;
        int type;

        node = temproot.createElement("class");
        // getNames() holds the class's names; getName() is the schema attribute's own name.
        node.setAttribute("id", data.getNames()[0]);

        //Get superior (only the first one is used)
        vals = data.getSuperiors();
        // Only the first superior is written; any further superiors are dropped. A class with
        // none gets no superior attribute.
        val = vals == null ? null : vals[0];
        if (val != null) {
            val = "#" + val;
            node.setAttribute("superior", val);
        }

        //Get its type; unknown types set no type attribute
        type = data.getType();
        switch(type) {
        case LDAPObjectClassSchema.ABSTRACT:
            val = "abstract";
            break;
        case LDAPObjectClassSchema.STRUCTURAL:
            val = "structural";
            break;
        case LDAPObjectClassSchema.AUXILIARY:
            val = "auxiliary";
            break;
        default:
            val = null;
            break;
        }
        if (val != null) {
            node.setAttribute("type", val);
        }

        if (data.isObsolete()) {
            node.setAttribute("obsolete", "true");
        }

        elem = temproot.createElement("name");
        elem.appendChild(temproot.createTextNode(data.getNames()[0]));
        node.appendChild(elem);

        //Get description.
        val = data.getDescription();
        if (!val.equals("")) {
            elem = temproot.createElement("description");
            elem.appendChild(temproot.createTextNode(val));
            node.appendChild(elem);
        }

        //Get object identifier
        elem = temproot.createElement("object-identifier");
        elem.appendChild(temproot.createTextNode(data.getID()));
        node.appendChild(elem);

        //Add the required and optional attributes; a class may have no MUST or no MAY list
        for (String s : data.getRequiredAttributes() == null ? new String[0] : data.getRequiredAttributes()) {

            val = "#" + s;
            elem = temproot.createElement("attribute");
            elem.setAttribute("ref", val);
            elem.setAttribute("required", "true");
            node.appendChild(elem);
        }

        for (String s : data.getOptionalAttributes() == null ? new String[0] : data.getOptionalAttributes()) {
            val = "#" + s;
            elem = temproot.createElement("attribute");
            elem.setAttribute("ref", val);
            elem.setAttribute("required", "false");
            node.appendChild(elem);
        }

        return node;
    }

    /**
     * Converts an LDAP entry to a DOM element.
     *
     * @param data     The LDAP entry to be converted.
     * @param temproot The DOM document
     * @return The DOM Element corresponding to the parameter LDAP Entry.
     */
    static Element entryToNode(LDAPEntry data, Document temproot) {
        Element node = null;
        Element attrNode = null;
        Element valueNode = null;
        LDAPAttribute attrs;
        String attribName = null;
        String val = null;
        //  Get all the attributes and attr values

        node = temproot.createElement("entry");
        node.setAttribute("dn",data.getDN());
        // Print the objectclasses
        attrs = data.getAttribute("objectclass");
        // Objectclass values are written first, as oc-value children, and the attribute loop skips
        // the name case-insensitively.
        if (attrs != null) {
            attrNode = temproot.createElement("objectclass");
            for (Enumeration e = attrs.getStringValues(); e.hasMoreElements(); ) {
                val = (String) e.nextElement();
                valueNode = temproot.createElement("oc-value");
                valueNode.appendChild(temproot.createTextNode(val));
                attrNode.appendChild(valueNode);
            }
            // The element is appended when there is at least one value. With no values, val stays
            // null and nothing is appended.
            if (val != null) {
                node.appendChild(attrNode);
            }
        }

        // Print the attributes
        for (Iterator i2 = data.getAttributeSet().iterator(); i2.hasNext();) {
            attrs = (LDAPAttribute)i2.next();
            attribName = attrs.getName();
            if (!attribName.equalsIgnoreCase("objectclass")) {
                attrNode = temproot.createElement("attr");
                attrNode.setAttribute("name",attribName);
                for (Enumeration e = attrs.getStringValues(); e.hasMoreElements(); ) {
                    val = (String) e.nextElement();

                    valueNode = temproot.createElement("value");
                    valueNode.appendChild(temproot.createTextNode(val));
                    attrNode.appendChild(valueNode);
                }
                // Each attr element is appended with all its values, empty ones included.
                node.appendChild(attrNode);
            }
        }
        return node;
    }

    /**
     *Extracts the text value from an xml node.  The value of the first text child
     *of the node is returned, or an empty string if it has no text child.
     *
     *@param t The node to extract the value from.
     *@return The String extracted from the parameter node.
     */
    static String getSubText(Node t) {
        String val = null;
        Node subTemp = null;
        // The empty loop body is intended: it passes over non-text children. Only the first text
        // child is returned, so text split across nodes yields just its first part.
        for (subTemp = t.getFirstChild();
             subTemp != null && subTemp.getNodeType() != Node.TEXT_NODE;
             subTemp = subTemp.getNextSibling()) {
        }
        if (subTemp == null) {
            val = "";
        } else {
            val = subTemp.getNodeValue();
        }
        return val;
    }

 }
