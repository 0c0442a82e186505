/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

import org.jdom.Element;

/**
 * Tells whether an original element and a patch element are to be merged.
 */
public interface Matcher extends Operation {
    boolean matches(Element originalElement, Element patchElement);
}
