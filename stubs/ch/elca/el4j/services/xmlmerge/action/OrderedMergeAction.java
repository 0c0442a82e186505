/*
 * Stand-in for EL4J XmlMerge, which no package registry here serves: only what this project calls.
 */
package ch.elca.el4j.services.xmlmerge.action;

import ch.elca.el4j.services.xmlmerge.Mapper;
import ch.elca.el4j.services.xmlmerge.Matcher;
import ch.elca.el4j.services.xmlmerge.MergeAction;
import ch.elca.el4j.services.xmlmerge.OperationFactory;
import ch.elca.el4j.services.xmlmerge.factory.StaticOperationFactory;
import ch.elca.el4j.services.xmlmerge.mapper.NamespaceFilterMapper;
import ch.elca.el4j.services.xmlmerge.matcher.StandardMatchers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Merges two elements: the original's attributes, and those only the patch has; then the children
 * in order, each original child merged with the patch child its matcher pairs it with, and the
 * patch children that nothing pairs added where they stand.
 */
public class OrderedMergeAction implements MergeAction {
    private OperationFactory mapperFactory = new StaticOperationFactory(new NamespaceFilterMapper(null));
    private OperationFactory actionFactory = new StaticOperationFactory(this);
    private OperationFactory matcherFactory = new StaticOperationFactory(StandardMatchers.TAG);

    public void setMapperFactory(OperationFactory mapperFactory) {
        this.mapperFactory = mapperFactory;
    }

    public void setActionFactory(OperationFactory actionFactory) {
        this.actionFactory = actionFactory;
    }

    public void setMatcherFactory(OperationFactory matcherFactory) {
        this.matcherFactory = matcherFactory;
    }

    public Element perform(Element originalElement, Element patchElement) {
        Mapper mapper = (Mapper) mapperFactory.getOperation(originalElement, patchElement);
        Element output = mapper.map(originalElement);
        output.removeContent();
        for (Object a : mapper.map(patchElement).getAttributes()) {
            Attribute attribute = (Attribute) a;
            if (output.getAttribute(attribute.getName(), attribute.getNamespace()) == null) {
                output.setAttribute((Attribute) attribute.clone());
            }
        }

        List<Element> originals = new ArrayList<Element>();
        for (Object c : originalElement.getChildren()) {
            originals.add((Element) c);
        }
        List<Element> patches = new ArrayList<Element>();
        for (Object c : patchElement.getChildren()) {
            patches.add((Element) c);
        }
        Map<Element,Element> pairs = new IdentityHashMap<Element,Element>();
        Map<Element,Element> paired = new IdentityHashMap<Element,Element>();
        for (Element o : originals) {
            for (Element p : patches) {
                if (!paired.containsKey(p) && ((Matcher) matcherFactory.getOperation(o, p)).matches(o, p)) {
                    pairs.put(o, p);
                    paired.put(p, o);
                    break;
                }
            }
        }
        int next = 0;
        for (Element o : originals) {
            Element p = pairs.get(o);
            if (p == null) {
                output.addContent(((Mapper) mapperFactory.getOperation(o, null)).map(o));
                continue;
            }
            for (int at = patches.indexOf(p); next < at; next++) {
                addUnpaired(patches.get(next), paired, output);
            }
            next = Math.max(next, patches.indexOf(p) + 1);
            output.addContent(((MergeAction) actionFactory.getOperation(o, p)).perform(o, p));
        }
        for (; next < patches.size(); next++) {
            addUnpaired(patches.get(next), paired, output);
        }
        return output;
    }

    private void addUnpaired(Element patch, Map<Element,Element> paired, Element output) {
        if (!paired.containsKey(patch)) {
            output.addContent(((Mapper) mapperFactory.getOperation(patch, null)).map(patch));
        }
    }
}
