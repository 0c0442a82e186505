package org.garberix;

import static org.junit.Assert.assertEquals;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPSchema;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DSMLLDAPConverterWrapperTest {

    /**
     * DN of the cms CE entry on the test server.
     */
    static final String CE = "GlueCEUniqueID=ce1.example.org:2119/jobmanager-pbs-cms,Mds-Vo-name=TestSite,Mds-Vo-name=local,o=grid";

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    @Test
    public void entryToNodeWritesTheEntryReadFromTheBdii() throws Exception {
        // The connection is closed before conversion, so entryToNode works on the entry alone.
        LDAPConnection conn = new LDAPConnection();
        conn.connect("127.0.0.1", 2170);
        LDAPEntry entry = conn.read(CE);
        conn.disconnect();

        // entryToNode writes an entry element with the DN as an attribute, an objectclass element
        // of oc-value children and attr elements holding value children.
        Element node = DSMLLDAPConverterWrapper.entryToNode(entry, newDocument());
        assertEquals("entry", node.getNodeName());
        assertEquals(CE, node.getAttribute("dn"));
        Element oc = (Element) node.getElementsByTagName("objectclass").item(0);
        assertEquals("GlueCETop", oc.getElementsByTagName("oc-value").item(0).getTextContent());
        // The server lists nine object classes for this entry, GlueCETop first, and their order is
        // kept.
        assertEquals(9, oc.getElementsByTagName("oc-value").getLength());
        boolean found = false;
        // found stays false unless an attr named GlueCEStateStatus is seen, so the final assertion
        // fails when it is missing.
        for (Element attr : gov.velvetro.xpath2ldap.DSMLTransform.getChildElementsByTagName(node, "attr")) {
            if (attr.getAttribute("name").equals("GlueCEStateStatus")) {
                assertEquals("Production", attr.getElementsByTagName("value").item(0).getTextContent());
                found = true;
            }
        }
        assertEquals(true, found);
    }

    @Test
    public void objectclassToNodeTakesClassesWithoutSuperiorOrAttributeLists() throws Exception {
        LDAPConnection conn = new LDAPConnection();
        conn.connect("127.0.0.1", 2170);
        // The schema is fetched from the DN the server names as its schema entry.
        LDAPSchema schema = conn.fetchSchema(conn.getSchemaDN());
        conn.disconnect();
        Document doc = newDocument();
        // Mds has no superior, so superior reads as the empty string, which DOM getAttribute also
        // returns for an absent attribute.
        Element mds = DSMLLDAPConverterWrapper.objectclassToNode(schema.getObjectClassSchema("Mds"), doc);
        assertEquals("Mds", mds.getAttribute("id"));
        assertEquals("", mds.getAttribute("superior"));
        assertEquals("structural", mds.getAttribute("type"));
        Element state = DSMLLDAPConverterWrapper.objectclassToNode(schema.getObjectClassSchema("GlueCEState"), doc);
        // A superior is written as a reference with a leading #.
        assertEquals("#GlueCETop", state.getAttribute("superior"));
        assertEquals("auxiliary", state.getAttribute("type"));
        // The class's attributes are listed as attribute children, with required false for an
        // optional one.
        assertEquals("false", ((Element) state.getElementsByTagName("attribute").item(0)).getAttribute("required"));
    }

    @Test
    public void nodeToEntryReadsEveryValueElementAndBase64() throws Exception {
        // Whitespace and a comment sit among the oc-value elements, and GlueSiteName has a base64
        // value followed by a plain one.
        String dsml = "<entry dn=\"cn=x,o=grid\">\n  <objectclass>\n    <oc-value>GlueTop</oc-value>\n"
            + "    <!-- a comment -->\n    <oc-value>GlueSite</oc-value>\n  </objectclass>\n"
            + "  <attr name=\"GlueSiteName\"><value encoding=\"base64\">VGVzdFNpdGU=</value><value>other</value></attr>\n</entry>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(dsml.getBytes("UTF-8")));
        LDAPEntry entry = DSMLLDAPConverterWrapper.nodeToEntry(doc.getDocumentElement());
        assertEquals("cn=x,o=grid", entry.getDN());
        // Only oc-value elements become class values, in document order; the comment and the
        // whitespace add nothing.
        assertEquals(Arrays.asList("GlueTop", "GlueSite"), Arrays.asList(entry.getAttribute("objectclass").getStringValueArray()));
        // The base64 value is decoded before it is stored, and both values keep their order.
        assertEquals(Arrays.asList("TestSite", "other"), Arrays.asList(entry.getAttribute("GlueSiteName").getStringValueArray()));
        Document noClasses = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream("<entry dn=\"cn=y,o=grid\"><attr name=\"a\"><value>1</value></attr></entry>".getBytes("UTF-8")));
        entry = DSMLLDAPConverterWrapper.nodeToEntry(noClasses.getDocumentElement());
        // Without an objectclass element the entry has no objectclass attribute at all, rather
        // than an empty one.
        assertEquals(null, entry.getAttribute("objectclass"));
        assertEquals("1", entry.getAttribute("a").getStringValue());
    }

    @Test
    public void entryToNodeKeepsAttributesWhoseLastValueIsEmpty() throws Exception {
        LDAPAttributeSet set = new LDAPAttributeSet();
        set.add(new LDAPAttribute("objectclass", "GlueTop"));
        // An attribute whose last value is the empty string.
        set.add(new LDAPAttribute("a", new String[] {"x", ""}));
        Element node = DSMLLDAPConverterWrapper.entryToNode(new LDAPEntry("cn=z,o=grid", set), newDocument());
        // Both values of a are written, the empty one included; oc-value elements have a different
        // tag and are not counted.
        assertEquals(2, node.getElementsByTagName("value").getLength());
        // The entry element has only its objectclass and attr children, with no text nodes between
        // them.
        assertEquals(2, node.getChildNodes().getLength());
    }
}
