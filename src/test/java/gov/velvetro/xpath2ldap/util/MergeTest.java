/*
 * Tests the XML merge configured by ElementAttributeMergeConfigurer, and the Merger tool.
 * getSorted orders each element's children by dn. A merge pairs elements by name and dn, and the
 * first document's attribute values win. Merger reads bdii1.xml and bdii2.xml from the cache
 * directory and prints parser events. Documents are compared as serialized text with the XML
 * declaration removed.
 */
package gov.velvetro.xpath2ldap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.elca.el4j.services.xmlmerge.config.ConfigurableXmlMerge;

import gov.velvetro.Stdout;
import gov.velvetro.xpath2ldap.XMLAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MergeTest {

    /**
     * Namespace-aware parsing is needed so that m:action and m:matcher are read in the xmlmerge
     * namespace the merge looks for.
     */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String text(Document doc) throws Exception {
        // Strips the XML declaration so the expected strings can start at the root element.
        return XMLAdapter.serialize(doc).replaceFirst("<\\?xml[^>]*>", "");
    }

    @Test
    public void sortOrdersTheChildrenOfEveryElementByDn() throws Exception {
        // Both levels are sorted: the a with dn b moves first, and inside the other a, y comes
        // before z.
        Document sorted = ElementAttributeMergeConfigurer.getSorted(parse(
            "<entries><a dn=\"c\"><b dn=\"z\"/><b dn=\"y\"/></a><a dn=\"b\"/></entries>"));
        assertEquals("<entries><a dn=\"b\"/><a dn=\"c\"><b dn=\"y\"/><b dn=\"z\"/></a></entries>", text(sorted));
    }

    @Test
    public void mergePairsByNameAndDnAndKeepsTheFirstDocumentsValues() throws Exception {
        // Expected result: x keeps the first document's value, y is added from the second, z and
        // the b with dn 2 exist only in the second and are kept, and no m: attribute is left in
        // the output.
        Document merged = new ConfigurableXmlMerge(new ElementAttributeMergeConfigurer()).merge(new Document[] {
            parse("<entries><a dn=\"1\" x=\"new\"><c dn=\"3\"/></a><b dn=\"1\"/></entries>"),
            parse("<entries xmlns:m=\"http://xmlmerge.el4j.elca.ch\"><z dn=\"0\"/><a dn=\"1\" x=\"old\" y=\"old\" m:action=\"ordered\">"
                + "<c dn=\"2\"/></a><b dn=\"2\"/><b m:matcher=\"tag\" v=\"t\"/></entries>")});
        // a names the action that pairs children by name alone; the last b names that matcher
        assertEquals("<entries><z dn=\"0\"/><a dn=\"1\" x=\"new\" y=\"old\"><c dn=\"3\"/></a>"
            + "<b dn=\"2\"/><b dn=\"1\" v=\"t\"/></entries>", text(merged));
    }

    @Test
    public void mergerPrintsTheEventsOfBothFiles() throws Exception {
        // Two cache files, each holding one GlueSE whose dn is the file name.
        File dir = Files.createTempDirectory("merger").toFile();
        for (String name : new String[] {"bdii1.xml", "bdii2.xml"}) {
            FileWriter w = new FileWriter(new File(dir, name));
            w.write("<entries><GlueSE dn=\"" + name + "\"/></entries>");
            w.close();
        }
        // Merger finds its files through this property, which is cleared afterwards so later tests
        // do not see it.
        System.setProperty("xpathsearch.cachedir", dir.getPath());
        String events;
        try {
            events = Stdout.of(new Stdout.Action() {
                public void run() throws Exception {
                    Merger.main(new String[0]);
                }
            });
        } finally {
            System.clearProperty("xpathsearch.cachedir");
        }
        // The printed events quote attribute values with single quotes, unlike the input files.
        assertTrue(events, events.contains("<GlueSE dn='bdii1.xml'>"));
        assertTrue(events, events.contains("<GlueSE dn='bdii2.xml'>"));
        assertTrue(events, events.contains("</entries>"));
    }
}
