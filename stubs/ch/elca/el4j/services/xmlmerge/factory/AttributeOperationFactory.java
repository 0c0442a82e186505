/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.factory;

import ch.elca.el4j.services.xmlmerge.Operation;
import ch.elca.el4j.services.xmlmerge.OperationFactory;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Hands out the operation that the patch element, or else the original one, names in an attribute
 * of the given namespace, and the default operation where neither names one.
 */
public class AttributeOperationFactory implements OperationFactory {
    private Operation defaultOperation;
    private OperationResolver resolver;
    private String attributeName;
    private Namespace namespace;

    public AttributeOperationFactory(Operation defaultOperation, OperationResolver resolver,
                                     String attributeName, String namespaceUri) {
        this.defaultOperation = defaultOperation;
        this.resolver = resolver;
        this.attributeName = attributeName;
        this.namespace = Namespace.getNamespace(namespaceUri);
    }

    public Operation getOperation(Element originalElement, Element patchElement) {
        String name = patchElement == null ? null : patchElement.getAttributeValue(attributeName, namespace);
        if (name == null) {
            name = originalElement.getAttributeValue(attributeName, namespace);
        }
        return name == null ? defaultOperation : resolver.resolve(name);
    }
}
