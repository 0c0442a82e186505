/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

import org.jdom.Element;

/**
 * Chooses the operation for an original element and a patch element (null when there is none).
 */
public interface OperationFactory {
    Operation getOperation(Element originalElement, Element patchElement);
}
