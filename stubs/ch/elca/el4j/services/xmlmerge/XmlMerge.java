/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

import org.w3c.dom.Document;

/**
 * Merges documents in order, each later one into what the earlier ones gave.
 */
public interface XmlMerge {
    void setRootMapper(Mapper rootMapper);

    void setRootMergeAction(MergeAction rootMergeAction);

    Document merge(Document[] sources) throws Exception;
}
