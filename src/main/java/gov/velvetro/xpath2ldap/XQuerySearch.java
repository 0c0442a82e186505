/*
 * Command-line entry for XQuery over LDAP. It mirrors XPathSearch: options are parsed and one
 * XQueryLDAPEvaluator is built. Either the built-in query (with --test), each positional argument,
 * or the contents of the evaluator's query file is then passed to it. The file is used only when
 * there are no positional arguments, and its text is run as a single query.
 */
package gov.velvetro.xpath2ldap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class XQuerySearch {

    /**
     * The built-in test query declares an external $vo and joins one line per matching storage
     * endpoint and VO path.
     */
    static StringBuilder expr_str = new StringBuilder("xquery version \"1.0\"")
	.append(";\n")
	.append("declare variable $vo as xs:string external;")
	.append("\n")
	.append("string-join(")
	.append("\n")
	.append("for $endpoint in //GlueSE/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']/@GlueSEControlProtocolEndpoint")
	.append("\n")
	.append("  for $rootpath in $endpoint/../../GlueSA[@GlueSAFreeOnlineSize!=0]/GlueVOInfo[@GlueVOInfoAccessControlBaseRule=$vo]/@GlueVOInfoPath")
	.append("\n")
	.append("    return concat(\"srm\", substring($endpoint, 6), \"?SFN=\", $rootpath,  \"/TESTFILE\", \"&#xA;\"),")
	.append("\n")
	.append(" \"\")")
	;

    static String expr = expr_str.toString();


    public static void main(String[] args) {

	if (args.length == 0) {
	    args = new String[] {"--help"};
	}
	String results = processXQueryExpression(args);
	// As in XPathSearch, a lone "0\n" goes to stderr.
	if (results.equals("0\n")) {
	    System.err.println(results);
	} else {
	    System.out.println(results);
	}
    }

    public static String processXQueryExpression(String[] args) {
	return processXQueryExpression(XQuerySearchOptions.processArguments(args));
    }

    public static String processXQueryExpression(CommandLine cl) {

	String results = "";
        XQueryLDAPEvaluator xe = new XQueryLDAPEvaluator(cl);
	List<String> queries = cl.getArgList();
	if (cl.hasOption("test")) {
	    String xpath = expr;
	    System.err.println(xpath);
	    results = xe.search(xpath);
	} else {
	    // Positional queries take precedence, so the query file is read only when there are none.
	    if ((queries.size() == 0) && (xe.xqueryfile != null)) {
		results = xe.search(getContents(xe.xqueryfile));
	    } else {
		for (String xpath : queries) {
		    System.err.println(xpath);
		    results = results + xe.search(xpath);
		}
	    }
	}
	return results;
    }

    /**
     * Ends each line with the platform line separator. A file that can't be read is an
     * UncheckedIOException.
     */
    public static String getContents(String fileName) {
    
	StringBuilder contents = new StringBuilder();

	BufferedReader input;
	try {
	    input = new BufferedReader(new FileReader(fileName));

	    try {
		String line = null;
		while (( line = input.readLine()) != null){
		    contents.append(line);
		    // The separator is added after every line, including the last: on Unix a file "a" then
		    // "b" gives "a\nb\n".
		    contents.append(System.getProperty("line.separator"));
		}
	    } finally {
		// The reader is closed even when a read fails.
		input.close();
	    }
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}

	return contents.toString();
    }

}
