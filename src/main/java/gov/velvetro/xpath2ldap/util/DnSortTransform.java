/*
 * Sorts the child nodes of each element by their dn attribute through an identity-copy XSLT
 * compiled from DN_SORT_XSL on every call: attributes are copied first, then child nodes in
 * ascending text order of @dn, nodes without one keying on the empty string. Whitespace-only text
 * is stripped, and the result is a DOM document the transformer builds.
 */
package gov.velvetro.xpath2ldap.util;

import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Orders the child elements of every element by their dn attribute.
 */
public class DnSortTransform {

    static final String DN_SORT_XSL =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:strip-space elements='*'/>"
        + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*'/>"
        + "<xsl:apply-templates select='node()'><xsl:sort select='@dn'/></xsl:apply-templates>"
        + "</xsl:copy></xsl:template></xsl:stylesheet>";

    /**
     * Returns a new document; the given one is left as it is.
     */
    public static Document doDnSortTransform(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(DN_SORT_XSL)));
        DOMResult result = new DOMResult();
        transformer.transform(new DOMSource(document), result);
        return (Document) result.getNode();
    }
}
