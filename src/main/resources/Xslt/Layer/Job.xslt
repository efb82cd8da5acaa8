<?xml version="1.0" encoding="UTF-8"?>
<!-- 层的远程调用类 dravedor.erp.layers.<Layer>.jobs.Job<Number> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="Number"/>
	<xsl:template match="/">
		<xsl:text>package dravedor.erp.layers.</xsl:text><xsl:value-of select="$Layer"/><xsl:text>.jobs;

/**
 * </xsl:text><xsl:value-of select="$Layer"/><xsl:text>层的远程调用类
 */
public class Job</xsl:text><xsl:value-of select="$Number"/><xsl:text> implements Runnable
{
	@Override
	public void run()
	{
	}
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
