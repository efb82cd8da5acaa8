<?xml version="1.0" encoding="UTF-8"?>
<!-- DataType实体 -> <PackagePrefix>.layers.<Layer>.datatypes.DataType_<EntitySimpleName>
     基类：Extends指定的数据类型；否则下层的同名数据类型；否则框架的Dravedor<type> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="LowerLayerPackagePrefix" select="''"/>
	<xsl:param name="Extends" select="''"/>
	<xsl:param name="ExtendsPackagePrefix" select="''"/>
	<xsl:template match="/DataType">
		<xsl:variable name="super">
			<xsl:choose>
				<xsl:when test="$Extends != ''">
					<xsl:value-of select="concat($ExtendsPackagePrefix, '.layers.', $LowerLayer, '.datatypes.DataType_', $Extends)"/>
				</xsl:when>
				<xsl:when test="$LowerLayer != ''">
					<xsl:value-of select="concat($LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.datatypes.DataType_', $EntitySimpleName)"/>
				</xsl:when>
				<xsl:otherwise>
					<xsl:value-of select="concat('dravedor.erp.gotmodel.datatype.Dravedor', @type)"/>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:text>package </xsl:text><xsl:value-of select="$PackagePrefix"/>.layers.<xsl:value-of select="$Layer"/><xsl:text>.datatypes;

public class DataType_</xsl:text><xsl:value-of select="$EntitySimpleName"/> extends <xsl:value-of select="$super"/><xsl:text>
{
}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
