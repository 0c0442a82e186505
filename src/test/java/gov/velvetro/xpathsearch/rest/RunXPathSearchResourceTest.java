/*
 * Starts the REST service in a child JVM and waits for its ready line. It then sends HTTP requests
 * to localhost:9998 and checks help, an XML-described search, a refused content type and the
 * browse pages. The service is stopped by writing a newline to its input. The child is destroyed
 * in a finally block so that a failed assertion does not leave it running.
 */
package gov.velvetro.xpathsearch.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.velvetro.ChildJvm;
import gov.velvetro.Stdout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RunXPathSearchResourceTest {

    static final String SERVICE = "http://localhost:9998/jersey/";

    /**
     * Sends the body, when one is given, with its content type. Any status other than 200 is
     * returned as "HTTP " plus the code instead of a body, since getInputStream throws on error
     * statuses.
     */
    static String request(String path, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        // a connection of its own for each request: the service may leave a refused body unread
        c.setRequestProperty("Connection", "close");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        if (c.getResponseCode() != 200) {
            return "HTTP " + c.getResponseCode();
        }
        return Stdout.read(c.getInputStream());
    }

    @Test
    public void serviceAnswersHelpSearchesAndBrowsing() throws Exception {
        // The child resolves host names from this hosts file on the test class path.
        String hosts = RunXPathSearchResourceTest.class.getResource("/hosts").getPath();
        Process service = ChildJvm.start(Arrays.asList("-Djdk.net.hosts.file=" + hosts),
            "gov.velvetro.xpathsearch.rest.RunXPathSearchResource");
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream(), "UTF-8"));
            // Reads the child's output up to the ready line; if the child exits first, readLine
            // returns null and the test fails there.
            for (String line = out.readLine(); !line.startsWith("Hit enter"); line = out.readLine()) {
            }
            assertEquals("xpathsearch help message", request("xpathsearch/help", null, null));
            String cms = "GlueCEUniqueID=ce1.example.org:2119/jobmanager-pbs-cms,Mds-Vo-name=TestSite,Mds-Vo-name=local,o=grid";
            // The XML body mirrors the command-line options: output_ldap_dn true prints the DN
            // line before each value.
            assertEquals(cms + "\nce1.example.org:2119/jobmanager-pbs-cms\n", request("xpathsearch", "text/xml",
                "<xpathsearch><host_url>ldap://127.0.0.1:2170</host_url><ldap_base>o=grid</ldap_base>"
                + "<output_ldap_dn>true</output_ldap_dn><expr>//GlueCE[@GlueCEStateStatus='Production']/@GlueCEUniqueID</expr></xpathsearch>"));
            // Only XML is accepted; plain text gets 415.
            assertEquals("HTTP 415", request("xpathsearch", "text/plain", "//GlueCE"));
            // Browsing a class lists each entry as a link whose text is its DN.
            String ces = request("browse/iu/GlueCE", null, null);
            assertTrue(ces, ces.contains(">" + cms + "</a>") && ces.contains("jobmanager-pbs-atlas"));
            String sas = request("browse/iu/GlueSE/GlueSA", null, null);
            assertTrue(sas, sas.contains(">GlueSALocalID=default,GlueSEUniqueID=se1.example.org,"));
            // The GlueSA listing holds only GlueSA DNs, not those of their parent GlueSE.
            assertTrue(!sas.contains(">GlueSEUniqueID="));
            // A newline on stdin stops the service, and the test waits at most 30 seconds for it
            // to exit.
            OutputStream stdin = service.getOutputStream();
            stdin.write('\n');
            stdin.flush();
            assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        } finally {
            service.destroyForcibly();
        }
    }
}
