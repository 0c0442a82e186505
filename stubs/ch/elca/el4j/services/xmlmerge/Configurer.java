/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

/**
 * Sets up the root mapper and root merge action of a merge.
 */
public interface Configurer {
    void configure(XmlMerge xmlMerge) throws ConfigurationException;
}
