package gov.velvetro.xpath2ldap.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Indents a document, one element a line, so that it is written that way.
 */
public class PrettyTransform {

    static final String PRETTY_XSL =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='xml' indent='yes'/><xsl:strip-space elements='*'/>"
        + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>";

    /**
     * Returns a new document that holds the indentation as text; the given one is left as it is.
     */
    public static Document doPrettyTransform(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(PRETTY_XSL)));
        StringWriter indented = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(indented));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(indented.toString())));
    }
}
