<?xml version="1.0" encoding="UTF-8"?>
<!-- Patient list as CSV (semicolon separated, one line per patient) from an XML data document:
     <Patients><Patient><PatientId/><FamilyName/><GivenName/><BirthDate/><Sex/></Patient>...</Patients> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/">
		<xsl:text>PatientId;FamilyName;GivenName;BirthDate;Sex&#10;</xsl:text>
		<xsl:for-each select="/Patients/Patient">
			<xsl:value-of select="string-join((string(PatientId), string(FamilyName), string(GivenName), string(BirthDate), string(Sex)), ';')"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
