<?xml version="1.0" encoding="UTF-8"?>
<!--
  Level 2 text of a BPPC consent (com.lanbelor.cda.level2.CdaL2Creator): one list item per
  documentationOf/serviceEvent of the header, the consented policy (code display name or code,
  code system) and its validity period (effectiveTime low/high, HL7 timestamps).
  Input: <level2 context="documentationOf" language="..">documentationOf elements</level2>
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no"/>

  <xsl:template name="date">
    <xsl:param name="ts"/>
    <xsl:choose>
      <xsl:when test="string-length($ts) ge 8">
        <xsl:value-of select="concat(substring($ts, 7, 2), '.', substring($ts, 5, 2), '.', substring($ts, 1, 4))"/>
      </xsl:when>
      <xsl:otherwise>-</xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="/level2">
    <text>
      <paragraph>
        <xsl:value-of select="if (starts-with(@language, 'de')) then 'Der Patient stimmt folgenden Richtlinien zu:' else 'The patient consents to the following policies:'"/>
      </paragraph>
      <list>
        <xsl:for-each select="*[local-name() = 'documentationOf']/*[local-name() = 'serviceEvent']">
          <xsl:variable name="code" select="*[local-name() = 'code']"/>
          <xsl:variable name="time" select="*[local-name() = 'effectiveTime']"/>
          <item>
            <xsl:value-of select="if ($code/@displayName) then $code/@displayName else $code/@code"/>
            <xsl:text> (</xsl:text>
            <xsl:value-of select="$code/@code"/>
            <xsl:text>), </xsl:text>
            <xsl:call-template name="date"><xsl:with-param name="ts" select="string($time/*[local-name() = 'low']/@value)"/></xsl:call-template>
            <xsl:text> - </xsl:text>
            <xsl:call-template name="date"><xsl:with-param name="ts" select="string($time/*[local-name() = 'high']/@value)"/></xsl:call-template>
          </item>
        </xsl:for-each>
      </list>
    </text>
  </xsl:template>
</xsl:stylesheet>
