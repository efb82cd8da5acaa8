<?xml version="1.0" encoding="UTF-8"?>
<!-- Enum实体 -> <PackagePrefix>.layers.<Layer>.enums.<EntitySimpleName>
     基类：下层的同名类（got.Entity.saveOther传入LowerLayer时）。每个EnumElement一个int常量：值取其Value属性，缺省为序号（从0开始） -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:template match="/Enum">
		<xsl:variable name="package" select="concat($PackagePrefix, '.layers.', $Layer, '.enums')"/>
		<xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;

public class </xsl:text><xsl:value-of select="$EntitySimpleName"/>
		<xsl:if test="$LowerLayer != ''">
			<xsl:variable name="lowerPrefix" select="if ($LowerLayer = ('app', 'plg', 'ext')) then $PackagePrefix else 'dravedor.erp'"/>
			<xsl:value-of select="concat(' extends ', $lowerPrefix, '.layers.', $LowerLayer, '.enums.', $EntitySimpleName)"/>
		</xsl:if>
		<xsl:text>
{
</xsl:text>
		<xsl:for-each select="EnumElements/EnumElement">
			<xsl:text>	final public static int </xsl:text><xsl:value-of select="@name"/> = <xsl:value-of select="(Properties/Property[Name='Value']/Value[normalize-space()], position() - 1)[1]"/><xsl:text>;
</xsl:text>
		</xsl:for-each>
		<xsl:text>}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
