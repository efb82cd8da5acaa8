<?xml version="1.0" encoding="UTF-8"?>
<!-- Class实体 -> <PackagePrefix>.layers.<Layer>.classes.base.Base<EntitySimpleName>
     （每次保存生成；<PackagePrefix>.layers.<Layer>.classes.<EntitySimpleName>继承它，由got.Class只生成一次）
     基类：下层的同名类（got.Entity.saveOther传入LowerLayer时） -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:template match="/Class">
		<xsl:variable name="package" select="concat($PackagePrefix, '.layers.', $Layer, '.classes.base')"/>
		<xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

public class Base</xsl:text><xsl:value-of select="$EntitySimpleName"/>
		<xsl:if test="$LowerLayer != ''">
			<xsl:variable name="lowerPrefix" select="if ($LowerLayer = ('app', 'plg', 'ext')) then $PackagePrefix else 'dravedor.erp'"/>
			<xsl:value-of select="concat(' extends ', $lowerPrefix, '.layers.', $LowerLayer, '.classes.', $EntitySimpleName)"/>
		</xsl:if>
		<xsl:text>
{
</xsl:text>
		<xsl:text>}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
