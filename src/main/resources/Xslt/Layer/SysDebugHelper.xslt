<?xml version="1.0" encoding="UTF-8"?>
<!-- 层的调试工具类 dravedor.erp.layers.<Layer>.core.SysDebugHelper -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:template match="/">
		<xsl:text>package dravedor.erp.layers.</xsl:text><xsl:value-of select="$Layer"/><xsl:text>.core;

/**
 * </xsl:text><xsl:value-of select="$Layer"/><xsl:text>层的调试工具
 */
public class SysDebugHelper
{
	public static void main(String[] args)
	{
		System.out.println("Layer: " + Layer.NAME);
	}
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
