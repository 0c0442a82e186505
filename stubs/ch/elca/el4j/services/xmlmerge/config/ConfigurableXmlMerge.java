/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.config;

import ch.elca.el4j.services.xmlmerge.ConfigurationException;
import ch.elca.el4j.services.xmlmerge.Configurer;
import ch.elca.el4j.services.xmlmerge.Mapper;
import ch.elca.el4j.services.xmlmerge.MergeAction;
import ch.elca.el4j.services.xmlmerge.XmlMerge;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A merge set up by a Configurer. The root elements of the documents are always merged.
 */
public class ConfigurableXmlMerge implements XmlMerge {
    private Mapper rootMapper;
    private MergeAction rootMergeAction;

    public ConfigurableXmlMerge(Configurer configurer) throws ConfigurationException {
        configurer.configure(this);
    }

    public void setRootMapper(Mapper rootMapper) {
        this.rootMapper = rootMapper;
    }

    public void setRootMergeAction(MergeAction rootMergeAction) {
        this.rootMergeAction = rootMergeAction;
    }

    public Document merge(Document[] sources) throws Exception {
        DOMBuilder builder = new DOMBuilder();
        Element result = builder.build(sources[0]).getRootElement();
        for (int i = 1; i < sources.length; i++) {
            result = rootMergeAction.perform(result, builder.build(sources[i]).getRootElement());
        }
        String merged = new XMLOutputter().outputString(new org.jdom.Document(rootMapper.map(result)));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(merged)));
    }
}
