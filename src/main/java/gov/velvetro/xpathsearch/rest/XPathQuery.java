/*
 * Holds the options of one XPath-to-LDAP search and turns them into command-line form. JAXB binds
 * it from XML with root element xpathsearch, so POSTed bodies and code-built instances share one
 * type. toArray yields the argv tokens given to XPathSearch, toCliParseable the same options as
 * one string for logging, and toString a labelled dump. Null options are left out, and the three
 * switch options count only when they equal "true".
 */
package gov.velvetro.xpathsearch.rest;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="xpathsearch")
@XmlAccessorType(XmlAccessType.FIELD)
public class XPathQuery {
	
	/**
	 * Zero-length template for toArray, so List.toArray allocates a new array of the exact size.
	 */
	private static String str_arr[] = new String[0];

	public static final String TRUE = "true";
	public static final String COLON = ":";
	public static final String SPACE = " ";
	public static final String LINEFEED = "\n";
	public static final String MINUS = "-";
	
	/**
	 * With FIELD access JAXB binds every non-static field anyway, so the XML child elements are
	 * named after the fields, e.g. host_url and ldap_base; renaming a field changes the accepted
	 * XML.
	 */
	@XmlElement private String host_url;
	
	private String ldap_base;
	
	/**
	 * A switch held as a string; only the exact, case-sensitive value "true" turns it on.
	 */
	private String use_ldap_aux;
	
	private String output_ldap_dn;
	
	private String output_all_ldap_attributes;
	
	private String action;
	
	private String expr;

	public XPathQuery() {
		super();
	}

	public String getHostUrl() {
		return host_url;
	}
	
	public String getLDAPBase() {
		return ldap_base;
	}
	
	public String getUseLDAPAux() {
		return use_ldap_aux;
	}
	
	public String getOutputLDAPDN() {
		return output_ldap_dn;
	}
	
	public String getOutputAllLDAPAttributes() {
		return output_all_ldap_attributes;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getExpr() {
		return expr;
	}

	public void setHostUrl(String hostUrl) {
		this.host_url = hostUrl;
	}
	
	public void setLDAPBase(String ldapBase) {
		this.ldap_base = ldapBase;
	}
	
	public void setUseLDAPAux(String useLDAPAux) {
		this.use_ldap_aux = useLDAPAux;
	}
	
	public void setOutputLDAPDN(String outputLDAPDN) {
		this.output_ldap_dn = outputLDAPDN;
	}
	
	public void setOutputAllLDAPAttributes(String outputAllLDAPAttributes) {
		this.output_all_ldap_attributes = outputAllLDAPAttributes;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setExpr(String expr) {
		this.expr = expr;
	}
	
	public String toString() {
		// The base line is labelled "b", host and expression follow unlabelled, and null fields
		// print as "null".
		return ("b" + XPathQuery.COLON + XPathQuery.SPACE + this.getLDAPBase() + XPathQuery.LINEFEED
				+ "use_ldap_aux" + XPathQuery.COLON + XPathQuery.SPACE + this.getUseLDAPAux() + XPathQuery.LINEFEED
				+ "output_ldap_dn" + XPathQuery.COLON + XPathQuery.SPACE + this.getOutputLDAPDN() + XPathQuery.LINEFEED
				+ "output_all_ldap_attributes" + XPathQuery.COLON + XPathQuery.SPACE + this.getOutputAllLDAPAttributes() + XPathQuery.LINEFEED
				+ "action" + XPathQuery.COLON + XPathQuery.SPACE + this.getAction() + XPathQuery.LINEFEED
		        + this.getHostUrl() + XPathQuery.LINEFEED
				+ this.getExpr());
	}
	
	/**
	 * Values are appended as they are, unquoted, and the result starts with a space. For example
	 * host h, base o=x, action evaluate and expression //a give " -H h -b o=x -action evaluate
	 * //a".
	 */
	public String toCliParseable() {
		StringBuffer sb = new StringBuffer();
		
		if (host_url != null) sb.append(XPathQuery.SPACE)
		.append(XPathQuery.MINUS)
		.append("H")
		.append(XPathQuery.SPACE)
		.append(host_url);
		
		if (ldap_base != null) sb.append(XPathQuery.SPACE)
		.append(XPathQuery.MINUS)
		.append("b")
		.append(XPathQuery.SPACE)
		.append(ldap_base);
		
		// Null, "TRUE" or "yes" all leave the switch off.
		if (TRUE.equals(use_ldap_aux))
			sb.append(XPathQuery.SPACE)
			.append(XPathQuery.MINUS)
			.append("use_ldap_aux");
		
		if (TRUE.equals(output_ldap_dn)) 
			sb.append(XPathQuery.SPACE)
			.append(XPathQuery.MINUS)
			.append("output_ldap_dn");
		
		if (TRUE.equals(output_all_ldap_attributes)) 
			sb.append(XPathQuery.SPACE)
			.append(XPathQuery.MINUS)
			.append("output_all_ldap_attributes");
		
		if (action != null) sb.append(XPathQuery.SPACE)
			.append(XPathQuery.MINUS)
			.append("action")
			.append(XPathQuery.SPACE)
			.append(action);
		
		// The expression goes last, with no flag, as the positional argument.
		if (expr != null) sb.append(XPathQuery.SPACE)
			.append(expr);
		
		return sb.toString();
	}
	
	/**
	 * Same order and rules as toCliParseable, but one token per element. For example, with the
	 * /browse/iu presets and expression //a the result is [-H, host, -b, o=grid, -use_ldap_aux,
	 * -output_ldap_dn, -action, evaluate, //a]; output_all_ldap_attributes is "false" and so is
	 * left out.
	 */
	public String[] toArray() {
		ArrayList<String> arrList = new ArrayList<String>();
		
		if (host_url != null) { arrList.add("-H"); arrList.add(host_url); }
		if (ldap_base != null) { arrList.add("-b"); arrList.add(ldap_base); }
		if (TRUE.equals(use_ldap_aux)) { arrList.add("-use_ldap_aux");	}
		if (TRUE.equals(output_ldap_dn)) { arrList.add("-output_ldap_dn"); 	}	
		if (TRUE.equals(output_all_ldap_attributes)) { arrList.add("-output_all_ldap_attributes"); }
		if (action != null) { arrList.add("-action"); arrList.add(action); }
		if (expr != null) { arrList.add(expr); }
		arrList.trimToSize();
		return arrList.toArray(str_arr);
	}

}
