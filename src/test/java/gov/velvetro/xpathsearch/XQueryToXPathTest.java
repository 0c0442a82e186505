/*
 * Tests XQueryToXPath, which turns an XQuery or XPath expression into the plain paths it touches,
 * with each predicate comparison as a path of its own. processXQueryExpression takes name=value
 * bindings for external variables and -s query strings, and prints one path per line.
 * extractXPaths returns the list, or null when the text does not parse. Variables bound by for and
 * let are replaced by the paths they stand for, and .. steps are folded away.
 */
package gov.velvetro.xpathsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class XQueryToXPathTest {

    /**
     * Two nested for clauses, the second relative to $endpoint, and a comparison with the external
     * variable $vo.
     */
    static final String QUERY = "xquery version \"1.0\";\ndeclare variable $vo as xs:string external;\n"
        + "string-join(for $endpoint in //GlueSE/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']/@GlueSEControlProtocolEndpoint\n"
        + "for $rootpath in $endpoint/../../GlueSA[@GlueSAFreeOnlineSize!=0]/GlueVOInfo[@GlueVOInfoAccessControlBaseRule=$vo]/@GlueVOInfoPath\n"
        + "return concat(\"srm\", substring($endpoint, 6), \"?SFN=\", $rootpath, \"/TESTFILE\", \"&#xA;\"), \"\")";

    /**
     * Compares printed output as a set, so neither the order of lines nor a repeated line matters.
     */
    static HashSet<String> lines(String s) {
        return new HashSet<String>(Arrays.asList(s.split("\n")));
    }

    @Test
    public void printsTheSearchableXPathsWithParametersSubstituted() {
        // vo=engage binds $vo, so its comparison is printed with the quoted value 'engage'.
        HashSet<String> withVo = lines(XQueryToXPath.processXQueryExpression(new String[] {"vo=engage", "-s", QUERY}));
        assertEquals(lines("//GlueSE/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']\n"
            + "//GlueSE/GlueSEControlProtocol/@GlueSEControlProtocolEndpoint\n//GlueSE/GlueSA[@GlueSAFreeOnlineSize!=0]\n"
            + "//GlueSE/GlueSA/GlueVOInfo[@GlueVOInfoAccessControlBaseRule='engage']\n//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoPath"), withVo);
        // without a value the comparison on $vo is removed
        assertTrue(lines(XQueryToXPath.processXQueryExpression(new String[] {"-s", QUERY}))
            .contains("//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoAccessControlBaseRule"));
        // The built-in --test expression gives these two paths.
        assertEquals(lines("//GlueSE/GlueSA/@GlueSAAccessControlBaseRule\n//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoAccessControlBaseRule"),
            lines(XQueryToXPath.processXQueryExpression(new String[] {"--test"})));
    }

    /**
     * The comparison on an unbound variable is dropped, leaving only its attribute path.
     */
    @Test
    public void untypedAndLongerVariablesAndUnparsableQueries() {
        // $vo has no type; $vopath starts with "vo" but has no value
        assertEquals(lines("//GlueSE/GlueSA/GlueVOInfo[@GlueVOInfoAccessControlBaseRule='engage']\n"
            + "//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoPath\n//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoLocalID"),
            lines(XQueryToXPath.processXQueryExpression(new String[] {"vo=engage", "-s", "declare variable $vo external;\n"
                + "declare variable $vopath as xs:string external;\n"
                + "//GlueSE/GlueSA/GlueVOInfo[@GlueVOInfoAccessControlBaseRule=$vo][@GlueVOInfoPath=$vopath]/@GlueVOInfoLocalID"})));
        // An unparsable -s query prints nothing, and the next -s query is still processed.
        assertEquals("//GlueCE/@GlueCEUniqueID\n",
            XQueryToXPath.processXQueryExpression(new String[] {"-s", "for $x in (//GlueCE", "-s", "//GlueCE/@GlueCEUniqueID"}));
    }

    /**
     * Returns null when the expression cannot be parsed.
     */
    static List<String> paths(String expr) {
        return XQueryToXPath.extractXPaths(expr);
    }

    @Test
    public void predicatesAndBooleansBecomePathsOfTheirOwn() {
        // A path without predicates comes back unchanged.
        assertEquals(Arrays.asList("//GlueCluster/GlueSubCluster/@GlueHostApplicationSoftwareRunTimeEnvironment"),
            paths("//GlueCluster/GlueSubCluster/@GlueHostApplicationSoftwareRunTimeEnvironment"));
        // The predicate comes first as a path of its own, with the comparison joined on as its
        // last step, and the main path loses it.
        assertEquals(Arrays.asList("//GlueSE/GlueSEControlProtocol/@GlueSEControlProtocolVersion='2.2.0'",
                                   "//GlueSE/GlueSEControlProtocol/@GlueSEControlProtocolEndpoint"),
            paths("//GlueSE/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']/@GlueSEControlProtocolEndpoint"));
        // An and predicate becomes one entry in prefix form, the operator followed by each operand
        // path; double quotes become single ones.
        assertEquals(Arrays.asList("and //GlueCE/@GlueCEStateStatus='Production' //GlueCE/@GlueCEStateFreeCPUs>=1",
                                   "//GlueCE/@GlueCEUniqueID"),
            paths("//GlueCE[@GlueCEStateStatus=\"Production\" and @GlueCEStateFreeCPUs>=1]/@GlueCEUniqueID"));
        // nested groups of the same kind join; a literal on the left turns the comparison round
        assertEquals(Arrays.asList("or //GlueCE/@a=1 //GlueCE/@b<2 //GlueCE/@c='x'", "//GlueCE"),
            paths("//GlueCE[@a=1 or (2>@b or @c='x')]"));
        // The two sides of a union become two paths.
        assertEquals(Arrays.asList("//GlueCE/@GlueCEUniqueID", "//GlueSE/@GlueSEUniqueID"),
            paths("//GlueCE/@GlueCEUniqueID | //GlueSE/@GlueSEUniqueID"));
    }

    @Test
    public void variablesResolveIntoFullPaths() {
        // The doc('dbxml:...') prefix is dropped and GlueSEControlProtocol/.. folds away. $v and
        // $e are replaced by their paths, and a predicate with no comparison becomes an attribute
        // path. $vo stays as written because no value is bound here, and ./@x stays relative as
        // @x.
        List<String> p = paths("declare variable $vo as xs:string external;\n"
            + "for $v in doc('dbxml:/c/d')//GlueSE/GlueSEControlProtocol/../GlueSA/GlueVOInfo[@GlueVOInfoPath]\n"
            + "let $e := $v/../../GlueSEControlProtocol/@GlueSEControlProtocolEndpoint\n"
            + "where $e = $vo return ($e, ./@x)");
        assertEquals(Arrays.asList("//GlueSE/GlueSA/GlueVOInfo/@GlueVOInfoPath", "//GlueSE/GlueSA/GlueVOInfo",
            "//GlueSE/GlueSEControlProtocol/@GlueSEControlProtocolEndpoint",
            "//GlueSE/GlueSEControlProtocol/@GlueSEControlProtocolEndpoint=$vo", "@x"), p);
    }

    @Test
    public void unparsableTextGivesNoPaths() {
        // An unclosed parenthesis and an unclosed string each make the parse fail.
        assertNull(paths("for $x in (//GlueCE"));
        assertNull(paths("//GlueCE[@a='x"));
    }
}
