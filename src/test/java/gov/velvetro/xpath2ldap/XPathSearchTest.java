package gov.velvetro.xpath2ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.novell.ldap.LDAPConnection;

import gov.velvetro.Stdout;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XPathSearchTest {

    /**
     * Server and base options put in front of every search; the expected values below are what
     * this server returns under o=grid.
     */
    static final String[] BDII = {"-H", "ldap://127.0.0.1:2170", "-b", "o=grid"};
    static final String CMS = "ce1.example.org:2119/jobmanager-pbs-cms";
    static final String ATLAS = "ce1.example.org:2119/jobmanager-pbs-atlas";

    /**
     * Joins BDII and the given arguments into one array, BDII first, so two extra arguments give a
     * six-element array.
     */
    static String xpathsearch(String... args) {
        String[] all = new String[BDII.length + args.length];
        System.arraycopy(BDII, 0, all, 0, BDII.length);
        System.arraycopy(args, 0, all, BDII.length, args.length);
        return XPathSearch.processXPathExpression(all);
    }

    @Test
    public void xpathsearchPrintsTheHitsWithTheirDn() {
        // The built-in --test expression prints the same single value that the -u search below
        // prints.
        assertEquals("LCG-2 VO-cms-CMSSW_3_1_0\n", xpathsearch("--test"));
        // With -d each hit is preceded by a line holding its DN.
        assertEquals("GlueCEUniqueID=" + CMS + ",Mds-Vo-name=TestSite,Mds-Vo-name=local,o=grid\n" + CMS + "\n",
            xpathsearch("-d", "//GlueCE[@GlueCEStateStatus='Production']/@GlueCEUniqueID"));
        assertEquals("LCG-2 VO-cms-CMSSW_3_1_0\n", xpathsearch("-u",
            "//GlueCluster/GlueSubCluster/GlueHostApplicationSoftware/@GlueHostApplicationSoftwareRunTimeEnvironment"));
        // A search with no hits prints 0.
        assertEquals("0\n", xpathsearch("//GlueCE[@GlueCEStateStatus='Closed']/@GlueCEUniqueID"));
        // With -action not_evaluate the output is -1, the same text the unreachable server gives.
        assertEquals("-1\n", xpathsearch("-action", "not_evaluate", "//GlueCE/@GlueCEUniqueID"));
    }

    @Test
    public void xquerysearchPrintsTheSourceXml() throws Exception {
        // The query is read from the file named by -q, so it is written to a temporary file that
        // is deleted after the run.
        final File q = File.createTempFile("query", ".xq");
        FileWriter w = new FileWriter(q);
        w.write("for $p in //GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoPath return $p");
        w.close();
        String xml = Stdout.of(new Stdout.Action() {
            public void run() {
                XQuerySearch.processXQueryExpression(new String[] {"-H", "ldap://127.0.0.1:2170", "-b", "o=grid",
                    "-output", "source_xml", "-q", q.getPath()});
            }
        });
        q.delete();
        // source_xml prints the XML document the query ran over, rooted at entries, with each
        // entry's DN in a dn attribute and its LDAP values as attributes.
        assertTrue(xml, xml.contains("<entries><GlueSE dn=\"GlueSEUniqueID=se1.example.org,"));
        assertTrue(xml, xml.contains("<GlueVOInfo GlueVOInfoPath=\"/data/engage\""));
    }

    @Test
    public void comparisonsLdapHasNoOperatorForAreRewritten() {
        // LDAP filters offer only =, >= and <= among comparisons, so !=, > and < must be
        // rewritten; both storage areas with a non-zero free size come back.
        assertEquals("/data/engage\n/data/cms\n",
            xpathsearch("//GlueSE/GlueSA[@GlueSAFreeOnlineSize!=0]/GlueVOInfo/@GlueVOInfoPath"));
        // The cms CE has 12 or more free CPUs and the atlas CE fewer than 5, so each comparison
        // picks exactly one of them.
        assertEquals(CMS + "\n", xpathsearch("//GlueCE[@GlueCEStateFreeCPUs>5]/@GlueCEUniqueID"));
        assertEquals(ATLAS + "\n", xpathsearch("//GlueCE[@GlueCEStateFreeCPUs<5]/@GlueCEUniqueID"));
        assertEquals(CMS + "\n", xpathsearch("//GlueCE[@GlueCEStateFreeCPUs>=12]/@GlueCEUniqueID"));
    }

    @Test
    public void anUnreachableServerGivesAFailedSearch() {
        // Port 1 on the local host has no server, so every connection fails.
        String[] down = {"-H", "ldap://127.0.0.1:1", "-b", "o=grid", "//GlueCE/@GlueCEUniqueID"};
        // The object class lookup reports false, rather than throwing, when the server cannot be
        // reached.
        assertFalse(new XMLAdapter(XPathSearchOptions.processArguments(down)).isStructuralObjectclass("GlueCE"));
        assertEquals("-1\n", XPathSearch.processXPathExpression(down));
    }

    @Test
    public void indentedDsmlIsRebuiltAsNestedXml() throws Exception {
        // The indentation leaves whitespace text nodes between the DSML elements, which the
        // transform has to pass over.
        String dsml = "<dsml>\n  <directory-entries>\n    <entry dn=\"GlueCEUniqueID=x,o=grid\">\n"
            + "      <objectclass><oc-value>GlueCETop</oc-value><oc-value>GlueCE</oc-value></objectclass>\n"
            + "      <attr name=\"GlueCEUniqueID\"><value>x</value></attr>\n    </entry>\n  </directory-entries>\n</dsml>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(dsml)));
        // Maps each object class to be rebuilt to its stack of ancestors; GlueCE is given an empty
        // one.
        LinkedHashMap<String,Stack<String>> ancestors = new LinkedHashMap<String,Stack<String>>();
        ancestors.put("GlueCE", new Stack<String>());
        Document xml = new DSMLTransform(new XMLAdapter(XPathSearchOptions.processArguments(BDII)))
            .xformDSMLToStructuredXML(new Pair<Document,LinkedHashMap<String,Stack<String>>>(doc, ancestors));
        // The entry becomes a GlueCE element whose attributes come from its attr/value pairs.
        assertEquals("x", ((Element) xml.getElementsByTagName("GlueCE").item(0)).getAttribute("GlueCEUniqueID"));
    }

    @Test
    public void emptyOrRefusedSearchesKeepWhatEarlierOnesFound() throws Exception {
        // the second search finds nothing
        assertEquals(CMS + "\n" + ATLAS + "\n", xpathsearch("//GlueCE/@GlueCEUniqueID | //GlueSE[@GlueSEUniqueID='none']"));
        // Searching with a null document gives a new document; passing that document to a search
        // under a base that does not exist returns the same object with its two CE entries
        // unchanged.
        XMLAdapter xmler = new XMLAdapter(XPathSearchOptions.processArguments(BDII));
        Document doc = xmler.search("o=grid", LDAPConnection.SCOPE_SUB, "objectclass=GlueCE", new String[] {"objectclass"}, null);
        assertSame(doc, xmler.search("o=nothere", LDAPConnection.SCOPE_SUB, "objectclass=GlueCE", new String[] {"objectclass"}, doc));
        assertEquals(2, doc.getElementsByTagName("entry").getLength());
    }
}
