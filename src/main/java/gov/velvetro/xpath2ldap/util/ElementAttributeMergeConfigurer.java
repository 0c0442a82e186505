package gov.velvetro.xpath2ldap.util;

import ch.elca.el4j.services.xmlmerge.ConfigurationException;
import ch.elca.el4j.services.xmlmerge.Configurer;
import ch.elca.el4j.services.xmlmerge.MergeAction;
import ch.elca.el4j.services.xmlmerge.XmlMerge;
import ch.elca.el4j.services.xmlmerge.action.OrderedMergeAction;
import ch.elca.el4j.services.xmlmerge.action.StandardActions;
import ch.elca.el4j.services.xmlmerge.factory.AttributeOperationFactory;
import ch.elca.el4j.services.xmlmerge.factory.OperationResolver;
import ch.elca.el4j.services.xmlmerge.factory.StaticOperationFactory;
import ch.elca.el4j.services.xmlmerge.mapper.NamespaceFilterMapper;
import ch.elca.el4j.services.xmlmerge.matcher.StandardMatchers;

import org.w3c.dom.Document;

/**
 	ElementAttributeMergeConfigurer sets up xmlmerge
 */
public class ElementAttributeMergeConfigurer implements Configurer {
    /**
     * The namespace URI used for attributes of this syntax
     */
    public static final String ATTRIBUTE_NAMESPACE = "http://xmlmerge.el4j.elca.ch";
    /**
     * Name of the action attribute
     */
    public static final String ACTION_ATTRIBUTE = "action";
    /**
     * Name of the matcher attribute
     */
    public static final String MATCHER_ATTRIBUTE = "matcher";
    /**
     * Configures an XML merge for the custom syntax defined by this
     * configurer.
     *
     * @param configure
     *            The XML merge to configure.
     */
    public void configure(XmlMerge configure) throws ConfigurationException {
        // Create a merge action that allows application of other actions
        OrderedMergeAction mergeComposite = new OrderedMergeAction();

        // Apply a custom mapper to ignore all elements and attributes except
        // those under the xmlmerge namespace
        NamespaceFilterMapper mapper = new NamespaceFilterMapper(
                ATTRIBUTE_NAMESPACE);
        mergeComposite.setMapperFactory(new StaticOperationFactory(mapper));

        // Resolve actions using attributes under the xmlmerge namespace
        OperationResolver actionsResolver = new OperationResolver(
                StandardActions.class);
        // Elements without an action attribute in the xmlmerge namespace use mergeComposite
        // itself, so merging recurses into their children.
        mergeComposite
                .setActionFactory(new AttributeOperationFactory(mergeComposite,
                        actionsResolver, ACTION_ATTRIBUTE, ATTRIBUTE_NAMESPACE));

        DnMatcher dmatcher = new DnMatcher();
        // Resolve matchers using attributes under the xmlmerge namespace,
        // matching by dn by default
        OperationResolver matcherResolver = new OperationResolver(
                StandardMatchers.class);

        // Elements without a matcher attribute are paired by DnMatcher, that is, by the same name
        // and the same dn.
        mergeComposite.setMatcherFactory(new AttributeOperationFactory(
                dmatcher, matcherResolver, MATCHER_ATTRIBUTE,
                ATTRIBUTE_NAMESPACE));

        // Apply our operations
        configure.setRootMapper(mapper);
        // The same mapper instance serves as both the root mapper and the mapper inside the
        // composite action.
        configure.setRootMergeAction(mergeComposite);
    }

    /**
     * A null document is returned unchanged by DnMatcher.getSorted.
     */
    public static Document getSorted (Document document) throws Exception
    {
    	// sort elements by their dn attribute
    	return DnMatcher.getSorted(document);
    }
}
