<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the nested DSML entries into the XML that an XPath is evaluated on: one element per entry,
  named after its first object class that the schema copy marks structural (else its last one),
  with a dn attribute and one attribute per LDAP attribute, its values joined by single spaces.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:key name="class" match="/dsml/directory-schema/class" use="@id"/>

  <xsl:template match="/">
    <entries>
      <xsl:apply-templates select="dsml/directory-entries/entry"/>
    </entries>
  </xsl:template>

  <xsl:template match="entry">
    <xsl:variable name="oc" select="objectclass/oc-value"/>
    <xsl:element name="{normalize-space(($oc[key('class', .)/@type = 'structural'] | $oc[last()])[1])}">
      <xsl:attribute name="dn"><xsl:value-of select="@dn"/></xsl:attribute>
      <xsl:for-each select="attr">
        <xsl:attribute name="{@name}">
          <xsl:for-each select="value">
            <xsl:if test="position() &gt; 1"><xsl:text> </xsl:text></xsl:if>
            <xsl:value-of select="."/>
          </xsl:for-each>
        </xsl:attribute>
      </xsl:for-each>
      <xsl:apply-templates select="entry"/>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
