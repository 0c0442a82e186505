package gov.velvetro.xpath2ldap;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPObjectClassSchema;
import com.novell.ldap.LDAPSchema;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import java.io.OutputStream;
import java.util.HashMap;

import org.apache.commons.cli.CommandLine;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XMLAdapter {

	private CommandLine cmdline;

	private String hostname = null;

	private String base = null;

	/**
	 * Only a starting value: both constructors overwrite it.
	 */
	private int port = LDAPConnection.DEFAULT_PORT;

	/**
	 * Shared by search and getSchema, each of which replaces it with a fresh connection, so it
	 * holds only the most recent one.
	 */
	private LDAPConnection l_conn = null;
	
	/**
	 * Cache filled by getLDAPSchema. Null means the schema has not been fetched yet or the last
	 * fetch failed.
	 */
	private LDAPSchema lFullSchema = null;

	public static String OCLASS_STR = "objectclass=";

	/**
	 * Static and shared by all instances. Each constructor puts "ldap" -> "2170", the port used
	 * when the URI names none.
	 */
	public static HashMap<String, String> portmap = new HashMap<String, String>() ;


	public XMLAdapter(CommandLine cline) {
		
		portmap.put("ldap", "2170");
		
		this.cmdline = cline;
		
		String URI = cline.getOptionValue("H");
		String[] partsFromInitialSplit = URI.split("//");
		String protocolFromSplit = partsFromInitialSplit[0].substring(0, partsFromInitialSplit[0].length() - 1);
		// This check runs before the length check, so a URI without "//", such as "host", is
		// rejected as protocol "hos" and the process exits with status 1.
		if (! "ldap".equals(protocolFromSplit)) {
			System.err.println("Protocol found from parsing " + URI + " is not one of: ldap");
			System.exit(1);
		}
		if (partsFromInitialSplit.length < 2) {
			System.err.println("Could not find hostname from parsing " + URI);
			System.exit(1);
		}
		String[] partsFromSecondSplit = partsFromInitialSplit[1].split(":");
		
		String hostnameFromSecondSplit = partsFromSecondSplit[0];
		String portFromSplit = null;
		if (partsFromSecondSplit.length < 2) {
			portFromSplit = portmap.get(protocolFromSplit);
		} else {
			portFromSplit = partsFromSecondSplit[1];
		}
		
		int portnum = 0;
		try {
			portnum = Integer.decode(portFromSplit);
		} catch (NumberFormatException nfe) {
			System.err.println("Could not decode port from " + URI + " to a number");
			System.exit(1);
		}
		this.hostname = hostnameFromSecondSplit;
		this.port = portnum;
		
		this.base = cline.getOptionValue("b"); // may be null
	}

	public XMLAdapter(String hname, int portNum) {
		
		portmap.put("ldap", "2170");
		
		this.hostname = hname;
		this.port = portNum;
		
		// This constructor fetches the schema at once. The command-line constructor leaves it
		// until the first object class query.
		lFullSchema = this.getLDAPSchema();
	}

	public CommandLine getCommandLine() {
		return this.cmdline;
	}

	public Document constructXML(String orig_filter, String[] filter_atts,
			Document outputDocument) {
		return search(base, LDAPConnection.SCOPE_SUB, orig_filter,
				filter_atts, outputDocument);
	}

	// LDAP Search
	public Document search(String searchBase, int searchScope, String searchFilter, String[] atts, Document dsmlDoc) {

		LDAPSearchResults dsmlResults = null;
		try {
			l_conn = new LDAPConnection();
			l_conn.connect( hostname, port );
			LDAPSearchConstraints cons = new LDAPSearchConstraints();
			// In this LDAP library a limit of 0 means no limit on results, and a batch size of 0
			// makes the search wait until all results have arrived.
			cons.setMaxResults(0);
			cons.setBatchSize(0);

			dsmlResults = l_conn.search( searchBase, searchScope, searchFilter, atts, false, cons);
			// The results are read while they are converted, so the connection is closed only
			// after that.
		Document converted = DSMLDOMConverter.resultToDOM( dsmlResults, dsmlDoc );
		l_conn.disconnect();
		return(converted);
		}
		catch( LDAPException e ) {
	            // On an LDAP error the trace is printed, the connection closed and the given
	            // document returned.
	            System.err.println( "LDAP Exception");
	            e.printStackTrace();
	            // A failure to disconnect is ignored so that the caller still gets its document
	            // back.
	            try { l_conn.disconnect(); } catch (LDAPException de) { /* not connected */ }
	            return dsmlDoc;
	    }

	}

	/**
	 * Like the other object class queries, this goes through getObjectClassSchema, so the first
	 * call may open a connection to fetch the schema.
	 */
	public boolean isObjectclass(String oc_name) {
		boolean isOClass = false;
		// get the objectClass objectclassschema
		LDAPObjectClassSchema ocSchema = getObjectClassSchema(oc_name);
		if (ocSchema != null) {
			isOClass = true;
		}
		return isOClass;
	}

	public boolean isStructuralObjectclass(String oc_name) {
		boolean isStructuralOClass = false;
		// get the objectClass objectclassschema
		LDAPObjectClassSchema ocSchema = getObjectClassSchema(oc_name);
		if (ocSchema != null) {
			if(ocSchema.getType() == LDAPObjectClassSchema.STRUCTURAL) {
				isStructuralOClass = true;
			}
		}
		return isStructuralOClass;
	}

	public boolean isAuxiliaryObjectclass(String oc_name) {
		boolean isAuxiliaryOClass = false;
		// get the objectClass objectclassschema
		LDAPObjectClassSchema ocSchema = getObjectClassSchema(oc_name);
		if (ocSchema != null) {
			if(ocSchema.getType() == LDAPObjectClassSchema.AUXILIARY) {
				isAuxiliaryOClass = true;
			}
		}
		return isAuxiliaryOClass;
	}

	/**
	 * Matching uses exact, case-sensitive equals. Required attributes are checked first, and
	 * optional ones only when no match was found. An unknown class gives false.
	 */
	public boolean hasAttribute(String oc_name, String att_name) {
		boolean foundmatch = false;
		// get the objectClass objectclassschema
		LDAPObjectClassSchema ocSchema = getObjectClassSchema(oc_name);
		if (ocSchema != null) {
			String[] maybe_atts = ocSchema.getRequiredAttributes();
			if(maybe_atts != null)
			{
				for(String maybe : maybe_atts)
				{
					if(maybe.equals(att_name))
					{
						foundmatch = true;
						break;
					}
				}
			}
			if(!foundmatch)
			{
				maybe_atts = ocSchema.getOptionalAttributes();
				if(maybe_atts != null)
				{
					for(String maybe : maybe_atts)
					{
						if(maybe.equals(att_name))
						{
							foundmatch = true;
							break;
						}
					}
				}
			}
		}
		return foundmatch;
	}

	/**
	 * The schema of the named object class, or null when the class or the schema is unknown.
	 */
	private LDAPObjectClassSchema getObjectClassSchema(String oc_name) {
		LDAPSchema lSchema = this.getLDAPSchema();
		return lSchema == null ? null : lSchema.getObjectClassSchema(oc_name);
	}

	public Document mergeXML() {
		return null;
	}

	public LDAPSchema getLDAPSchema() {
		
		// A failed fetch leaves the cache null, so the next call connects and tries again.
		if( lFullSchema == null )
			lFullSchema = getSchema();
		
		return lFullSchema;
	}	
	public LDAPSchema getSchema() {
		
		LDAPSchema s_schema=null;
		try
		{
			l_conn = new LDAPConnection();
			l_conn.connect(hostname, port);

			// The schema's DN is asked of the server before the schema entry itself is fetched.
			String schemaDN = l_conn.getSchemaDN();

			s_schema= l_conn.fetchSchema(schemaDN);

			l_conn.disconnect();
		} catch(LDAPException e)
		{
			System.err.println("LDAPException while fetching schema: " + e.resultCodeToString() );
			// The failure is only reported, and null is returned through s_schema.
			try { l_conn.disconnect(); } catch (LDAPException de) { /* not connected */ }
		}

		return s_schema;
	}
	// Use DOM Level 3 Load and Save Interfaces

	public static String testDOM3LS(Document xmlDoc) throws Exception {
		// Get a DOMImplementation that supports DOM 3 Load and Save
		DOMImplementationLS domLS = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");

		// Unlike serialize, this takes its implementation from the registry rather than from the
		// document, and it turns on pretty printing.
		LSSerializer writer = domLS.createLSSerializer();
		DOMConfiguration config = writer.getDomConfig();
		config.setParameter("format-pretty-print", Boolean.TRUE);
		return writer.writeToString(xmlDoc);
	}

	public static void serialize (Document xmlDoc, OutputStream os) throws Exception
	{
		// If the document's implementation lacks Load and Save, the process exits here.
		DOMImplementationLS domLS = getDOMImplementationLS(xmlDoc);
		LSSerializer writer = domLS.createLSSerializer();

		LSOutput output = domLS.createLSOutput();
		// Bytes go to the caller's stream, which is neither flushed nor closed here.
		output.setByteStream(os);

		writer.write(xmlDoc, output);
	}

	public static String serialize(Document xmlDoc) throws Exception
	{
		DOMImplementationLS domLS = getDOMImplementationLS(xmlDoc);
		LSSerializer writer = domLS.createLSSerializer();
		return writer.writeToString(xmlDoc);
	}

	public static DOMImplementationLS getDOMImplementationLS(Document xmlDoc)
	{
		DOMImplementationLS domLS_l = null;
		// Check to see if the DOM implementation supports DOM3
		if (xmlDoc.getFeature("Core","3.0") != null && xmlDoc.getFeature("LS","3.0") != null)
		{
			domLS_l = (DOMImplementationLS)xmlDoc.getImplementation().getFeature("LS", "3.0");
		} else {
			System.out.println("[DOM Load and Save unsupported]");
			System.exit(1);
		}
		return domLS_l;
	}
}
