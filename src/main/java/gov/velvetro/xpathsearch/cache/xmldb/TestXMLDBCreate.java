/*
 * Command-line check that creates the "test1" container and adds a sample document named "elt1"
 * with two GlueVOInfo entries. It then closes the container and, last, the factory instance.
 */
package gov.velvetro.xpathsearch.cache.xmldb;

public class TestXMLDBCreate
{
   public TestXMLDBCreate ()
   {
   }
   public static void main(String[] args)
   throws Exception
   {
      try
      {
         AccessXMLDB.createContainer("test1");
         AccessXMLDB.add("<entries><GlueSE dn=\"GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"><GlueSEControlProtocol GlueSEControlProtocolEndpoint=\"httpg://abitibi.sbgrid.org:8443/srm/managerv2\" GlueSEControlProtocolVersion=\"2.2.0\" dn=\"GlueSEControlProtocolLocalID=abitibi.sbgrid.org_srmv2,GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"></GlueSEControlProtocol><GlueSA GlueSAFreeOnlineSize=\"716\" dn=\"GlueSALocalID=default,GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"><GlueVOInfo GlueVOInfoAccessControlBaseRule=\"engage\" GlueVOInfoPath=\"/opt/osg-shared/se/data/vo/vo/engage\" dn=\"GlueVOInfoLocalID=engage:default,GlueSALocalID=default,GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"></GlueVOInfo><GlueVOInfo GlueVOInfoPath=\"/opt/osg-shared/se/data/vo/vo/cdf\" dn=\"GlueVOInfoLocalID=cdf:default,GlueSALocalID=default,GlueSEUniqueID=abitibi.sbgrid.org,Mds-Vo-name=SBGrid-Harvard-Exp,Mds-Vo-name=local,o=grid\"></GlueVOInfo></GlueSA></GlueSE></entries>",
                              "elt1","test1");
         // add() has already closed the container in its finally block, so this close() opens it
         // again through getContainer() before closing it.
         AccessXMLDB.close("test1");
      }

      finally
      {
         // Closes the factory instance even if a step above throws.
         XMLDB.XMLDBFactory.getInstance().close();
      }

   }

}
