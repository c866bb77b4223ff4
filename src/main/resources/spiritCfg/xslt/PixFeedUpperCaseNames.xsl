<?xml version="1.0" encoding="UTF-8"?>
<!-- Rewriting of PIX feeds (handler injection PixFeedXslt): the message is copied unchanged except
     the patients' family names, which are written in capital letters. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:hl7="urn:hl7-org:v3">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="hl7:patientPerson/hl7:name/hl7:family/text()">
    <xsl:value-of select="upper-case(.)"/>
  </xsl:template>
</xsl:stylesheet>
