/*
 * Checks command-line parsing and the loading of module properties. A properties file in conf/
 * under the directory named by a system property is copied into system properties. A home that is
 * not a directory raises IOException. The properties test clears its own system properties in a
 * finally block so that other tests see none of them.
 */
package gov.velvetro.xpath2ldap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.velvetro.ChildJvm;
import gov.velvetro.xpath2ldap.XPathSearchOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.cli.CommandLine;
import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void optionsAreParsedAndVersionIsPrinted() throws Exception {
        // -d is the short form of output_ldap_dn, and the expression is what remains after the
        // options.
        CommandLine cl = XPathSearchOptions.processArguments(new String[] {"-d", "-H", "ldap://h:1", "-output", "source_xml", "//GlueCE"});
        assertTrue(cl.hasOption("output_ldap_dn"));
        assertEquals("ldap://h:1", cl.getOptionValue("H"));
        assertEquals("source_xml", cl.getOptionValue("output"));
        assertEquals(Arrays.asList("//GlueCE"), cl.getArgList());
        // Run in another JVM and compared on its printed text; with --version and --help together
        // only the version line is printed.
        assertEquals("put_maven_version_filter_here\n", ChildJvm.run(Collections.<String>emptyList(),
            "gov.velvetro.xpath2ldap.XPathSearch", "--version", "--help"));
    }

    @Test
    public void propertiesFileUnderTheHomeBecomesSystemProperties() throws Exception {
        // A home directory holding conf/xpathsearch.properties with one setting.
        File home = Files.createTempDirectory("home").toFile();
        new File(home, "conf").mkdir();
        FileWriter w = new FileWriter(new File(home, "conf/xpathsearch.properties"));
        w.write("xpathsearch.test.setting=from the file\n");
        w.close();
        System.setProperty("xpathsearch.test.home", home.getPath());
        try {
            // The URL comes from the home named by the property; loading it sets each key in the
            // file as a system property.
            Configuration.processModuleProperties("xpathsearch.properties",
                new URL[] {Configuration.getModulePropertiesURL("xpathsearch.test.home")});
            assertEquals("from the file", System.getProperty("xpathsearch.test.setting"));
            // the shipped settings file is found from the project's root
            System.setProperty("xpathsearch.test.home", ".");
            Configuration.findProperties("xpathsearch.properties", new URL[] {Configuration.getModulePropertiesURL("xpathsearch.test.home")});
            // A home that does not exist makes getModulePropertiesURL throw IOException, so the
            // AssertionError below is reached only if no exception comes.
            System.setProperty("xpathsearch.test.home", new File(home, "none").getPath());
            Configuration.getModulePropertiesURL("xpathsearch.test.home");
            throw new AssertionError("a missing home is an error");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("is not a directory"));
        } finally {
            System.clearProperty("xpathsearch.test.home");
            System.clearProperty("xpathsearch.test.setting");
        }
        // With the property cleared there is no home, and the URL is null.
        assertNull(Configuration.getModulePropertiesURL("xpathsearch.test.home"));
    }
}
