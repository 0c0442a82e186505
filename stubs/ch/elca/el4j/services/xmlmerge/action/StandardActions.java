/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.action;

import ch.elca.el4j.services.xmlmerge.MergeAction;

/**
 * The merge actions that an element can name in the action attribute.
 */
public class StandardActions {
    public static final MergeAction ORDERED = new OrderedMergeAction();
}
