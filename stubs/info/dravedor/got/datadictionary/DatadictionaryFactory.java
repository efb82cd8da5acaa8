// Stand-in for the maker's info.dravedor.got.datadictionary.DatadictionaryFactory: data dictionaries on disk, and the Table-entity parser they share.
package info.dravedor.got.datadictionary;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DatadictionaryFactory {

	/**
	 * A data dictionary over a directory holding {@code tables/} and {@code datatypes/} (also {@code enums/},
	 * {@code maps/}), one {@code <entity name>.xml} per entity.
	 */
	public static Datadictionary createLocalDatadictionary(File datadictionaryDir) throws IOException {
		return new LocalDatadictionary(readEntities(new File(datadictionaryDir, "tables"), "name"),
				readEntities(new File(datadictionaryDir, "datatypes"), "id"));
	}

	/**
	 * Turns a {@code <Table>} entity element into its table structure. entityById finds the DataType entity
	 * element of an id (the {@code refentityid} of an Extends or RefDataType property).
	 * <ul>
	 * <li>String size and decimals come from the extended DataType when the field's Extends property has a
	 * refentityid, else from the field's own StringSize / NumOfDecimals.</li>
	 * <li>A Component field gets one array item per DataTypeArrayItem of its extended DataType, sized by the
	 * item's RefDataType; its columns are {@code <field>_<item>}.</li>
	 * <li>RecId is auto-increment when the table's IdGenerator is Identity; Date, Time and DateTime columns
	 * allow null.</li>
	 * <li>Index columns come from each TableIndexItem's Field (innerid) and, for a Component field, its
	 * ArrayItem.</li>
	 * </ul>
	 */
	public static Table parseTable(Element tableEntity, Function<String, Element> entityById) {
		Table table = new Table();
		String tableName = tableEntity.attributeValue("name");
		table.setTableId(tableEntity.attributeValue("id"));
		table.setTableName(tableName);
		table.setDBTableName(getDBTableName(tableName));
		boolean identity = "Identity".equals(GOTPropertyUtils.getPropertyValue(tableEntity, "IdGenerator"));

		Element fieldsElement = tableEntity.element("TableFields");
		if (fieldsElement != null)
			for (Element fieldElement : fieldsElement.elements("TableField")) {
				TableField tableField = new TableField();
				tableField.setFieldId(fieldElement.attributeValue("id"));
				tableField.setFieldName(fieldElement.attributeValue("name"));
				GOTDataType dataType = GOTDataType.valueOf(fieldElement.attributeValue("type"));
				tableField.setDataType(dataType);
				tableField.setAutoIncrement(identity && "RecId".equals(tableField.getFieldName()));
				tableField.setAllowNull(dataType == GOTDataType.Date || dataType == GOTDataType.Time
						|| dataType == GOTDataType.DateTime);
				if (dataType == GOTDataType.String || dataType == GOTDataType.Decimal || dataType == GOTDataType.Component) {
					Element extendsDataType = getRefEntity(fieldElement, "Extends", entityById);
					Element sizeSource = extendsDataType != null ? extendsDataType : fieldElement;
					if (dataType == GOTDataType.String)
						tableField.setMax_length(getIntPropertyValue(sizeSource, "StringSize"));
					else if (dataType == GOTDataType.Decimal)
						tableField.setScale(getIntPropertyValue(sizeSource, "NumOfDecimals"));
					else if (extendsDataType != null && extendsDataType.element("DataTypeArray") != null)
						for (Element itemElement : extendsDataType.element("DataTypeArray").elements("DataTypeArrayItem")) {
							TableField.ArrayItem arrayItem = new TableField.ArrayItem();
							arrayItem.setItemId(itemElement.attributeValue("id"));
							arrayItem.setItemName(itemElement.attributeValue("name"));
							Element refDataType = getRefEntity(itemElement, "RefDataType", entityById);
							if (refDataType != null)
								arrayItem.setMax_length(getIntPropertyValue(refDataType, "StringSize"));
							tableField.addArrayItem(arrayItem);
						}
				}
				table.addTableField(tableField);
			}

		Element indexesElement = tableEntity.element("TableIndexes");
		if (indexesElement != null)
			for (Element indexElement : indexesElement.elements("TableIndex")) {
				TableIndex tableIndex = new TableIndex();
				tableIndex.setIndexId(indexElement.attributeValue("id"));
				tableIndex.setIndexName(indexElement.attributeValue("name"));
				tableIndex.setUnique("true".equals(GOTPropertyUtils.getPropertyValue(indexElement, "Unique")));
				for (Element itemElement : indexElement.elements("TableIndexItem")) {
					Element fieldProperty = GOTPropertyUtils.getProperty(itemElement, "Field");
					TableField tableField = fieldProperty == null ? null
							: table.getTableFieldById(fieldProperty.attributeValue("innerid"));
					if (tableField == null)
						continue;
					if (tableField.getDataType() == GOTDataType.Component)
						tableIndex.getIndexFields().add(tableField.getFieldName() + "_"
								+ GOTPropertyUtils.getPropertyValue(itemElement, "ArrayItem"));
					else
						tableIndex.getIndexFields().add(tableField.getFieldName());
				}
				table.addTableIndex(tableIndex);
			}
		return table;
	}

	// a.b.T -> a_b$T; a name without a dot stays as it is
	private static String getDBTableName(String entityName) {
		if (!entityName.contains("."))
			return entityName;
		return entityName.substring(0, entityName.lastIndexOf(".")).replace(".", "_") + "$"
				+ entityName.substring(entityName.lastIndexOf(".") + 1);
	}

	// the entity that the property's refentityid names; null when there is no refentityid
	private static Element getRefEntity(Element node, String propertyName, Function<String, Element> entityById) {
		Element property = GOTPropertyUtils.getProperty(node, propertyName);
		String refEntityId = property == null ? null : property.attributeValue("refentityid");
		if (refEntityId == null || refEntityId.trim().isEmpty())
			return null;
		return entityById.apply(refEntityId);
	}

	// a blank value counts as 0
	private static int getIntPropertyValue(Element node, String propertyName) {
		String value = GOTPropertyUtils.getPropertyValue(node, propertyName);
		return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	// the root elements of the *.xml files of a folder, keyed by an attribute
	private static Map<String, Element> readEntities(File dir, String keyAttribute) throws IOException {
		Map<String, Element> entities = new HashMap<String, Element>();
		File[] files = dir.listFiles();
		if (files == null)
			return entities;
		for (File file : files) {
			if (!file.isFile() || !file.getName().endsWith(".xml"))
				continue;
			try {
				Element entity = new SAXReader().read(file).getRootElement();
				entities.put(entity.attributeValue(keyAttribute), entity);
			} catch (DocumentException e) {
				throw new IOException("Invalid entity file " + file.getAbsolutePath(), e);
			}
		}
		return entities;
	}

	private static class LocalDatadictionary implements Datadictionary {

		private final Map<String, Element> tablesByName;
		private final Map<String, Element> dataTypesById;

		LocalDatadictionary(Map<String, Element> tablesByName, Map<String, Element> dataTypesById) {
			this.tablesByName = tablesByName;
			this.dataTypesById = dataTypesById;
		}

		@Override
		public Table parseTable(Element tableEntity) {
			return DatadictionaryFactory.parseTable(tableEntity, dataTypesById::get);
		}

		@Override
		public Table readerTable(String tableEntityName) {
			Element tableEntity = tablesByName.get(tableEntityName);
			return tableEntity == null ? null : parseTable(tableEntity);
		}
	}
}
