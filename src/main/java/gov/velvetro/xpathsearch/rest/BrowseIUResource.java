/*
 * Browses like its parent under /browse/iu, but presets the query's LDAP host, base and output
 * flags and its action before any request.
 */
package gov.velvetro.xpathsearch.rest;

import javax.ws.rs.Path;

@Path("/browse/iu")
public class BrowseIUResource extends BrowseResource {
	
	public BrowseIUResource() {
		super();
		query.setHostUrl("ldap://is.grid.iu.edu:2170");
		query.setLDAPBase("o=grid");
		query.setUseLDAPAux("true");
		query.setOutputLDAPDN("true");
		query.setOutputAllLDAPAttributes("false");
        query.setAction("evaluate");
	}

}
