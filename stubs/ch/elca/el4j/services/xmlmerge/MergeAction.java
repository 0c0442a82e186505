/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

import org.jdom.Element;

/**
 * Merges a patch element into an original one.
 */
public interface MergeAction extends Operation {
    /** Returns the merged element; neither argument is changed. */
    Element perform(Element originalElement, Element patchElement);
}
