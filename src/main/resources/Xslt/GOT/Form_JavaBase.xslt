<?xml version="1.0" encoding="UTF-8"?>
<!-- Form实体 -> <PackagePrefix>.layers.<Layer>.forms.<EntitySimpleName>.base.FormBase_<EntitySimpleName>（每次保存重建）
     基类：下层的同名表单；否则框架的DravedorForm。每个FormItem一个名称常量（同客户端FormBase_*.js）。 -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="LowerLayerPackagePrefix" select="''"/>
	<xsl:param name="FormType" select="''"/>
	<xsl:param name="ExecuteQuery" select="'true'"/>
	<xsl:template match="/Form">
		<xsl:variable name="super">
			<xsl:choose>
				<xsl:when test="$LowerLayer != ''">
					<xsl:value-of select="concat($LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.forms.', $EntitySimpleName, '.Form_', $EntitySimpleName)"/>
				</xsl:when>
				<xsl:otherwise>dravedor.erp.gotmodel.form.DravedorForm</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:text>package </xsl:text><xsl:value-of select="concat($PackagePrefix, '.layers.', $Layer, '.forms.', $EntitySimpleName, '.base')"/><xsl:text>;

public class FormBase_</xsl:text><xsl:value-of select="$EntitySimpleName"/> extends <xsl:value-of select="$super"/><xsl:text>
{
	final public static String __EntityName = "</xsl:text><xsl:value-of select="@name"/><xsl:text>";
	final public static String __FormType = "</xsl:text><xsl:value-of select="$FormType"/><xsl:text>";
	final public static boolean __ExecuteQuery = </xsl:text><xsl:value-of select="$ExecuteQuery"/><xsl:text>;
</xsl:text>
		<xsl:for-each select="FormDesign//FormItem">
			<xsl:text>	final public static String </xsl:text><xsl:value-of select="translate(@name, '.', '_')"/> = "<xsl:value-of select="@name"/><xsl:text>";
</xsl:text>
		</xsl:for-each>
		<xsl:text>}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
