/*
 * Tests the XMLDB cache in a temporary database home. The command-line tools run in separate JVMs
 * given the same XMLDB.home. AccessXMLDB queries and updates run in this JVM. Each query result
 * checked here starts with a newline before the value. The shared factory is closed once all tests
 * have run.
 */
package gov.velvetro.xpathsearch.cache.xmldb;

import static org.junit.Assert.assertEquals;

import gov.velvetro.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLDBTest {

    /**
     * JVM option passing the database home to each child JVM.
     */
    static List<String> home;

    @BeforeClass
    public static void makeHome() throws Exception {
        File dir = Files.createTempDirectory("xmldb").toFile();
        new File(dir, "db").mkdir();
        // Also set here so that AccessXMLDB in this JVM opens the same database as the children.
        System.setProperty("XMLDB.home", dir.getPath());
        home = Arrays.asList("-DXMLDB.home=" + dir.getPath());
    }

    @AfterClass
    public static void closeFactory() throws Exception {
        // The factory instance is shared by every test in this class, so it is closed only after
        // the last one.
        XMLDB.XMLDBFactory.getInstance().close();
    }

    @Test
    public void toolsCreateAddAndQuery() throws Exception {
        // The three tools run one after another, and the queries below read what they stored.
        ChildJvm.run(home, "gov.velvetro.xpathsearch.cache.xmldb.TestXMLDBCreate");
        ChildJvm.run(home, "gov.velvetro.xpathsearch.cache.xmldb.TestXMLDBAdd");
        ChildJvm.run(home, "gov.velvetro.xpathsearch.cache.xmldb.XMLDB");
        // Three paths, one of them repeated, joined by spaces.
        assertEquals("\n/opt/osg-shared/se/data/vo/vo/engage /opt/osg-shared/se/data/vo/vo/cdf /opt/osg-shared/se/data/vo/vo/engage",
            AccessXMLDB.query("string-join(collection('test1')//GlueVOInfo/@GlueVOInfoPath, ' ')", "test1"));
        assertEquals("\n1", AccessXMLDB.query("count(doc('dbxml:/test1/elt2')//GlueVOInfo)", "test1"));
        assertEquals("\n<data>DATA</data>", AccessXMLDB.query("collection('test11234')/data", "test11234"));
    }

    @Test
    public void xpathCacheLoadCreatesAndUpdatesTheDocument() throws Exception {
        // The cache directory and cache name become the container is.grid.iu.edu and the document
        // bdii that are queried below.
        List<String> settings = Arrays.asList(home.get(0), "-Dxpathsearch.cachedir=is.grid.iu.edu", "-Dxpathsearch.cachename=bdii");
        String[] load = {"-H", "ldap://127.0.0.1:2170", "-b", "o=grid", "--cache_type", "xmldb"};
        ChildJvm.run(settings, "gov.velvetro.xpathsearch.cache.XPathCacheLoad", concat(load, "--test"));
        // TestXMLDBQuery prints the SRM URL built from the loaded data.
        assertEquals("\nsrm://se1.example.org:8443/srm/managerv2?SFN=/data/engage/TESTFILE\n\n",
            ChildJvm.run(home, "gov.velvetro.xpathsearch.cache.xmldb.TestXMLDBQuery"));
        ChildJvm.run(settings, "gov.velvetro.xpathsearch.cache.XPathCacheLoad", concat(load, "--update", "//GlueCE/@GlueCEUniqueID"));
        // After the update the document holds two GlueCE and no GlueSE, so the update replaces
        // what the --test load stored.
        assertEquals("\n2 0", AccessXMLDB.query("concat(count(doc('dbxml:/is.grid.iu.edu/bdii')//GlueCE), ' ', "
            + "count(doc('dbxml:/is.grid.iu.edu/bdii')//GlueSE))", "is.grid.iu.edu"));
    }

    @Test
    public void updateAddsAMissingDocumentThenReplacesIt() throws Exception {
        AccessXMLDB.createContainer("updates");
        // The first update creates the missing document, and the second replaces its content.
        AccessXMLDB.update("<entries><GlueSE dn=\"x\"/></entries>", "missing", "updates");
        assertEquals("\nx", AccessXMLDB.query("string(doc('dbxml:/updates/missing')/entries/GlueSE/@dn)", "updates"));
        AccessXMLDB.update("<entries><GlueSE dn=\"y\"/></entries>", "missing", "updates");
        assertEquals("\ny", AccessXMLDB.query("string(doc('dbxml:/updates/missing')/entries/GlueSE/@dn)", "updates"));
    }

    /**
     * Returns a new array with the elements of a followed by those of b; a itself is left as it
     * was.
     */
    static String[] concat(String[] a, String... b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
