/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.mapper;

import ch.elca.el4j.services.xmlmerge.Mapper;

import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Copies an element with its children, leaving out the attributes in one namespace.
 */
public class NamespaceFilterMapper implements Mapper {
    private String namespace;

    public NamespaceFilterMapper(String namespace) {
        this.namespace = namespace;
    }

    public Element map(Element element) {
        Element copy = (Element) element.clone();
        strip(copy);
        return copy;
    }

    private void strip(Element element) {
        for (Iterator it = element.getAttributes().iterator(); it.hasNext();) {
            if (((Attribute) it.next()).getNamespaceURI().equals(namespace)) {
                it.remove();
            }
        }
        for (Object child : element.getChildren()) {
            strip((Element) child);
        }
    }
}
