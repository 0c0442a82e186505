/*
 * Starts an embedded Grizzly HTTP server on port 9998 that hosts the Jersey resources of this
 * package and blocks until input arrives on stdin. main mounts Jersey's servlet at /jersey next to
 * a static web root and a catch-all adapter on /; main0 instead lets Jersey's Grizzly factory
 * build the container at the root URI. Both stop the server and exit the JVM once a key is read.
 */
package gov.velvetro.xpathsearch.rest;

import com.sun.grizzly.http.SelectorThread;
import com.sun.grizzly.http.embed.GrizzlyWebServer;
import com.sun.grizzly.http.servlet.ServletAdapter;
import com.sun.grizzly.tcp.http11.GrizzlyAdapter;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;
import com.sun.jersey.api.container.grizzly.GrizzlyWebContainerFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RunXPathSearchResource {

	public static void main0(String[] args) throws IOException {
		Map<String,String> map = new HashMap<String,String>();

		String xpathSearchHome = System.getProperty("xpathsearch.home", System.getProperty("user.dir"));
		
		// Jersey scans this package for resource classes, which includes the /browse and
		// /xpathsearch resources.
		map.put("com.sun.jersey.config.property.packages","gov.velvetro.xpathsearch.rest");
		final String baseUri = "http://0.0.0.0:9998/";
		System.out.println("Starting grizzly...");
		SelectorThread threadSelector = GrizzlyWebContainerFactory.create(baseUri, map);
		SelectorThread.setWebAppRootPath(xpathSearchHome);
		System.out.println(String.format("Jersey app started with WADL available at "
				+ "%sapplication.wadl\nService URI is %sxpathsearch\nHit enter to stop it...", 
				baseUri, baseUri));
		// Blocks until one byte arrives, e.g. Enter; end of input also returns.
		System.in.read();
		threadSelector.stopEndpoint();
		// Ends the process even if server threads are still running.
		System.exit(0);
	}
	
	public static void main(String[] args) throws IOException {
		
		String xpathSearchHome = System.getProperty("xpathsearch.webdir", System.getProperty("user.dir"));
		
		// The second argument is the directory that static files are served from.
		GrizzlyWebServer ws = new GrizzlyWebServer(9998, xpathSearchHome);

		ServletAdapter sa = new ServletAdapter();
		sa.addInitParameter("com.sun.jersey.config.property.packages", "gov.velvetro.xpathsearch.rest");
		sa.setContextPath("/jersey");
		sa.setServletInstance(new ServletContainer());
		// Resources are reached below this prefix, e.g. /jersey/browse/x.
		ws.addGrizzlyAdapter(sa, new String[] {"/jersey"});
		// Requests mapped to / are only logged; no body is written.
		ws.addGrizzlyAdapter(new GrizzlyAdapter() {
					public void service(GrizzlyRequest request,
							            GrizzlyResponse response) {
						System.out.println("In service.");		
					}}, new String[] {"/"});
		ws.start();
		 
		System.out.println(String.format("Jersey app started\nHit enter to stop it..."));
		System.in.read();
		ws.stop();
		System.exit(0);
	}
	
}
