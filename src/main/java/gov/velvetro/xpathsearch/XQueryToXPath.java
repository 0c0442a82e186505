package gov.velvetro.xpathsearch;

import gov.velvetro.xpath2ldap.XqueryxStaxParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.CommandLine;

/**
 * Given xquery expressions from files or strings,
 * after applying optional substitution of parameters given as name=value arguments,
 * do &quot;xquery to xpath&quot;
 * and print the output xpath expressions in canonical form. 
 */
public class XQueryToXPath {

    /**
     * Sample xquery used only by the test option. It goes straight to extractXPaths and skips the
     * substitution, pruning and bracket conversion that -q and -s input gets.
     */
    static StringBuilder expr_str = new StringBuilder()
            .append("xquery version \"1.0\"").append(";\n").append("string-join(").append("\n")
                    .append("for $acbr in (//GlueSE/GlueSA/(@GlueSAAccessControlBaseRule | GlueVOInfo/@GlueVOInfoAccessControlBaseRule))").append("\n")
                    .append("    return concat($acbr, \"&#xA;\"),").append("\n").append(" \"\")");

    static String expr = expr_str.toString();

    @SuppressWarnings("javadoc")
	public static String EMPTY="";

    @SuppressWarnings("javadoc")
    public static String SLASH_SLASH="//";

    @SuppressWarnings("javadoc")
    public static String EQUALS="=";

    /**
     * Regex for a literal "$". The comparison constants below escape "$" the same way because they
     * are joined into replaceAll patterns.
     */
    @SuppressWarnings("javadoc")
    public static String BACKSLASH_BACKSLASH_DOLLAR="\\$";

    @SuppressWarnings("javadoc")
    public static String EQUALS_BACKSLASH_BACKSLASH_DOLLAR="=\\$";

    @SuppressWarnings("javadoc")
    public static String NEQUALS_BACKSLASH_BACKSLASH_DOLLAR="!=\\$";

    @SuppressWarnings("javadoc")
    public static String LT_BACKSLASH_BACKSLASH_DOLLAR="<\\$";

    @SuppressWarnings("javadoc")
    public static String LT_EQUALS_BACKSLASH_BACKSLASH_DOLLAR="<=\\$";

    @SuppressWarnings("javadoc")
    public static String GT_BACKSLASH_BACKSLASH_DOLLAR=">\\$";

    @SuppressWarnings("javadoc")
    public static String GT_EQUALS_BACKSLASH_BACKSLASH_DOLLAR=">=\\$";

    @SuppressWarnings("javadoc")
    public static String NL="\n";

    /**
     * Regex form of the newline, for String.split.
     */
    @SuppressWarnings("javadoc")
    public static String NL_REGEX="\\n";

    @SuppressWarnings("javadoc")
    public static String DECLARE_VARIABLE="declare variable";

    @SuppressWarnings("javadoc")
    public static String LET="let ";

    @SuppressWarnings("javadoc")
    public static String SPACE=" ";

    @SuppressWarnings("javadoc")
    public static String EXTERNAL="external;";

    @SuppressWarnings("javadoc")
    public static String DOLLAR="$";

    /** xschema type string. */
    public static String XS_STRING="xs:string";

     /**
      * Extracts the xpath expressions and prints them.
      * A result of "0\n" goes to System.err, anything else to System.out.
      */
     public static void main(String[] args) {
      if(args.length==0){
        args=new String[]{"--help"};
      }
        String result=processXQueryExpression(args);
        if(result.equals("0\n")){
          System.err.println(result);
        }
        else{
          System.out.println(result);
       }
     }


     /**
      * Parses raw arguments and delegates, so a caller can pass either String[] or a parsed
      * CommandLine.
      */
     public static String processXQueryExpression(String[] args){
       CommandLine line=XQueryToXPathOptions.processArguments(args);
       return processXQueryExpression(line);
     }

