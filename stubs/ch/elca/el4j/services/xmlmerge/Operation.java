/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

/**
 * What an operation factory hands out: a merge action, a matcher or a mapper.
 */
public interface Operation {
}
