<?xml version="1.0" encoding="UTF-8"?>
<!-- FormDataSource节点（带formName属性）
     -> <PackagePrefix>.layers.<Layer>.forms.<FormSimpleName>.datasource.base.Form_<FormSimpleName>_DataSourceBase_<EntitySimpleName>（每次保存重建）
     基类：下层的同名数据源；否则框架的DravedorFormDataSource。每个FormDataSourceField一个名称常量（同客户端DataSourceBase js）。 -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="FormSimpleName"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="LowerLayerPackagePrefix" select="''"/>
	<xsl:template match="/FormDataSource">
		<xsl:variable name="super">
			<xsl:choose>
				<xsl:when test="$LowerLayer != ''">
					<xsl:value-of select="concat($LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.forms.', $FormSimpleName, '.datasource.Form_', $FormSimpleName, '_DataSource_', $EntitySimpleName)"/>
				</xsl:when>
				<xsl:otherwise>dravedor.erp.gotmodel.form.DravedorFormDataSource</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $FormSimpleName, '.datasource.base')"/><xsl:text>;

public class Form_</xsl:text><xsl:value-of select="$FormSimpleName"/>_DataSourceBase_<xsl:value-of select="$EntitySimpleName"/> extends <xsl:value-of select="$super"/><xsl:text>
{
	final public static String __Table = "</xsl:text><xsl:value-of select="Properties/Property[Name='Table']/Value"/><xsl:text>";
</xsl:text>
		<xsl:for-each select="FormDataSourceFields/FormDataSourceField">
			<xsl:text>	final public static String </xsl:text><xsl:value-of select="translate(@name, '.', '_')"/> = "<xsl:value-of select="@name"/><xsl:text>";
</xsl:text>
		</xsl:for-each>
		<xsl:text>}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
