/*
 * Serves /xpathsearch: a GET test path that returns fixed sample XML, a GET help path with plain
 * text, and a POST that runs a search. The POST body is XML bound to XPathQuery, converted to
 * argument tokens and given to XPathSearch, whose output is returned as plain text.
 */
package gov.velvetro.xpathsearch.rest;

import gov.velvetro.xpath2ldap.XPathSearch;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/xpathsearch")
public class XPathSearchResource {

	@GET
	@Path("/xmltest")
    @Produces(MediaType.TEXT_XML)
	public String getXPathExpression(@QueryParam("xpath") String expr) {
		System.out.println("xpath: " + expr);
		return ( "<?xml version='1.0' encoding='ISO-8859-1'?>"
              +	    "<company>"
		      +	        "<compname>companyname</compname>"
		      +	 	    "<contname>contactname</contname>"
		      +	       	"<address>address</address>"
		      +		    "<city>city</city>"
		      + 		"<country>country</country>"
		      +	    "</company>");
	}

	@GET
	@Path("/help")
	@Produces(MediaType.TEXT_PLAIN)
	public String getHelpMessage() {
		String help = "xpathsearch help message";
		System.out.println(help);
		return help;
	}
	
	/**
	 * Handles POST on /xpathsearch itself; the body needs a root element xpathsearch whose
	 * children are named after XPathQuery's fields.
	 */
	@Consumes(MediaType.TEXT_XML)
	@POST
	@Produces(MediaType.TEXT_PLAIN)
	public String xpathExpression(XPathQuery xpathQuery) {
		System.out.println(xpathQuery + "\n");
		String cliQuery = xpathQuery.toCliParseable();
		System.out.println(cliQuery + "\n");
		// The search output is returned as it is, without further formatting.
		String result = XPathSearch.processXPathExpression(xpathQuery.toArray());
		System.out.println(result);
		return result;
	}

}
