<?xml version="1.0" encoding="UTF-8"?>
<!-- Patient list (XHTML) from an XML data document:
     <Patients><Patient><PatientId/><FamilyName/><GivenName/><BirthDate/><Sex/></Patient>...</Patients>
     Parameters: ReportId, ReportTimeStamp (set by the reporting plug-in), USR_ORGNAME. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" indent="yes"/>
	<xsl:param name="ReportId"/>
	<xsl:param name="ReportTimeStamp"/>
	<xsl:param name="USR_ORGNAME"/>
	<xsl:template match="/">
		<html>
			<head><title>Patient list</title></head>
			<body>
				<h1>Patient list</h1>
				<p><xsl:value-of select="$USR_ORGNAME"/></p>
				<table border="1">
					<tr><th>Patient ID</th><th>Family name</th><th>Given name</th><th>Birth date</th><th>Sex</th></tr>
					<xsl:for-each select="/Patients/Patient">
						<tr>
							<td><xsl:value-of select="PatientId"/></td>
							<td><xsl:value-of select="FamilyName"/></td>
							<td><xsl:value-of select="GivenName"/></td>
							<td><xsl:value-of select="BirthDate"/></td>
							<td><xsl:value-of select="Sex"/></td>
						</tr>
					</xsl:for-each>
				</table>
				<p>Report <xsl:value-of select="$ReportId"/></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
