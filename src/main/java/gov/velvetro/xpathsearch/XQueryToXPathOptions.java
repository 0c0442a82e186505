package gov.velvetro.xpathsearch;

import gov.velvetro.xpath2ldap.util.Configuration;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * XQueryToXPathOptions -- processes command-line options for XQueryToXPath.
 */
public class XQueryToXPathOptions {

  /** Command line option for a file containing an xquery expression */
  public static final String XQUERYFILE="q";

  /** Command line option default for a file containing an xquery expression */
  public static final String XQUERYFILE_DEFAULT="-";
 
  /** Command line option for a string containing an xquery expression */
  public static final String XQUERYSTRING="s";

  /** Command line option default for a string containing an xquery expression */
  public static final String XQUERYSTRING_DEFAULT="";
 
  /**
   * Built on the first getOptions call and reused afterwards.
   */
  private static Options options;

  /**
   * Version - replace this string with filtered value from maven generate-resources.
   */
  public static String version = "put_maven_version_filter_here";

  /** Syntax for command line program name replacement. */
  public static String syntax =
      "xquerytoxpath [options] [ <-q xqueryfile1 [ xqueryfile2 ] ...> ] [ <-s xquerystring1 [xquerystring2] ...> ]";

  /** Header for usage output. */
  public static String header = "Available options:";

  /** Footer for usage output. */
  public static String footer =
      "\n\nJava properties:\n-Dxpathsearch.home=full path of xpathsearch installation directory"
      + "\n\nTry 'xquerytoxpath <command> --help' for help on a specific command."
      + "\nFor example 'xpathsearch --help'."
      + "\n\nXQueryToXPath -- Extracts XPath expressions from xquery files."
      + "\nFor additional information, see http://tracker.example:2088/redmine"
      + "\nBug Reports to <support@mail.example>";

  /**
   * Process command-line arguments.
   * @param args command-line arguments.
   * @return line a command line containing parsed arguments.
   */
   public static CommandLine processArguments(String[] args){
      // Configuration handles parsing plus the help and version output using these strings.
      return Configuration.processArguments(args, XQueryToXPathOptions.getOptions(),
             version, syntax, header, footer);
   }

     /**
      * getOptions accessor needed for creating top level options
      * for the xquerytoxpath command.
      * @return options returns the options for this class.
      */
     public static Options getOptions(){
       // The first call also loads the properties file as a side effect.
       if (XQueryToXPathOptions.options == null) {
          XQueryToXPathOptions.setupOptions();
       }
       return options;
     }

     private static void setupOptions(){
         // Process the module properties file from the installation directory.
         try {
             // Located through the xpathsearch.home system property. A failure only prints a
             // warning, and the options are still built.
             URL default_properties = Configuration.getModulePropertiesURL("xpathsearch.home");

             Configuration.processModuleProperties("xpathsearch.properties",
                     new URL[]{default_properties});
         }
         catch (IOException e) {
             // Prints a warning, but attempts to continue. 
             System.err.println("Warning: could not process properites file");
         }

         options=new Options();
        options.addOption("v", "version",
           false,
           "");
        options.addOption("h", "help",
           false,
           "");
       // OptionBuilder holds static state that create consumes, so these settings must come
       // directly before create. hasArgs takes every following non-option token, so name=value
       // parameters placed after -q or -s become more query values.
       OptionBuilder.hasArgs();
       OptionBuilder.withArgName("XQUERYFILE");
       OptionBuilder.withDescription("file containing xquery script. ");
       Option opt=OptionBuilder.create(XQUERYFILE);
       options.addOption(opt);
    
       OptionBuilder.hasArgs();
       OptionBuilder.withArgName("XQUERYSTRING");
       OptionBuilder.withDescription("string containing xquery script. ");
       opt=OptionBuilder.create(XQUERYSTRING);
       options.addOption(opt);
    
        // Read by processXQueryExpression through hasOption("test").
        options.addOption("t", "test",
           false,
           "Run the unit tests");
        options.addOption("i", "interactive",
           false,
           "Process the expressions interactively");
     }
}
