package gov.velvetro.xpathsearch.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.w3c.dom.Document;

/**
 * Searches for the given xpath expressions and stores the results
 * in a cache, or writes them to standard output if no cache type is given.
  */
public class XPathCacheLoad {

    /**
     * Built-in expressions used only with the test option.
     */
    static String expr1="//GlueCE/@GlueCEUniqueID";
    @SuppressWarnings("javadoc")
    static String expr2="//GlueSE/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']";
    static String expr3="//GlueSE/GlueSA/@GlueSAAccessControlBaseRule";
    static String expr4="//GlueSE/GlueSA/@GlueSAFreeOnlineSize";
    static String expr5="//GlueCluster/@GlueClusterUniqueID";
    static String expr6="//GlueSE/GlueSEControlProtocol/@GlueSEControlProtocolEndpoint";
    static String expr7="//GlueCESEBind/@dn";
    static String expr8="//GlueCESEBind/@GlueCESEBindMountInfo";
    static String expr9="//GlueCluster/GlueSubCluster/@GlueChunkKey";
    static String expr10="//GlueCE/@GlueForeignKey";
    static String expr11="//GlueCEGlueVOView";
    static String expr12="//GlueSE/GlueSEAccessProtocol[@GlueSEAccessProtocolType='file']";
    static String expr13="//GlueSE/GlueSA/@GlueSAPath";
    static String expr14="//GlueCE/@GlueCEAccessControlBaseRule";
    static String expr15="//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoPath";
    static String expr16="//GlueCluster/GlueSubCluster/@GlueHostApplicationSoftwareRunTimeEnvironment";
    static String expr17="//GlueCluster/@GlueForeignKey";
    static String expr18="//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoAccessControlBaseRule";
    static String expr19="//GlueSE/@GlueSEUniqueID";

  public static void main(String[] args){
     if(args.length==0){
       args=new String[]{"--help"};
     }
    CommandLine line= XPathCacheLoadOptions.processArguments(args);
    // Must be set before search_to_cache because Operation.go reads it.
    AccessCache.cache_type=line.getOptionValue("cache_type");
    search_to_cache(line);
  }

  public static void search_to_cache(CommandLine line){
    XPathCacheLoadEvaluator evaluator=new XPathCacheLoadEvaluator(line);
    Document search_doc= evaluator.search(XPathCacheLoad.getFullPaths(line));
    // Without --update, the cache is created rather than updated.
    if(line.hasOption("update")){
      update_doc(search_doc);
    }
    else{
      create_doc(search_doc);
    }
  }

  /** 
   * Makes the cache representation of search_doc.
   * @param search_doc  document to make a cache of
   */
  private static void create_doc(Document search_doc){
    AccessCache.Operation.CREATE.go(search_doc);
  }
 
  /** 
   * Updates the cache representation with search_doc.
   * @param search_doc  document to update the cache with
   */
  private static void update_doc(Document search_doc){
    AccessCache.Operation.UPDATE.go(search_doc);
  }
 
     /**
       * Collects the xpath expressions from the arguments, or the test expressions,
       * and converts trailing attribute predicates to attribute steps.
       */
     private static List<String> getFullPaths(CommandLine line){
       List<String> xpaths=new ArrayList<String>();
       List<String> parameters;
       if(line.hasOption("test")){
         parameters = new ArrayList<String>();
         parameters.add(expr1);
         parameters.add(expr2);
         parameters.add(expr3);
         parameters.add(expr4);
         parameters.add(expr5);
         parameters.add(expr6);
         parameters.add(expr7);
         parameters.add(expr8);
         parameters.add(expr9);
         parameters.add(expr10);
         parameters.add(expr11);
         parameters.add(expr12);
         parameters.add(expr13);
         parameters.add(expr14);
         parameters.add(expr15);
         parameters.add(expr16);
         parameters.add(expr17);
         parameters.add(expr18);
         parameters.add(expr19);
       }
       else{
         // Non-option arguments are the xpath expressions.
         parameters=line.getArgList();
       }

       for(String uncanon_xpath:parameters){
         // Echoed to standard error, so a document serialized to standard output stays whole.
         System.err.println(uncanon_xpath); 
         StringBuilder canon_xpath= new StringBuilder(uncanon_xpath);
          // Xpath uses [@name=value], whereas the search uses /@name=value.
          // This next section makes the conversion:
          for(Pattern element:XPathCacheLoad.ATTR_SUBST){
            // Make sure the pattern looks like "/<name>[@name=value]" at the end before transforming
            // into "/<name>/@name=value".
            Matcher m=element.matcher(canon_xpath);
            // Anchored at the end; the predicate holds no "[", so only the last one is taken.
            // "//GlueSE/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']" becomes
            // ".../GlueSEControlProtocol/@GlueSEControlProtocolVersion='2.2.0'". After one rewrite
            // the path no longer ends in "]", so the later patterns do not match.
            boolean found=m.find();
            if(found){
              for(int i=1;i<=m.groupCount(); i++) {
                String match = m.group(i);
                // One group per pattern, so this runs once.
                canon_xpath = new StringBuilder(m.replaceAll(Matcher.quoteReplacement("/"+match)));
              }
            } 
          }
          xpaths.add(canon_xpath.toString());
       }
         
       return xpaths;
     }

    /** Pattern to transform xpath predicate syntax to attribute step syntax. */
    public static Pattern EQ_SUBST=Pattern.compile("\\[(@[^\\[]*=[^\\[]*)\\]$");
   
    /** Pattern to transform xpath predicate syntax to attribute step syntax. */
    public static Pattern NE_SUBST=Pattern.compile("\\[(@[^\\[]*!=[^\\[]*)\\]$");
   
    /** Pattern to transform xpath predicate syntax to attribute step syntax. */
    public static Pattern LT_SUBST=Pattern.compile("\\[(@[^\\[]*<[^\\[]*)\\]$");
   
    /** Pattern to transform xpath predicate syntax to attribute step syntax. */
    public static Pattern LTE_SUBST=Pattern.compile("\\[(@[^\\[]*<=[^\\[]*)\\]$");
   
    /** Pattern to transform xpath predicate syntax to attribute step syntax. */
    public static Pattern GT_SUBST=Pattern.compile("\\[(@[^\\[]*>[^\\[]*)\\]$");

    /** Pattern to transform xpath predicate syntax to attribute step syntax. */
    public static Pattern GTE_SUBST=Pattern.compile("\\[(@[^\\[]*>=[^\\[]*)\\]$");
   
   /** List of patterns to transform xpath predicate syntax to attribute step syntax. */
   public static Pattern[] ATTR_SUBST={
                    XPathCacheLoad.EQ_SUBST,
                    XPathCacheLoad.NE_SUBST,
                    XPathCacheLoad.LT_SUBST,
                    XPathCacheLoad.LTE_SUBST,
                    XPathCacheLoad.GT_SUBST,
                    XPathCacheLoad.GTE_SUBST
                 };
}
