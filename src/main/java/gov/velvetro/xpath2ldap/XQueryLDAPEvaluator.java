package gov.velvetro.xpath2ldap;

import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.w3c.dom.Document;

/**
 * Runs the same LDAP fetch and XML conversion as XPathLDAPEvaluator on an XQuery string. search
 * returns an empty string, or "-1" when the search fails, so the only output is source XML written
 * to stdout.
 */
public class XQueryLDAPEvaluator {

    XMLAdapter  xmler;
    LPathSearch searcher;
    DSMLTransform xformer;

    boolean evaluate_expression = false;
    boolean write_source_xml = true;

    protected String xqueryfile;

    public static final String LF = "\n";
    public static final String DN = "dn";
    
    public XQueryLDAPEvaluator(CommandLine cl) {
	xmler = new XMLAdapter(cl);
	searcher = new LPathSearch(xmler);
	xformer = new DSMLTransform(xmler);
        write_source_xml = "source_xml".equals(xmler.getCommandLine().getOptionValue("output", XPathSearchOptions.OUTPUT_DEFAULT));
        evaluate_expression = ("evaluate".equals(xmler.getCommandLine().getOptionValue("action", XPathSearchOptions.ACTION_DEFAULT)));
	// Null when -q is absent; queries then come only from positional arguments.
	xqueryfile = xmler.getCommandLine().getOptionValue("q");
    }

    /**
     * With this form source XML is written, nothing is evaluated, and xqueryfile stays null.
     */
    public XQueryLDAPEvaluator(String host, int port) {
	xmler = new XMLAdapter(host, port);
	searcher = new LPathSearch(xmler);
	xformer = new DSMLTransform(xmler);
    }


    public String search(String xqueryx) {

	Document dom_doc = null;


	int read_flag_tdh = 0;
	int write_flag_tdh = 0;

	if (read_flag_tdh == 0) {
	    try {
		XqueryxStaxParser p = new XqueryxStaxParser();

		// Same parse order as the XPath evaluator: operations are folded before booleans, then
		// paths are expanded.
		List<String> path_list = 
		    p.getFullPaths(p.combineBooleans(p.combineOperations(p.parseXqueryX(p.parseXpathToXqueryX(xqueryx)))));

		Pair pairResult = searcher.search(path_list);

		dom_doc = xformer.xformDSMLToStructuredXML(pairResult);
		if (write_flag_tdh != 0) {
		    try {
			// dom_doc is a DOM Document tree that represents the results of the LDAP search.
                        String basedir = System.getProperty("xpathsearch.home", System.getProperty("user.home"));
                        String resultsdir = basedir+"/tmp";
                        FileOutputStream os = new FileOutputStream(resultsdir+"/fromsearch.xml");
			XMLAdapter.serialize(dom_doc, os);
			os.flush();
			os.close();
		    } catch (Exception e) {
			System.err.println("Could not serialize result " + e);
		    }
		}
		if (write_source_xml) {
		    try {
			// dom_doc is a DOM Document tree that represents the results of the LDAP search.
			XMLAdapter.serialize(dom_doc, System.out);
		    } catch (Exception e) {
			System.err.println("Could not serialize result " + e);
		    }
		}

            }
            catch (Exception e) {
                e.printStackTrace();
                // As for an XPath, a failed search gives the count -1.
                return "-1" + LF;
            }
 	}		

	if (evaluate_expression) {
        }
        return "";
    }
}
