/*
 * Stand-in for Berkeley DB XML (com.sleepycat.dbxml), which no package registry here serves: only
 * what this project calls, kept in the real Berkeley DB (com.sleepycat.db) and queried with Saxon.
 */
package com.sleepycat.dbxml;

import com.sleepycat.db.LockMode;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.resource.ExplicitCollection;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.trans.XPathException;

/**
 * An XQuery over the stored documents, evaluated by Saxon inside the transaction it was prepared
 * in: doc('dbxml:/CONTAINER/DOC') is one document, collection('CONTAINER') all of a container's.
 */
public class XmlQueryExpression {
    static final String SCHEME = "dbxml:/";

    private final XmlManager manager;
    private final XmlTransaction txn;
    private final String query;

    XmlQueryExpression(XmlManager manager, XmlTransaction txn, String query) {
        this.manager = manager;
        this.txn = txn;
        this.query = query;
    }

    public XmlResults execute(XmlQueryContext context, XmlDocumentConfig config) throws XmlException {
        final LockMode lockMode = config == null ? null : config.lockMode;
        final Processor processor = new Processor(false);
        final DocumentBuilder builder = processor.newDocumentBuilder();
        try {
            XQueryCompiler compiler = processor.newXQueryCompiler();
            compiler.setBaseURI(URI.create(SCHEME));
            XQueryEvaluator evaluator = compiler.compile(query).load();
            evaluator.setURIResolver(new URIResolver() {
                public Source resolve(String href, String base) throws TransformerException {
                    String path = href.startsWith(SCHEME) ? href.substring(SCHEME.length()) : href;
                    int slash = path.lastIndexOf('/');
                    try {
                        String content = manager.container(path.substring(0, Math.max(slash, 0))).read(txn, path.substring(slash + 1), lockMode);
                        return new StreamSource(new StringReader(content), SCHEME + path);
                    } catch (XmlException e) {
                        throw new TransformerException(e.getMessage(), e);
                    }
                }
            });
            processor.getUnderlyingConfiguration().setCollectionFinder(new CollectionFinder() {
                public ResourceCollection findCollection(XPathContext xpathContext, String uri) throws XPathException {
                    String name = uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
                    List<Resource> resources = new ArrayList<Resource>();
                    try {
                        for (Map.Entry<String,String> d : manager.container(name).readAll(txn, lockMode).entrySet()) {
                            StreamSource source = new StreamSource(new StringReader(d.getValue()), SCHEME + name + "/" + d.getKey());
                            resources.add(new XmlResource(builder.build(source).getUnderlyingNode()));
                        }
                    } catch (Exception e) {
                        throw new XPathException(e.getMessage());
                    }
                    return new ExplicitCollection(processor.getUnderlyingConfiguration(), uri, resources);
                }
            });
            List<XmlValue> values = new ArrayList<XmlValue>();
            for (XdmItem item : evaluator.evaluate()) {
                values.add(new XmlValue(item.isAtomicValue() ? item.getStringValue() : item.toString()));
            }
            return new XmlResults(values);
        } catch (SaxonApiException e) {
            throw new XmlException(XmlException.QUERY_EVALUATION_ERROR, e.getMessage());
        }
    }

    /**
     * In this stub, delete does nothing because nothing outside the Java heap is held. In Berkeley
     * DB XML, delete frees the expression's native resources.
     */
    public void delete() {
    }
}
