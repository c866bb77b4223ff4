<?xml version="1.0" encoding="UTF-8"?>
<!--
  CDA document (urn:hl7-org:v3) to HTML: header (title, patient, author, custodian, dates) and the
  narrative blocks of the sections (level 2/3) or the text of a nonXMLBody (level 1).
  Parameters (set by com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer):
    baseStyleUrl, dateFormat, timeFormat (java.text.SimpleDateFormat patterns: yyyy MM dd HH mm ss),
    language, encoding, translateLabels, labels (<labels><label key="...">text</label></labels>),
    styleTheme (CSS file below baseStyleUrl, optional), displayTranslation.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:n1="urn:hl7-org:v3"
                xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:sp="urn:spirit:cda-style" exclude-result-prefixes="n1 xs sp">
  <xsl:output method="html" indent="yes"/>

  <xsl:param name="baseStyleUrl" select="''"/>
  <xsl:param name="dateFormat" select="'dd.MM.yyyy'"/>
  <xsl:param name="timeFormat" select="'HH:mm'"/>
  <xsl:param name="language" select="'en'"/>
  <xsl:param name="encoding" select="'UTF-8'"/>
  <xsl:param name="translateLabels" select="'false'"/>
  <xsl:param name="labels" select="()"/>
  <xsl:param name="styleTheme" select="''"/>
  <xsl:param name="displayTranslation" select="'false'"/>

  <!-- text of a label: the translation from $labels, else the default given -->
  <xsl:function name="sp:label" as="xs:string">
    <xsl:param name="key" as="xs:string"/>
    <xsl:param name="default" as="xs:string"/>
    <xsl:variable name="t" select="($labels//label[@key = $key])[1]"/>
    <xsl:sequence select="if ($translateLabels = 'true' and $t) then string($t) else $default"/>
  </xsl:function>

  <!-- an HL7 TS (yyyyMMddHHmmss...) in the date (and time) pattern -->
  <xsl:function name="sp:ts" as="xs:string">
    <xsl:param name="ts" as="xs:string?"/>
    <xsl:variable name="v" select="replace(string($ts), '[^0-9].*$', '')"/>
    <xsl:choose>
      <xsl:when test="string-length($v) lt 8"><xsl:sequence select="string($ts)"/></xsl:when>
      <xsl:otherwise>
        <xsl:variable name="d" select="replace(replace(replace($dateFormat, 'yyyy', substring($v, 1, 4)), 'MM', substring($v, 5, 2)), 'dd', substring($v, 7, 2))"/>
        <xsl:variable name="t" select="if (string-length($v) ge 12)
              then replace(replace(replace($timeFormat, 'HH', substring($v, 9, 2)), 'mm', substring($v, 11, 2)), 'ss', if (string-length($v) ge 14) then substring($v, 13, 2) else '00')
              else ''"/>
        <xsl:sequence select="normalize-space(concat($d, ' ', $t))"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:function>

  <xsl:template name="name">
    <xsl:param name="n"/>
    <xsl:value-of select="normalize-space(string-join(($n/n1:prefix, $n/n1:given, $n/n1:family, $n/n1:suffix, $n[not(*)]/text()), ' '))"/>
  </xsl:template>

  <xsl:template match="/">
    <xsl:apply-templates select="n1:ClinicalDocument"/>
  </xsl:template>

  <xsl:template match="n1:ClinicalDocument">
    <html>
      <head>
        <meta http-equiv="Content-Type" content="text/html; charset={$encoding}"/>
        <title><xsl:value-of select="n1:title"/></title>
        <xsl:if test="$styleTheme != ''">
          <link rel="stylesheet" type="text/css" href="{concat($baseStyleUrl, $styleTheme)}"/>
        </xsl:if>
      </head>
      <body>
        <h1><xsl:value-of select="if (n1:title) then n1:title else n1:code/@displayName"/></h1>
        <table border="1" cellpadding="3">
          <xsl:for-each select="n1:recordTarget/n1:patientRole">
            <tr>
              <th align="left"><xsl:value-of select="sp:label('patient', 'Patient')"/></th>
              <td>
                <xsl:call-template name="name"><xsl:with-param name="n" select="n1:patient/n1:name[1]"/></xsl:call-template>
                <xsl:for-each select="n1:id">
                  <br/><xsl:value-of select="sp:label('patientId', 'ID')"/>: <xsl:value-of select="@extension"/> (<xsl:value-of select="@root"/>)
                </xsl:for-each>
              </td>
            </tr>
            <tr>
              <th align="left"><xsl:value-of select="sp:label('birthDate', 'Date of birth')"/></th>
              <td><xsl:value-of select="sp:ts(n1:patient/n1:birthTime/@value)"/></td>
            </tr>
            <tr>
              <th align="left"><xsl:value-of select="sp:label('gender', 'Gender')"/></th>
              <td><xsl:value-of select="n1:patient/n1:administrativeGenderCode/@code"/></td>
            </tr>
          </xsl:for-each>
          <tr>
            <th align="left"><xsl:value-of select="sp:label('documentDate', 'Document date')"/></th>
            <td><xsl:value-of select="sp:ts(n1:effectiveTime/@value)"/></td>
          </tr>
          <xsl:for-each select="n1:author">
            <tr>
              <th align="left"><xsl:value-of select="sp:label('author', 'Author')"/></th>
              <td>
                <xsl:call-template name="name"><xsl:with-param name="n" select="n1:assignedAuthor/n1:assignedPerson/n1:name[1]"/></xsl:call-template>
                <xsl:if test="n1:assignedAuthor/n1:representedOrganization/n1:name">
                  <xsl:text>, </xsl:text><xsl:value-of select="n1:assignedAuthor/n1:representedOrganization/n1:name[1]"/>
                </xsl:if>
              </td>
            </tr>
          </xsl:for-each>
          <xsl:for-each select="n1:custodian/n1:assignedCustodian/n1:representedCustodianOrganization">
            <tr>
              <th align="left"><xsl:value-of select="sp:label('custodian', 'Custodian')"/></th>
              <td><xsl:value-of select="n1:name"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:apply-templates select="n1:component/n1:structuredBody/n1:component/n1:section"/>
        <xsl:apply-templates select="n1:component/n1:nonXMLBody"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="n1:section">
    <xsl:variable name="level" select="min((count(ancestor::n1:section) + 2, 6))"/>
    <xsl:element name="h{$level}">
      <xsl:value-of select="if (n1:title) then n1:title else n1:code/@displayName"/>
    </xsl:element>
    <xsl:apply-templates select="n1:text"/>
    <xsl:apply-templates select="n1:component/n1:section"/>
  </xsl:template>

  <xsl:template match="n1:nonXMLBody">
    <xsl:choose>
      <xsl:when test="starts-with(n1:text/@mediaType, 'text/') and not(n1:text/@representation = 'B64')">
        <pre><xsl:value-of select="n1:text"/></pre>
      </xsl:when>
      <xsl:otherwise>
        <p><xsl:value-of select="sp:label('embeddedDocument', 'Embedded document')"/>: <xsl:value-of select="n1:text/@mediaType"/></p>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- narrative block -->
  <xsl:template match="n1:text"><div><xsl:apply-templates/></div></xsl:template>
  <xsl:template match="n1:paragraph"><p><xsl:apply-templates/></p></xsl:template>
  <xsl:template match="n1:content"><span><xsl:apply-templates/></span></xsl:template>
  <xsl:template match="n1:br"><br/></xsl:template>
  <xsl:template match="n1:list[@listType = 'ordered']"><ol><xsl:apply-templates/></ol></xsl:template>
  <xsl:template match="n1:list"><ul><xsl:apply-templates/></ul></xsl:template>
  <xsl:template match="n1:item"><li><xsl:apply-templates/></li></xsl:template>
  <xsl:template match="n1:caption"><b><xsl:apply-templates/></b></xsl:template>
  <xsl:template match="n1:table"><table border="1" cellpadding="3"><xsl:apply-templates/></table></xsl:template>
  <xsl:template match="n1:thead | n1:tbody | n1:tfoot"><xsl:apply-templates/></xsl:template>
  <xsl:template match="n1:tr"><tr><xsl:apply-templates/></tr></xsl:template>
  <xsl:template match="n1:th"><th><xsl:apply-templates/></th></xsl:template>
  <xsl:template match="n1:td"><td><xsl:apply-templates/></td></xsl:template>
  <xsl:template match="n1:sub"><sub><xsl:apply-templates/></sub></xsl:template>
  <xsl:template match="n1:sup"><sup><xsl:apply-templates/></sup></xsl:template>
  <xsl:template match="n1:linkHtml"><a href="{@href}"><xsl:apply-templates/></a></xsl:template>
  <xsl:template match="n1:renderMultiMedia"/>
</xsl:stylesheet>
