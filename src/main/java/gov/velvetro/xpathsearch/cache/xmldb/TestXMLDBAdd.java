/*
 * Command-line check that adds a small sample document named "elt2" to the "test1" container
 * through AccessXMLDB.add(), which creates the container if it is missing.
 */
package gov.velvetro.xpathsearch.cache.xmldb;

public class TestXMLDBAdd
{
   public TestXMLDBAdd ()
   {
   }
   public static void main(String[] args)
   throws Exception
   {
      try
      {
         AccessXMLDB.add("<entries><GlueSE dn=\"GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"><GlueSEControlProtocol GlueSEControlProtocolEndpoint=\"httpg://abitibi.sbgrid.org:8443/srm/managerv2\" GlueSEControlProtocolVersion=\"2.2.0\" dn=\"GlueSEControlProtocolLocalID=abitibi.sbgrid.org_srmv2,GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"></GlueSEControlProtocol><GlueSA GlueSAFreeOnlineSize=\"716\" dn=\"GlueSALocalID=default,GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"><GlueVOInfo GlueVOInfoAccessControlBaseRule=\"engage\" GlueVOInfoPath=\"/opt/osg-shared/se/data/vo/vo/engage\" dn=\"GlueVOInfoLocalID=engage:default,GlueSALocalID=default,GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"></GlueVOInfo></GlueSA></GlueSE></entries>",
                              "elt2","test1");
      }

      finally
      {
         // Runs even when add() throws, so the factory instance is closed before the exception
         // ends the program.
         XMLDB.XMLDBFactory.getInstance().close();
      }

   }

}
