<?xml version="1.0" encoding="UTF-8"?>
<!-- DIS patient records (dis.xml, emit mode default) to PVM records with source values. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="pvmInputFilename" />
	<xsl:param name="source" />
	<xsl:template match="/SyriRa">
		<SyriRa><PVM><Header inputType="{$source}" file="{$pvmInputFilename}" />
			<xsl:for-each select="PVM/Record">
				<Record type="{@type}" sourceRef="{@sourceRef}">
					<sourceValue label="built-in:name"><xsl:value-of select="normalize-space(Data/naam)" /></sourceValue>
					<sourceValue label="built-in:gender"><xsl:value-of select="Data/geslacht" /></sourceValue>
					<sourceValue label="built-in:dateOfBirth"><xsl:value-of select="concat(substring(Data/geboortedatum,1,4),
						'-',substring(Data/geboortedatum,5,2),'-',substring(Data/geboortedatum,7,2))" /></sourceValue>
					<Data><xsl:copy-of select="Data/postcode" /></Data>
				</Record>
			</xsl:for-each>
		</PVM></SyriRa>
	</xsl:template>
</xsl:stylesheet>
