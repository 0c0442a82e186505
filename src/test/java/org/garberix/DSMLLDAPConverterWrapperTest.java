package org.garberix;

import static org.junit.Assert.assertEquals;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DSMLLDAPConverterWrapperTest {

    static final String CE = "GlueCEUniqueID=ce1.example.org:2119/jobmanager-pbs-cms,Mds-Vo-name=TestSite,Mds-Vo-name=local,o=grid";

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    @Test
    public void entryToNodeWritesTheEntryReadFromTheBdii() throws Exception {
        LDAPConnection conn = new LDAPConnection();
        conn.connect("127.0.0.1", 2170);
        LDAPEntry entry = conn.read(CE);
        conn.disconnect();

        Element node = DSMLLDAPConverterWrapper.entryToNode(entry, newDocument());
        assertEquals("entry", node.getNodeName());
        assertEquals(CE, node.getAttribute("dn"));
        Element oc = (Element) node.getElementsByTagName("objectclass").item(0);
        assertEquals("GlueCETop", oc.getElementsByTagName("oc-value").item(0).getTextContent());
        assertEquals(9, oc.getElementsByTagName("oc-value").getLength());
        boolean found = false;
        for (Element attr : gov.velvetro.xpath2ldap.DSMLTransform.getChildElementsByTagName(node, "attr")) {
            if (attr.getAttribute("name").equals("GlueCEStateStatus")) {
                assertEquals("Production", attr.getElementsByTagName("value").item(0).getTextContent());
                found = true;
            }
        }
        assertEquals(true, found);
    }
}
