<?xml version="1.0" encoding="UTF-8"?>
<!-- 层的实现类 dravedor.erp.layers.<Layer>.core.Layer -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LayerPascal"/>
	<xsl:template match="/">
		<xsl:text>package dravedor.erp.layers.</xsl:text><xsl:value-of select="$Layer"/><xsl:text>.core;

/**
 * </xsl:text><xsl:value-of select="$LayerPascal"/><xsl:text>层
 */
public class Layer
{
	public static final String NAME = "</xsl:text><xsl:value-of select="$Layer"/><xsl:text>";

	public String getName()
	{
		return NAME;
	}
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
