<?xml version="1.0" encoding="UTF-8"?>
<!-- FormDataSource节点
     -> <PackagePrefix>.layers.<Layer>.forms.<FormSimpleName>.datasource.Form_<FormSimpleName>_DataSource_<EntitySimpleName>，
     继承datasource.base.Form_<FormSimpleName>_DataSourceBase_<EntitySimpleName>（只生成一次，供开发人员编写业务代码） -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="FormSimpleName"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:template match="/FormDataSource">
		<xsl:variable name="package" select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $FormSimpleName, '.datasource')"/>
		<xsl:variable name="base" select="concat('Form_', $FormSimpleName, '_DataSourceBase_', $EntitySimpleName)"/>
		<xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

import </xsl:text><xsl:value-of select="concat($package, '.base.', $base)"/><xsl:text>;

public class Form_</xsl:text><xsl:value-of select="$FormSimpleName"/>_DataSource_<xsl:value-of select="$EntitySimpleName"/> extends <xsl:value-of select="$base"/><xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
