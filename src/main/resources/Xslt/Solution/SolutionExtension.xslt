<?xml version="1.0" encoding="UTF-8"?>
<!-- core/Extension.java of a new solution extension: class <Solution>.layers.<Layer>.core.Extension -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="Solution"/>
	<xsl:template match="/">package <xsl:value-of select="$Solution"/>.layers.<xsl:value-of select="$Layer"/>.core;

/**
 * 方案<xsl:value-of select="$Solution"/>扩展包的实现类
 */
public class Extension {
}
</xsl:template>
</xsl:stylesheet>
