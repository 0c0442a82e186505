/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

import org.jdom.Element;

/**
 * Gives the copy of an element, with its children, that goes into the merged document.
 */
public interface Mapper extends Operation {
    Element map(Element element);
}
