/*
 * Turns a browse URL into an LDAP-backed XPath search and renders the result as an HTML list. The
 * GET handlers for one or two path segments build the expression, let an optional base query
 * parameter override the LDAP base, and pass the query's argument array to XPathSearch. Each
 * result line becomes a link back to the current URI with that line as the new base.
 */
package gov.velvetro.xpathsearch.rest;

import gov.velvetro.xpath2ldap.XPathSearch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/browse")
public class BrowseResource {

	@Context UriInfo uriInfo;
	/**
	 * Starts with every field null, so only values set by a subclass constructor or by a request
	 * reach the argument array.
	 */
	XPathQuery query = new XPathQuery();
	
	@GET
	@Path("/{class1}")
	public String getAny(@PathParam("class1") String class1, @QueryParam("base") String base) {
		// Without a base parameter, the base already on the query stays in effect, such as a
		// subclass default.
		if (base != null) {
			System.out.println("base=" + base);
			query.setLDAPBase(base);
		}
		// Absolute path of this request, used as the page title, the heading and the prefix of
		// every result link.
		String strUri = uriInfo.getAbsolutePath().toString();
		// For example, GET /browse/foo searches //foo.
		query.setExpr("//" + class1);
		String cliQuery = query.toCliParseable();
		System.out.println(cliQuery + "\n");
		String result = XPathSearch.processXPathExpression(query.toArray());
		String html = listResultsHTML(strUri, result);
		System.out.println(html);
		return html;
	}
	
	@GET
	@Path("/{class1}/{class2}")
	public String getAny(@PathParam("class1") String class1, @PathParam("class2") String class2, @QueryParam("base") String base) {
		if (base != null) {
			System.out.println("base=" + base);
			query.setLDAPBase(base);
		}
		String strUri = uriInfo.getAbsolutePath().toString();
		// For example, GET /browse/a/b searches //a/b.
		query.setExpr("//" + class1 + "/" + class2);
		String cliQuery = query.toCliParseable();
		System.out.println(cliQuery + "\n");
		String result = XPathSearch.processXPathExpression(query.toArray());
		String html = listResultsHTML(strUri, result);
		System.out.println(html);
		return html;

	}
	
	public String listResultsHTML(String strUri, String strResults) {
		String arrList[] = strResults.split("\n");
		StringBuilder sr = new StringBuilder();

		String htmlUri = escapeHtml(strUri);

		sr.append("<html><head><title>");
		sr.append(htmlUri);
		sr.append("</title></head><body>\n");
		
		sr.append("<h2>");
		sr.append(htmlUri);
		sr.append("</h2>\n");
		
		sr.append("<ul>\n");
		sr.append("<li><a href=\"../\">..</a></li>\n");
		for (String n : arrList) {
			sr.append("<li><a href=\"");
			sr.append(htmlUri);
			sr.append("/*?base=");
			// URL-encode first so the line arrives as a single query value, then HTML-escape so it
			// stays inside the quoted href; for example o=grid becomes o%3Dgrid.
			sr.append(escapeHtml(encodeQueryValue(n)));
			sr.append("\">");
			sr.append(escapeHtml(n));
			sr.append("</a></li>\n");
		}
		sr.append("</ul>\n");
		sr.append("</body></html>");
		return sr.toString();
	}

	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null gives an empty string; the five escaped characters cover element text and double- or
	 * single-quoted attributes.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return "";
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

}