    /**
       * Process the xquery expressions given on the command line.
       * Arguments of the form name=value replace references to $name
       * in the extracted xpath expressions.
       */
     public static String processXQueryExpression(CommandLine line){
       StringBuilder sb= new StringBuilder();
       Set<String> xquerys=new HashSet<String>();
       Set<String> xpaths=new HashSet<String>();
       List<String> parameters= line.getArgList();
       Map<String, String> replace_quoted_values=new HashMap<String, String>();
       Map<String, String> replace_raw_values=new HashMap<String, String>();
       Map<String, String> replacements=new HashMap<String, String>();
       Map<String, Boolean> use_quotes=new HashMap<String, Boolean>();
       Set<String> surviving_variables =new HashSet<String>();

       if(!parameters.isEmpty()){
         for(String parm:parameters){
               // A parameter must split into exactly two parts or the program exits with status 1.
               // "a=b=c" gives three parts. "a=" gives one, because split drops trailing empty
               // strings.
               String[] split_parm=parm.split(XQueryToXPath.EQUALS);
               if(split_parm.length!=2){
                  System.err.println("Parameter " + parm + " parsed to length greater than 2.");
                  System.exit(1);
               }
               // The quoted form wraps the value in single quotes, for example vo=cms becomes
               // 'cms'.
               replace_quoted_values.put(split_parm[0], "'"+split_parm[1]+"'");
               replace_raw_values.put(split_parm[0], split_parm[1]);
               // The key is a regex that matches the literal text "$name" in an extracted path, but
               // not the start of a longer name such as "$name2".
               replacements.put(split_parm[0], XQueryToXPath.BACKSLASH_BACKSLASH_DOLLAR+split_parm[0]+"\\b");
               // Quoting defaults to on. A declaration with a type other than xs:string turns it
               // off, and a later query's xs:string declaration or one without a type turns it on.
               use_quotes.put(split_parm[0], true);
         }
       }
       
       if(line.hasOption("test")){
          String expr=XQueryToXPath.expr;
          System.err.println(expr);
          xpaths.addAll(extractXPaths(expr));
       }
       else{
          // -q values are file names whose contents are read. -s values are the query text itself.
          // The set drops identical queries, and processing order is unspecified.
          String[] strings=line.getOptionValues("q");
          
          if(strings!=null){
            for(String expr:strings){
              xquerys.add(getContents(expr));
            }
          }
          
          strings=line.getOptionValues("s");
          
          if(strings!=null){
            for(String expr:strings){
              xquerys.add(expr);
            }
          }
          
          for(String xquery:xquerys){
             System.err.println(xquery);
             List<String> raw_xpaths = extractXPaths(xquery);
             // A query that could not be parsed gives no xpaths; the others still do.
             if(raw_xpaths==null){
               continue;
             }

             // Find parameters that were declared in the xquery expression.
             // These will be quoted unless declared with a type other than xs:string.
             String[] split_string_expr=xquery.split(NL_REGEX);
             // A fresh copy for each query, so the "did not contain" report is per query.
             Set<String> remaining_parameters=new HashSet<String>();
             remaining_parameters.addAll(use_quotes.keySet());
             for(String val:split_string_expr){
               val=val.trim();
               if(val.startsWith(DECLARE_VARIABLE)){
                 // Expects single spaces, as in "declare variable $vo as xs:int external;". Index
                 // 2 is "$vo" (the "$" is stripped) and index 4 is the type. A declaration
                 // without a type, "declare variable $vo external;", is quoted like xs:string.
                 String[] split_val=val.split(SPACE);
                 String potential_variable=split_val[2].substring(1);
                 if(remaining_parameters.contains(potential_variable)){
                   if(split_val.length>4 && !XS_STRING.equals(split_val[4])){
                      // Unquote.
                      use_quotes.put(potential_variable, false);
                   }
                   else{
                      use_quotes.put(potential_variable, true);
                   }
                    remaining_parameters.remove(potential_variable);
                 }
                 else{
                   // Declared with no value supplied. Comparisons against it are removed below.
                   // This set is not cleared between queries.
                   surviving_variables.add(potential_variable);
                   System.err.println("Variable parameter "+potential_variable);
                 }
               }
               else if(val.startsWith(LET)){
                 String[] split_val=val.split(SPACE);
                 // "let $x := ..." yields index 1 "$x", so the name is "x".
                 surviving_variables.add(split_val[1].substring(1));
               }
             }
 
             for(String name:remaining_parameters){
                 System.err.println("Expression did not contain parameter " + name);
             }

             // Remove expressions that cannot be used to search. (consist of only functions or constants)
             // All xpaths used must start with "//".
             Set<String> pruned_xpaths=new HashSet<String>();
             for(String val:raw_xpaths){
               // Only absolute "//" paths are kept.
               if(val.startsWith(SLASH_SLASH)){
                 pruned_xpaths.add(val);
               }
               else{
                 System.err.println("Skipping "+val);
               }
             }

             // Create xpaths with appropriately substituted or unquoted variables.
             List<String> sub_xpaths=new ArrayList<String>();
             for(String element:pruned_xpaths){
               StringBuilder mod_xpath= new StringBuilder(element);
               // Each value goes through replaceAll quoted, so a "$" or "\" in it stays as it is.
               for(String name:replacements.keySet()){
                  if(use_quotes.get(name)){
                    mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll(replacements.get(name), Matcher.quoteReplacement(replace_quoted_values.get(name))));
                  }
                  else{
                    mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll(replacements.get(name), Matcher.quoteReplacement(replace_raw_values.get(name))));
                  }
               }
               
               // Remove comparisons against variables that have no supplied value.
               for(String name:surviving_variables){
                 // The two-character operators run before "=", "<" and ">". Otherwise "=" would
                 // strip only "=$vo" from "@x!=$vo" and leave a stray "!". Result:
                 // "//GlueSE/@x!=$vo" becomes "//GlueSE/@x".
                 mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll("\\b"+NEQUALS_BACKSLASH_BACKSLASH_DOLLAR+name+"\\b", EMPTY));
                 mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll("\\b"+LT_EQUALS_BACKSLASH_BACKSLASH_DOLLAR+name+"\\b", EMPTY));
                 mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll("\\b"+GT_EQUALS_BACKSLASH_BACKSLASH_DOLLAR+name+"\\b", EMPTY));
                 mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll("\\b"+EQUALS_BACKSLASH_BACKSLASH_DOLLAR+name+"\\b", EMPTY));
                 mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll("\\b"+LT_BACKSLASH_BACKSLASH_DOLLAR+name+"\\b", EMPTY));
                 mod_xpath.replace(0,mod_xpath.length(),mod_xpath.toString().replaceAll("\\b"+GT_BACKSLASH_BACKSLASH_DOLLAR+name+"\\b", EMPTY));
               }

               sub_xpaths.add(mod_xpath.toString());
             }
               
             // Xquery and Xpath expressions differ in comparison of attribute names and values.
             // Xquery uses @name=value, whereas Xpath uses [@name=value]
             // This next section makes the conversion:
             Set<String> canon_xpaths=new HashSet<String>(); 

             for(String xpath:sub_xpaths){
               StringBuilder canon_xpath= new StringBuilder(xpath);
                // Greedy, from the first "/@" to the end. "//GlueSE/GlueSA/@GlueSAPath='x'"
                // becomes "//GlueSE/GlueSA[@GlueSAPath='x']". Once wrapped, "/@" is gone and later
                // patterns no longer match. A bare "/@attr" with no operator is left as is.
                for(Pattern element:XQueryToXPath.ATTR_SUBST){
                  // Make sure the pattern looks like "/<name>/@name=value" before transforming
                  // into "/<name>[@name=value]".
                  Matcher m=element.matcher(canon_xpath);
                  boolean found=m.find();
                  if(found){
                    // Each pattern has one group, so this runs once. m.replaceAll rewrites every
                    // match.
                    for(int i=1;i<=m.groupCount(); i++) {
                      String match = m.group(i);
                      canon_xpath = new StringBuilder(m.replaceAll(Matcher.quoteReplacement("["+match+"]")));
                    }
                  } 
                }
               canon_xpaths.add(canon_xpath.toString());
             } 
            // Duplicates across queries collapse, and output order is unspecified.
            xpaths.addAll(canon_xpaths);
          }
       }
      
       for(String element:xpaths){
         sb.append(element).append(NL);
       }
       
      return sb.toString();
     }

     @SuppressWarnings("javadoc")
     public static List<String> extractXPaths(String expr){
       // Stays null if the parser throws XMLStreamException; callers get null back.
       List<String> full_paths=null;

      XqueryxStaxParser xparser=new XqueryxStaxParser();

      try{
        // Each stage consumes the previous stage's output, so the order is fixed.
        String xqueryx_str = xparser.parseXpathToXqueryX(expr);
        List<String> xpaths=xparser.parseXqueryX(xqueryx_str);
        List<String> combined_xpaths=xparser.combineOperations(xpaths);
        combined_xpaths=xparser.combineBooleans(combined_xpaths);
        full_paths=xparser.getFullPaths(combined_xpaths);
      }
      catch(XMLStreamException e){
         System.err.println("Could not extract xpaths from xquery "+e);
      }
      return full_paths;
     }
   
     /**
      * Get a file and place in a string.
      * @param filename absolute name 
      */
     public static String getContents(String filename) {
         
         StringBuilder contents = new StringBuilder();
         
         try {
             BufferedReader br = new BufferedReader(new FileReader(filename));
             try {
                 String line = null; 
 
                 while ((line = br.readLine()) != null) {
                     contents.append(line);
                     // On Windows the separator is "\r\n". The later split on "\n" leaves "\r",
                     // which trim removes. A file that can't be read is an UncheckedIOException.
                     contents.append(System.getProperty("line.separator"));
                 }
             } finally {
                 br.close();
             }
         } catch (IOException ex){
             throw new UncheckedIOException(ex);
         }
         
         return contents.toString();
           
     }

    /** Pattern to transform xquery syntax to xpath syntax. */
    public static Pattern EQ_SUBST=Pattern.compile("/(@.*=.*)");
   
    /** Pattern to transform xquery syntax to xpath syntax. */
    public static Pattern NE_SUBST=Pattern.compile("/(@.*!=.*)");
   
    /** Pattern to transform xquery syntax to xpath syntax. */
    public static Pattern LT_SUBST=Pattern.compile("/(@.*<.*)");
   
    /** Pattern to transform xquery syntax to xpath syntax. */
    public static Pattern LTE_SUBST=Pattern.compile("/(@.*<=.*)");
   
    /** Pattern to transform xquery syntax to xpath syntax. */
    public static Pattern GT_SUBST=Pattern.compile("/(@.*>.*)");

    /** Pattern to transform xquery syntax to xpath syntax. */
    public static Pattern GTE_SUBST=Pattern.compile("/(@.*>=.*)");
   
   /** List of patterns to transform xquery syntax to xpath syntax. */
   public static Pattern[] ATTR_SUBST={
                    XQueryToXPath.EQ_SUBST,
                    XQueryToXPath.NE_SUBST,
                    XQueryToXPath.LT_SUBST,
                    XQueryToXPath.LTE_SUBST,
                    XQueryToXPath.GT_SUBST,
                    XQueryToXPath.GTE_SUBST
                 };
}
