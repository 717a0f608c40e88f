<?xml version="1.0" encoding="UTF-8"?>
<!-- Stands in for the iWlz check AW317.xsl (not to be had): lists a Fout for each Record without a BSN. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="urn:pvm:check">
	<xsl:template match="/">
		<Fouten>
			<xsl:for-each select="//Record[not(sourceValue[@label='built-in:BSN'])]">
				<Fout><Code>BSN01</Code><Retourcode>0001</Retourcode><Locatie>Record <xsl:value-of select="@sourceRef" /></Locatie><Details>BSN &lt;ontbreekt&gt;</Details></Fout>
			</xsl:for-each>
		</Fouten>
	</xsl:template>
</xsl:stylesheet>
