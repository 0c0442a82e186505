/*
 * Builds the command-line option set for the cache loader and passes it, with the usage texts, to
 * Configuration.processArguments, which returns the parsed CommandLine. The option set is made on
 * the first getOptions call and kept in a static field, so later calls reuse it. It defines host
 * URI (-H), LDAP base (-b), cache_type, update, test, version and help; the xpath expressions
 * themselves are the leftover positional arguments.
 */
package gov.velvetro.xpathsearch.cache;

import gov.velvetro.xpath2ldap.util.Configuration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * XPathCacheLoadOptions -- processes command-line options for XPathCacheLoad.
 */
public class XPathCacheLoadOptions {

  public static final String H="H";
  public static final String B="b";
  /**
   * XPathCacheLoad.main copies this value into AccessCache.cache_type: "xmldb" or "filesystem"
   * selects a cache, and any other value, or none, makes AccessCache write the document to
   * standard output.
   */
  public static final String CACHE_TYPE="cache_type";

  private static Options options;

    /**
     * Version - replace this string with filtered value from maven generate-resources.
     */
    public static String version =
        "put_maven_version_filter_here";

    /** Syntax for command line program name replacement. */
    public static String syntax =
        "XPathCacheLoad [options] host_url:port [--cache_type <xmldb|filesystem>] xpathexpression1 [xpathexpression2] ...";

    /** Header for usage output. */
    public static String header = "Available options:";
  
    /** Footer for usage output. */
    public static String footer =
        "\n\nJava properties:\n-Dxpathsearch.home=full path of XPathCacheLoad installation directory"
        + "\n\nTry 'XPathCacheLoad <command> --help' for help on a specific command."
        + "\nFor example 'XPathCacheLoad --help'."
        + "\n\nLDAPsearch -- Search of LDAP data."
        + "\nFor additional information, see http://tracker.example:2088/redmine"
        + "\nBug Reports to <support@mail.example>";

   /**
    * Process the commandline arguments for XPathCacheLoad.
    * @param args command line arguments.
    */
   public static CommandLine processArguments(String[] args){
      return Configuration.processArguments(args, XPathCacheLoadOptions.getOptions(),
             XPathCacheLoadOptions.version, XPathCacheLoadOptions.syntax,
             XPathCacheLoadOptions.header, XPathCacheLoadOptions.footer);
   }

     /**
      * getOptions accessor needed for creating top level options
      * for XPathCacheLoad command.
      */
     public static Options getOptions(){
       // Only the first call builds the options; every later call returns the same instance.
       if (XPathCacheLoadOptions.options == null) {
          XPathCacheLoadOptions.setupOptions();
       }
       return options;
     }

     /**
      * setupOptions adds all the available options
      * for XPathCacheLoad command.
      */
     private static void setupOptions(){
         options=new Options();
         options.addOption("v", "version",
           false,
           "");
         options.addOption("h", "help",
           false,
           "");
         // OptionBuilder keeps its settings in static state that create() uses and then resets, so
         // each hasArg/withArgName/withDescription group must come just before its own create
         // call.
         OptionBuilder.hasArg();
         OptionBuilder.withArgName("PROTOCOL://HOST:PORT");
         OptionBuilder.withDescription("host_uri for search. Example: -H ldap://ldap.example:2710");
         Option opt=OptionBuilder.create(XPathCacheLoadOptions.H);
         options.addOption(opt);
         OptionBuilder.hasArg();
         OptionBuilder.withArgName("o=BASE");
         OptionBuilder.withDescription("base for LDAP search. Example: -b o=grid");
         opt=OptionBuilder.create(XPathCacheLoadOptions.B);
         options.addOption(opt);
         OptionBuilder.hasArg();
         OptionBuilder.withArgName("Cache Type");
         OptionBuilder.withDescription("Type of cache to use to save LDAP info, 'xmldb' or 'filesystem'. No caching if not specified.");
         opt=OptionBuilder.create(XPathCacheLoadOptions.CACHE_TYPE);
         options.addOption(opt);
         // When present, search_to_cache runs the UPDATE operation instead of CREATE.
         options.addOption("u", "update",
           false,
           "Update the cache. Default is to create a new cache.");
         // With this flag, getFullPaths searches for its nineteen built-in expressions and ignores
         // the positional arguments.
         options.addOption("t", "test",
           false,
           "Run the unit tests");
      }
}
