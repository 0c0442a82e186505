/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.factory;

import ch.elca.el4j.services.xmlmerge.Operation;
import ch.elca.el4j.services.xmlmerge.OperationFactory;

import org.jdom.Element;

/**
 * Hands out the same operation for every element.
 */
public class StaticOperationFactory implements OperationFactory {
    private Operation operation;

    public StaticOperationFactory(Operation operation) {
        this.operation = operation;
    }

    public Operation getOperation(Element originalElement, Element patchElement) {
        return operation;
    }
}
