/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.factory;

import ch.elca.el4j.services.xmlmerge.Operation;

/**
 * Finds an operation by name among the constants of a class: "ordered" is the field ORDERED.
 */
public class OperationResolver {
    private Class operationsClass;

    public OperationResolver(Class operationsClass) {
        this.operationsClass = operationsClass;
    }

    public Operation resolve(String name) {
        try {
            return (Operation) operationsClass.getField(name.toUpperCase()).get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException("No operation " + name + " in " + operationsClass.getName(), e);
        }
    }
}
