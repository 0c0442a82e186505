package gov.velvetro.xpath2ldap;

import java.io.FileOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.cli.CommandLine;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Turns an XPath expression into LDAP searches and converts the results to structured XML. It then
 * evaluates the same expression against that XML and returns the hits one per line.
 */
public class XPathLDAPEvaluator {

    XMLAdapter  xmler;
    LPathSearch searcher;
    DSMLTransform xformer;

    boolean output_ldap_dn;
    boolean output_all_ldap_attributes;
    boolean evaluate_expression = false;
    boolean write_source_xml = true;

    public static final String LF = "\n";
    public static final String DN = "dn";
    
    public XPathLDAPEvaluator(CommandLine cl) {
	xmler = new XMLAdapter(cl);
	searcher = new LPathSearch(xmler);
	xformer = new DSMLTransform(xmler);
        output_ldap_dn = xmler.getCommandLine().hasOption("output_ldap_dn");
        output_all_ldap_attributes = xmler.getCommandLine().hasOption("output_all_ldap_attributes");
        // Source XML goes to stdout only with -output source_xml; the default list output skips
        // it. Evaluation runs unless -action names something other than evaluate.
        write_source_xml = "source_xml".equals(xmler.getCommandLine().getOptionValue("output", XPathSearchOptions.OUTPUT_DEFAULT));
        evaluate_expression = ("evaluate".equals(xmler.getCommandLine().getOptionValue("action", XPathSearchOptions.ACTION_DEFAULT)));
    }

    /**
     * With this form the flags keep their initial values: source XML is written and no evaluation
     * is done.
     */
    public XPathLDAPEvaluator(String host, int port) {
	xmler = new XMLAdapter(host, port);
	searcher = new LPathSearch(xmler);
	xformer = new DSMLTransform(xmler);
    }


    public String search(String xp_query) {

	System.err.println(xp_query);
	Document dom_doc = null;

	XPath xpath = XPathFactory.newInstance().newXPath();

	int read_flag_tdh = 0;
	int write_flag_tdh = 0;

	if (read_flag_tdh == 0) {
	    try {
		XqueryxStaxParser p = new XqueryxStaxParser();

		// Order matters: XPath to XQueryX, parse, fold operations, then booleans, then expand to
		// the full paths the searcher turns into LDAP queries.
		List<String> path_list = 
		    p.getFullPaths(p.combineBooleans(p.combineOperations(p.parseXqueryX(p.parseXpathToXqueryX(xp_query)))));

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
                // A failed search is not evaluated: the count -1 is returned.
                return "-1" + LF;
            }
 	}		
	// Stays -1 when evaluation is off or fails, and an empty node set gives 0. In either case that
	// count is the returned text, e.g. "-1\n" or "0\n".
	int count = -1;	
	StringBuilder sb = new StringBuilder();

	if (evaluate_expression) {
        try {
            // Instantiate a DOM xpathexpression
            XPathExpression expr = xpath.compile(xp_query);

	    if (read_flag_tdh != 0) {
		// Get the dom document
		InputSource isource = new InputSource("/home/someuser/tmp/fromsearch-5.xml");

		DocumentBuilderFactory documentBuilderFactory_l = null;

		// initialize DocumentBuilderFactory
		try{
		    
		    // get a new instance of this factory
		    if (documentBuilderFactory_l == null){
			documentBuilderFactory_l = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			documentBuilderFactory_l.setNamespaceAware(true);
			documentBuilderFactory_l.setValidating(false);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}

		dom_doc = documentBuilderFactory_l.newDocumentBuilder().parse(isource);
	    }

            // Get the return from the XPath query
            NodeList nodes_l = (NodeList) expr.evaluate(dom_doc, XPathConstants.NODESET);
            count = nodes_l.getLength();
	    System.err.println(count);
	    System.err.println();

            // Collect the set of hits
            for (int i = 0; i < nodes_l.getLength(); i++)
            {
                Node result_node = nodes_l.item(i);

                // Text hits contribute their content.
                if (result_node instanceof Text)
                {
                    sb.append(result_node.getTextContent()).append(LF);
                }
                else if (result_node instanceof Attr)
                {
                	// With -d, each attribute hit other than dn is preceded by the owning
                	// element's dn, when it has one.
                	if (output_ldap_dn && !DN.equals(result_node.getNodeName())) {
                                String dn = ((Attr)result_node).getOwnerElement().getAttribute("dn");
                		if (dn.length() > 0) {
                			sb.append(dn).append(LF);
                		}
                	}
                    sb.append(result_node.getNodeValue()).append(LF);
                }
                else
                {
                    // An element with no attributes, or a node that has none (the document, a
                    // comment), contributes its name. Otherwise only attributes chosen by -a (all)
                    // or -d (dn only) are written, so without either flag such an element adds
                    // nothing.
                    NamedNodeMap atts = result_node.getAttributes();
		    if (atts == null || atts.getLength() == 0) {
			sb.append(result_node.getNodeName()).append(LF);                                      
		    } else {
			for (int j = 0; j < atts.getLength(); j++)
			    {
				Node a = atts.item(j);
				if (a instanceof Attr && ( output_all_ldap_attributes || (output_ldap_dn && DN.equals(a.getNodeName())) ))
				    {
					sb.append(a.getNodeValue()).append(LF);
				    }
			    }
		    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	if (count < 1) {
		sb.append(count).append(LF);
	}
	return sb.toString();
    }
}
