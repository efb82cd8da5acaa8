<?xml version="1.0" encoding="UTF-8"?>
<!-- Ids.xml of a new solution, plug-in or extension: one id counter per entity type,
     numbered <type prefix><LayerLevel><5-digit sequence> -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LayerLevel"/>
	<xsl:template match="/">
		<Ids>
			<Id type="Enum" next="{concat('10', $LayerLevel, '00001')}"/>
			<Id type="DataType" next="{concat('20', $LayerLevel, '00001')}"/>
			<Id type="Table" next="{concat('30', $LayerLevel, '00001')}"/>
			<Id type="Form" next="{concat('40', $LayerLevel, '00001')}"/>
			<Id type="MenuItem" next="{concat('50', $LayerLevel, '00001')}"/>
			<Id type="Menu" next="{concat('60', $LayerLevel, '00001')}"/>
			<Id type="Report" next="{concat('73', $LayerLevel, '00001')}"/>
			<Id type="Class" next="{concat('80', $LayerLevel, '00001')}"/>
		</Ids>
	</xsl:template>
</xsl:stylesheet>
