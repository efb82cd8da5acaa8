<?xml version="1.0" encoding="UTF-8"?>
<!-- Form实体 -> <PackagePrefix>.layers.<Layer>.forms.<EntitySimpleName>.Form_<EntitySimpleName>，继承base.FormBase_<EntitySimpleName>
     （只生成一次，供开发人员编写业务代码） -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:template match="/Form">
		<xsl:variable name="package" select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $EntitySimpleName)"/>
		<xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

import </xsl:text><xsl:value-of select="$package"/>.base.FormBase_<xsl:value-of select="$EntitySimpleName"/><xsl:text>;

public class Form_</xsl:text><xsl:value-of select="$EntitySimpleName"/> extends FormBase_<xsl:value-of select="$EntitySimpleName"/><xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
