/*
 * Command-line check that builds an XQuery over the stored entries, runs it with
 * AccessXMLDB.query() and prints the joined result.
 */
package gov.velvetro.xpathsearch.cache.xmldb;

public class TestXMLDBQuery
{
   public TestXMLDBQuery ()
   {
   }
   public static void main(String[] args)
   throws Exception
   {
      try
      {
         StringBuilder querySB = new StringBuilder();
         querySB.append("string-join(").append("\n");
         String vo="engage";
         // Selects GlueVOInfo elements that carry a path and whose access rule equals vo, under a
         // GlueSA with nonzero free size whose GlueSE has a control protocol of version 2.2.0.
         querySB.append("for $voinfo in doc('dbxml:/is.grid.iu.edu/bdii')//GlueSE/GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']/../GlueSA[@GlueSAFreeOnlineSize!=0]/GlueVOInfo[@GlueVOInfoAccessControlBaseRule='"+vo+"'][@GlueVOInfoPath]").append("\n");
         querySB.append("let $rootpath := $voinfo/@GlueVOInfoPath").append("\n");
         querySB.append("let $endpoint := $voinfo/../../GlueSEControlProtocol[@GlueSEControlProtocolVersion='2.2.0']/@GlueSEControlProtocolEndpoint").append("\n");
         // XQuery substring() counts from 1, so position 6 drops the first five chars: an endpoint
         // starting "httpg" becomes "srm" followed by the rest. The character reference ends each
         // line with a newline, and string-join with "" concatenates the lines.
         querySB.append("return concat(\"srm\", substring($endpoint, 6), \"?SFN=\", $rootpath,  \"/TESTFILE\", \"&#xA;\"),").append("\n");
         querySB.append("\"\")");

        String result = AccessXMLDB.query(querySB.toString(),"is.grid.iu.edu");
        System.out.println(result);
      }

      finally
      {
         XMLDB.XMLDBFactory.getInstance().close();
      }

   }

}
