/*
 * Command-line entry for XPath queries over LDAP. It parses options, builds one
 * XPathLDAPEvaluator, and concatenates the results of evaluating each positional expression, or
 * only a built-in expression when --test is given.
 */
package gov.velvetro.xpath2ldap;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class XPathSearch {

    static String expr = "//GlueCluster/GlueSubCluster/@GlueHostApplicationSoftwareRunTimeEnvironment";

    public static void main(String[] args) {

	// With no arguments the usage text is shown.
	if (args.length == 0) {
	    args = new String[] {"--help"};
	}
	String results = processXPathExpression(args);
	// A lone "0\n", one query with no hits, goes to stderr so that stdout stays empty.
	if (results.equals("0\n")) {
	    System.err.println(results);
	} else {
	    System.out.println(results);
	}
    }

    public static String processXPathExpression(String[] args) {
	return processXPathExpression(XPathSearchOptions.processArguments(args));
    }

    public static String processXPathExpression(CommandLine cl) {

	String results = "";
        XPathLDAPEvaluator xe = new XPathLDAPEvaluator(cl);
	List<String> queries = cl.getArgList();
	if (cl.hasOption("test")) {
	    String xpath = expr;
	    System.err.println(xpath);
	    results = xe.search(xpath);
	} else {
	    for (String xpath : queries) {
		System.err.println(xpath);
		results = results + xe.search(xpath);
	    }
	}
	return results;
    }

}
