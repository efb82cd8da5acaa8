<?xml version="1.0" encoding="UTF-8"?>
<!-- core/ApplicationPlugin.java of a new solution plug-in: class <SolutionPlugin>.layers.<Layer>.core.ApplicationPlugin -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="SolutionPlugin"/>
	<xsl:template match="/">package <xsl:value-of select="$SolutionPlugin"/>.layers.<xsl:value-of select="$Layer"/>.core;

/**
 * 方案插件<xsl:value-of select="$SolutionPlugin"/>的实现类
 */
public class ApplicationPlugin {
}
</xsl:template>
</xsl:stylesheet>
