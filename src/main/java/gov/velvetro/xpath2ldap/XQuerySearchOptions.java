/*
 * Builds the command-line option set for the xquerysearch tool and parses arguments against it.
 * processArguments asks getOptions for the set, and getOptions builds it once into the shared
 * static options field through setupOptions. setupOptions first merges xpathsearch.properties from
 * the conf subdirectory of the directory named by the xpathsearch.home system property into the
 * system properties, then registers every option. Configuration.processArguments then parses the
 * arguments and ends the process on a parse error or on --version or --help.
 */
package gov.velvetro.xpath2ldap;

import gov.velvetro.xpath2ldap.util.Configuration;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
   Commandline options for XQuerySearch.
*/
public class XQuerySearchOptions {

  //@BEGIN_COMMANDLINE_VALUES

  /** host to search */
  public static final String H = "H";

  /** base of search */
  public static final String B = "b";

  /** use auxiliary ldap classes */
  public static final String USE_LDAP_AUX = "use_ldap_aux";


  public static final String OUTPUT_LDAP_DN = "output_ldap_dn";

  /** build all object ldap attributes in output */
  public static final String OUTPUT_ALL_LDAP_ATTRIBUTES = "output_all_ldap_attributes";

  /** output format */
  public static final String OUTPUT = "output";

  /** display list of lines as result */
  public static final String OUTPUT_LIST = "list";

  /** display xml document as result */
  public static final String OUTPUT_XML = "xml";

  /** display intermediate xml document from datasource as result. */
  public static final String OUTPUT_SOURCE_XML = "source_xml";

  /** output default behavior */
  public static final String OUTPUT_DEFAULT = OUTPUT_LIST;


  /** defines the primary action of the program */
  public static final String ACTION ="action";

  /** performed action value - evaluate xpath expression */
  public static final String ACTION_EVALUATE ="evaluate";

  /** performed action value  - do not evaluate xpath expression */
  public static final String ACTION_NOT_EVALUATE ="not_evaluate";

  /** performed action value  - search */
  public static final String ACTION_SEARCH ="search";

  /** action default behavior */
  public static final String ACTION_DEFAULT = ACTION_EVALUATE;

  //@END_COMMANDLINE_VALUES

  /** file containing a Query */
  public static final String XQUERYFILE = "q";
  /** default value for the query file */
  public static final String XQUERYFILE_DEFAULT = "_";

  /**
   * Null until the first getOptions call; after that, later calls reuse this same instance.
   */
  private static Options options = null;

  /**
   * Printed as-is by Configuration.processArguments when --version is given; the process then
   * exits with status 1.
   */
  public static String version =
      "put_maven_version_filter_here";
  /**
   * Usage line that HelpFormatter prints first in the --help output; header and footer go above
   * and below the option table.
   */
  public static String syntax =
      "xquerysearch [options] host_url:port xqueryfile";
  public static String header =
      "Available options:";
  public static String footer =
      "\n\nJava properties:\n" +
      "-Dxpathsearch.home=full path of xpathsearch installation directory" +
      "\n\nTry 'xquerysearch <command> --help' for help on a specific command.\n" +
      "For example 'xquerysearch --help'.\n" +
    "\nXQuerySearch -- Search of structured data.\n" +
    "For additional information, see http://tracker.example:2088/redmine\n" +
    "Bug Reports to <support@mail.example>";

  /**
   * Returns the parsed CommandLine only when parsing succeeds and neither -v nor -h was given;
   * otherwise Configuration.processArguments calls System.exit(1).
   */
  public static CommandLine processArguments(String[] args) {
    return Configuration.processArguments(args, getOptions(),  version, syntax, header, footer);
  }

  /**
   * Lazy initialisation: setupOptions runs only while options is still null.
   */
  public static Options getOptions() {
    if (options == null) setupOptions();

    return options;
  }

  private static void setupOptions() {
    // get properties from the xpathsearch.home directory
    try {
      // Returns null when xpathsearch.home is unset. The array then holds only null, findResource
      // skips it, and processModuleProperties catches the resulting "Could not find" IOException
      // itself and prints a message. The catch below therefore only sees the IOException thrown
      // when the named directory does not exist or is not a directory.
      URL moduleConf = Configuration.getModulePropertiesURL("xpathsearch.home");
      // putAll copies the loaded keys into the system properties and replaces any existing values
      // with the same keys.
      Configuration.processModuleProperties("xpathsearch.properties",
          new URL [] {moduleConf});
    } catch (IOException io) { System.err.println("Warning: could not process properites file"); }

    options = new Options();

    // Configuration.processArguments checks these two flags by their long names, "version" and
    // "help".
    options.addOption("v", "version", false, "");
    options.addOption("h", "help", false, "");

    // OptionBuilder keeps its pending settings in static state, and create() consumes and resets
    // them. Each hasArg, withArgName, withDescription and create sequence must finish before the
    // next one starts.
    @SuppressWarnings("static-access")
    OptionBuilder ob = OptionBuilder.hasArg();
    ob.withArgName("PROTOCOL://HOST:PORT");
    ob.withDescription("host_uri for search. Example: -H ldap://ldap.example:2710");
    // Creates the short option -H with no long name; the same holds for -b, -output, -action and
    // -q below.
    Option option = ob.create(H);
    options.addOption(option);

    @SuppressWarnings("static-access")
    OptionBuilder ob1 = OptionBuilder.hasArg();
    ob1.withArgName("o=BASE");
    ob1.withDescription("base for LDAP search. Example: -b o=grid");
    Option option1 = ob1.create(B);
    options.addOption(option1);

    // @BEGIN_COMMANDLINE_OPTIONS

    options.addOption("u",USE_LDAP_AUX,false,"Use auxilary LDAP classes");
    options.addOption("t","test",false,"Run the unit tests");

    @SuppressWarnings("static-access")
    OptionBuilder ob5 = OptionBuilder.hasArg();
    ob5.withArgName("OUTPUT");
    ob5.withDescription("output format. Optional." +
	"-output source_xml (Write intermediate xml from datasource)");
    // The value is free text; nothing here checks it against OUTPUT_LIST, OUTPUT_XML or
    // OUTPUT_SOURCE_XML.
    Option option5 = ob5.create(OUTPUT);
    options.addOption(option5);

    @SuppressWarnings("static-access")
    OptionBuilder ob6 = OptionBuilder.hasArg();
    ob6.withArgName("ACTION");
    ob6.withDescription("action to perform. Choose from" +
    	"-action evaluate (Evaluate xpath expression. Default.)" +
        "-action not_evaluate (Do not evaluate xpath expression)");

    // Like -output, the argument is not checked here against ACTION_EVALUATE, ACTION_NOT_EVALUATE
    // or ACTION_SEARCH.
    Option option6 = ob6.create(ACTION);
    options.addOption(option6);
    //@END_COMMANDLINE_OPTIONS

    @SuppressWarnings("static-access")
    OptionBuilder ob7 = OptionBuilder.hasArg();
    ob7.withArgName("XQUERYFILE");
    ob7.withDescription("file containing xquery script.");
    // Registered as -q; XQUERYFILE_DEFAULT is not applied by this option itself.
    Option option7 = ob7.create(XQUERYFILE);
    options.addOption(option7);

    // Flag only; it takes no argument.
    options.addOption("i", "interactive", false,
      "Process the expressions interactively");

  }


}
