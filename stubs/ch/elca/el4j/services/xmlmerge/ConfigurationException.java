/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge;

/**
 * A merge that cannot be configured.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
