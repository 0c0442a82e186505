/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.matcher;

import ch.elca.el4j.services.xmlmerge.Matcher;

import org.jdom.Element;

/**
 * The matchers that an element can name in the matcher attribute.
 */
public class StandardMatchers {
    /** Pairs elements of the same name. */
    public static final Matcher TAG = new Matcher() {
        public boolean matches(Element originalElement, Element patchElement) {
            return originalElement.getQualifiedName().equals(patchElement.getQualifiedName());
        }
    };
}
