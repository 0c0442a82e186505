package gov.velvetro.xpathsearch.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.velvetro.Stdout;
import gov.velvetro.xpathsearch.cache.filesystem.AccessFilesystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class XPathCacheLoadTest {

    static final String SE = "GlueSEUniqueID=se1.example.org,Mds-Vo-name=TestSite,Mds-Vo-name=local,o=grid";

    /**
     * Puts the server and base options before the given arguments and returns what main prints.
     */
    static String load(String... args) throws Exception {
        final String[] all = new String[args.length + 4];
        System.arraycopy(new String[] {"-H", "ldap://127.0.0.1:2170", "-b", "o=grid"}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        return Stdout.of(new Stdout.Action() {
            public void run() {
                XPathCacheLoad.main(all);
            }
        });
    }

    /**
     * Sets the static cachedir, which stays in effect for later tests until the next call.
     */
    static File cacheDir() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        AccessCache.cachedir = dir.getPath();
        return dir;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void withoutCacheTypeTheXmlGoesToStdout() throws Exception {
        // One plain path, one with a >= comparison and one with nested predicates; each yields its
        // elements in the printed document.
        String out = load("//GlueCE/@GlueCEUniqueID", "//GlueSE/GlueSA[@GlueSAFreeOnlineSize>=1]",
            "//GlueSE[@GlueSEUniqueID='se1.example.org']/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']");
        // Without --cache_type the whole document, from the XML declaration to the closing entries
        // tag, goes to stdout.
        assertTrue(out, out.startsWith("<?xml") && out.trim().endsWith("</entries>"));
        assertTrue(out, out.contains("<GlueCE GlueCEUniqueID=\"ce1.example.org:2119/jobmanager-pbs-cms\""));
        assertTrue(out, out.contains("<GlueSA GlueSAFreeOnlineSize=\"716\""));
        assertTrue(out, out.contains("<GlueSEControlProtocol GlueSEControlProtocolVersion=\"2.2.0\""));
    }

    @Test
    public void aCacheFileThatCannotBeWrittenIsAnError() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("entries"));
        try {
            // The cache directory has no subdirectory named missing, so the file cannot be opened
            // and FileNotFoundException must come out; fail runs only if it does not.
            AccessFilesystem.create(doc, "bdii.xml", new File(cacheDir(), "missing").getPath());
            fail();
        } catch (FileNotFoundException e) {
        }
    }

    @Test
    public void createWritesTheCacheFileSortedAndIndented() throws Exception {
        File dir = cacheDir();
        load("--cache_type", "filesystem", "//GlueCE/@GlueCEUniqueID", "//GlueSE/GlueSA/@GlueSAFreeOnlineSize");
        String[] lines = read(new File(dir, "bdii.xml")).split("\n");
        // The file is written one element per line, seven lines in all for this data.
        assertEquals(7, lines.length);
        // The atlas CE comes before the cms one, the order of their dn strings.
        assertTrue(lines[1], lines[1].trim().startsWith("<GlueCE GlueCEUniqueID=\"ce1.example.org:2119/jobmanager-pbs-atlas\""));
        assertTrue(lines[2], lines[2].contains("jobmanager-pbs-cms"));
        // GlueSA is written as a nested element with six spaces of indentation.
        assertTrue(lines[4], lines[4].startsWith("      <GlueSA GlueSAFreeOnlineSize=\"716\""));
    }

    @Test
    public void updateMergesIntoTheCacheFile() throws Exception {
        File dir = cacheDir();
        // An existing cache with a CE and an SE name that the searches below do not touch, an SE
        // id that will be replaced, and a GlueSA holding a stale size of 1.
        FileWriter w = new FileWriter(new File(dir, "bdii.xml"));
        w.write("<entries><GlueCE dn=\"GlueCEUniqueID=old,o=grid\"/><GlueSE dn=\"" + SE + "\" GlueSEName=\"old\" GlueSEUniqueID=\"old\">"
            + "<GlueSA dn=\"GlueSALocalID=default," + SE + "\" GlueSAFreeOnlineSize=\"1\"/></GlueSE></entries>");
        w.close();
        load("--cache_type", "filesystem", "--update", "//GlueSE/@GlueSEUniqueID", "//GlueSE/GlueSA/@GlueSAFreeOnlineSize", "//GlueCluster/@GlueClusterUniqueID");
        String cache = read(new File(dir, "bdii.xml"));
        // Entries that are not searched stay, new ones such as the cluster are added, searched
        // values replace old ones, and unsearched attributes such as GlueSEName are kept.
        assertTrue(cache, cache.contains("<GlueCE dn=\"GlueCEUniqueID=old,o=grid\"/>"));
        assertTrue(cache, cache.contains("<GlueCluster GlueClusterUniqueID=\"ce1.example.org\""));
        assertTrue(cache, cache.contains("<GlueSE GlueSEName=\"old\" GlueSEUniqueID=\"se1.example.org\""));
        assertTrue(cache, cache.contains("<GlueSA GlueSAFreeOnlineSize=\"716\""));
        // The GlueSA with the same dn is merged in place, so exactly one GlueSA element is left.
        assertEquals(cache.indexOf("<GlueSA "), cache.lastIndexOf("<GlueSA "));
    }
}
