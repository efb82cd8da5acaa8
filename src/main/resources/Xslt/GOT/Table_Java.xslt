<?xml version="1.0" encoding="UTF-8"?>
<!-- Table实体 -> <PackagePrefix>.layers.<Layer>.tables.<EntitySimpleName>，继承tables.base.Base<EntitySimpleName>
     （字段的变量、get/set方法由got.Table.saveBaseTable生成在Base类中；本类只生成一次，供开发人员编写业务代码） -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:template match="/Table">
		<xsl:variable name="package" select="concat($PackagePrefix, '.layers.', $Layer, '.tables')"/>
		<xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

import </xsl:text><xsl:value-of select="$package"/>.base.Base<xsl:value-of select="$EntitySimpleName"/><xsl:text>;

public class </xsl:text><xsl:value-of select="$EntitySimpleName"/> extends Base<xsl:value-of select="$EntitySimpleName"/><xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
