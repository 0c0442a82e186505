/*
 * Defines the command-line vocabulary for XPath searches. The option names kept here are the keys
 * the evaluators and XMLAdapter read back. getOptions builds the Options once: it loads
 * xpathsearch.properties through Configuration, then registers each option. processArguments
 * passes them with the help texts to Configuration for parsing.
 */
package gov.velvetro.xpath2ldap;

import gov.velvetro.xpath2ldap.util.Configuration;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class XPathSearchOptions {

    public static final String H = "H";
    public static final String B = "b";
    public static final String USE_LDAP_AUX = "use_ldap_aux";
    public static final String OUTPUT_LDAP_DN = "output_ldap_dn";
    public static final String OUTPUT_ALL_LDAP_ATTRIBUTES = "output_all_ldap_attributes";
    public static final String OUTPUT = "output";
    public static final String OUTPUT_LIST = "list";
    public static final String OUTPUT_XML = "xml";
    public static final String OUTPUT_SOURCE_XML = "source_xml";
    /**
     * The evaluators write source XML only when output equals "source_xml", so with this default
     * none is written.
     */
    public static final String OUTPUT_DEFAULT = OUTPUT_LIST;
    public static final String ACTION = "action";
    public static final String ACTION_EVALUATE = "evaluate";
    public static final String ACTION_NOT_EVALUATE = "not_evaluate";
    public static final String ACTION_SEARCH = "search";
    /**
     * With no -action given, evaluation runs, because the evaluators compare the value against
     * "evaluate".
     */
    public static final String ACTION_DEFAULT = ACTION_EVALUATE;

    // the Options to parse the command line and options for processing
    private static Options options;
    
    // Options text
    public static String version = "put_maven_version_filter_here";
    public static String syntax = "xpathsearch [options] host_url:port xpathexpression";
    public static String header = "Available options:";
    public static String footer = "\n\nJava properties:\n" +
			      "-Dxpathsearch.home=full path of xpathsearch installation directory\n" +
            "\n" +
            "Try 'xpathsearch <command> --help' for help on a specific command.\n" +
            "For example 'xpathsearch --help'.\n" +
            "\n" +
            "XPathSearch -- Search of structured data." +
		"\nFor additional information, see http://tracker.example:2088/redmine" +
            "\nBug Reports to <bugs@tracker.example>";

    
    /**
     * Process the given String array options.
     * 
     * @param args
     *             the String array of options
     */
    public static CommandLine processArguments(String[] args)
    {
		// Calls getOptions, so the first parse also loads the properties file.
		return Configuration.processArguments(args, getOptions(), version, syntax, header, footer);
    }

    /**
     * Returns the Options to parse the command line against.
     */
    public static Options getOptions()
    {
        // Built on first use and reused, so setupOptions and its properties loading run once per
        // process.
        if (options == null)
        {
            // Initialize the Option's to parse the command line.
            setupOptions();
        }
        return options;
    }

    @SuppressWarnings("static-access")
	private static void setupOptions() {
    	
		try { 
			// The properties URL depends on the xpathsearch.home system property. An IOException
			// only warns, and the options are still built.
			URL moduleProperties = Configuration.getModulePropertiesURL("xpathsearch.home");
			Configuration.processModuleProperties("xpathsearch.properties", new URL[]{moduleProperties});
		} catch (IOException e) {
			System.err.println("Warning: could not process properites file");
		}
		
        options = new Options();
	options.addOption("v", "version", false, "");
	options.addOption("h", "help", false, "");
	// OptionBuilder keeps static state: hasArg, withArgName and withDescription must come before
	// create, which consumes them and resets the builder for the next option.
	OptionBuilder.hasArg();
	OptionBuilder.withArgName("PROTOCOL://HOST:PORT");
	OptionBuilder.withDescription("host_uri for search. Example: -H ldap://grid.example:2710");
	Option H = OptionBuilder.create(XPathSearchOptions.H);
	options.addOption(H);
	OptionBuilder.hasArg();
	OptionBuilder.withArgName("o=BASE");
	OptionBuilder.withDescription("base for LDAP search. Example: -b o=grid");
	Option b = OptionBuilder.create(XPathSearchOptions.B);
	options.addOption(b);

	// The long names given here, not the short letters, are what XPathLDAPEvaluator checks with
	// hasOption.
	options.addOption("u", XPathSearchOptions.USE_LDAP_AUX, false, "Use auxilary LDAP classes");
	options.addOption("d", XPathSearchOptions.OUTPUT_LDAP_DN, false, "Output the dn of each LDAP objectclass");
	options.addOption("a", XPathSearchOptions.OUTPUT_ALL_LDAP_ATTRIBUTES, false, "Output all queried attributes of each LDAP objectclass");
	// In XPathSearch, --test runs the built-in expression instead of the positional arguments.
	options.addOption("t", "test", false, "Run the unit tests");
	OptionBuilder.hasArg();
	OptionBuilder.withArgName("OUTPUT");
	OptionBuilder.withDescription("output format. Choose from" +
				      "-" + XPathSearchOptions.OUTPUT + " " + XPathSearchOptions.OUTPUT_LIST + " (Write search results as a line-feed separated list. Default.)" +
				      "-" + XPathSearchOptions.OUTPUT + " " + XPathSearchOptions.OUTPUT_XML + " (Write search results in xml format)" +	
				      "-" + XPathSearchOptions.OUTPUT + " " + XPathSearchOptions.OUTPUT_SOURCE_XML + " (Write intermediate xml from datasource)"
				      );
	// Read by long name "output". Only "source_xml" changes behaviour in the evaluators.
	Option output = OptionBuilder.create(XPathSearchOptions.OUTPUT);
	options.addOption(output);
	OptionBuilder.hasArg();
	OptionBuilder.withArgName("ACTION");
	OptionBuilder.withDescription("action to perform. Choose from" +
				      "-" + XPathSearchOptions.ACTION + " " + XPathSearchOptions.ACTION_EVALUATE + " (Evaluate xpath expression. Default.)" +
				      "-" + XPathSearchOptions.ACTION + " " + XPathSearchOptions.ACTION_NOT_EVALUATE + " (Do not evaluate xpath expression)" +
				      "-" + XPathSearchOptions.ACTION + " " + XPathSearchOptions.ACTION_SEARCH + " (Perform a search over element and attribute names)"
				      );
	// Any value other than "evaluate" turns evaluation off, because of the exact string
	// comparison.
	Option action = OptionBuilder.create(XPathSearchOptions.ACTION);
	options.addOption(action);
	options.addOption("i", "interactive", false, "Process the expressions interactively");
    }
}
