/*
 * Builds a data-transfer transformation script from a bundled XML template and saves it as
 * BakProject/DataTransfer.ktr under the environment directory. exportDataTransferScript loads the
 * template, stamps its dates, and appends one source and one target connection built by
 * createConnection from the "source.*" and "target.*" map entries. For each table it then adds a
 * table-input step reading the source, a table-output step writing the target, and a hop linking
 * the two, laying the pairs out on a three-column grid. The output step's field list is derived
 * from the table's model entity, and component fields are expanded into one column per sub-item of
 * their data type.
 */
package dravedor.designer.services.impl;

import dravedor.designer.got.GOTManager;
import dravedor.designer.services.KettleService;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.KettlePasswordUtils;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class KettleServiceImpl implements KettleService {
	@Override
	public void exportDataTransferScript(Map<String, String> connectionMap, String[] tables) {
		Element transformation;
		// The template is loaded as a class-relative resource, so DataTransfer.ktr must sit in the
		// same package as this class; any load or parse error is rethrown as a WARN ERPException.
		try (InputStream templateInput = this.getClass().getResourceAsStream("DataTransfer.ktr")) {
			transformation = new SAXReader().read(templateInput).getRootElement();
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.WARN, "获取脚本模板失败", e);
		}

		Element infoElement = transformation.element("info");
		// Both created_date and modified_date receive the same timestamp, for example 2024/01/31
		// 08:05:09.042.
		String dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
		infoElement.element("created_date").setText(dateTime);
		infoElement.element("modified_date").setText(dateTime);

		// Connection names combine prefix, type and name, so source.type MYSQL with source.name
		// erp gives Source_MYSQL_erp; the steps later refer to the connections by these names.
		Element sourceConnection = createConnection(
				String.format("Source_%s_%s", connectionMap.get("source.type"), connectionMap.get("source.name")),
				connectionMap.get("source.type"), connectionMap.get("source.name"), connectionMap.get("source.server"),
				connectionMap.get("source.port"), connectionMap.get("source.user"), connectionMap.get("source.password"));
		transformation.add(sourceConnection);
		Element targetConnection = createConnection(
				String.format("Target_%s_%s", connectionMap.get("target.type"), connectionMap.get("target.name")),
				connectionMap.get("target.type"), connectionMap.get("target.name"), connectionMap.get("target.server"),
				connectionMap.get("target.port"), connectionMap.get("target.user"), connectionMap.get("target.password"));
		transformation.add(targetConnection);

		// The empty order element must exist before the step loop, because addStepElement looks it
		// up with element("order") to append each hop.
		transformation.addElement("order");
		
		// 如果表名列表为空或为0，则获取所有的表
		if (tables == null || tables.length == 0) {
			// 获取所有的表元素
			List<Element> tableElements = new ArrayList<Element>(
					ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Table).values());
			tables = new String[tableElements.size()];
			for (int i = 0; i < tableElements.size(); i++) {
				Element tableNode = tableElements.get(i);
				tables[i] = tableNode.attributeValue("name");
			}
		}

		int startX = 100;
		int startY = 50;
		int columnCount = 3;
		int rowCount;
		// 计算行数
		if (tables.length % columnCount == 0) {
			rowCount = tables.length / columnCount;
		} else {
			rowCount = (tables.length / columnCount) + 1;
		}
		
		for (int i = 0; i < rowCount; i++) {
			// 重置x轴坐标
			startX = 100;
			// The second bound stops the last row at the remaining tables. With 7 tables, row 2
			// allows only j < 7 - 6 = 1, which places one pair.
			for (int j = 0; j < columnCount && (j < tables.length - (i * columnCount)); j++) {
				Element tableElement = ObjectContainer.getInstance(GOTManager.class)
						.getEntityByName(EntityType.Table, tables[(i * columnCount) + j]);
				// Each pair's input step sits at startX and its output step at startX + 200;
				// columns advance by 380 (x = 100, 480, 860) and rows by 100 (y = 50, 150, 250).
				addStepElement(transformation, sourceConnection.elementText("name"), targetConnection.elementText("name"),
						startX, startY, tableElement);
				startX = startX + 380;
			}
			startY = startY + 100;
		}

		// These trailing elements are appended after all steps, so they come last in the written
		// XML.
		transformation.addElement("step_error_handling");
		transformation.addElement("slave-step-copy-partition-distribution");
		transformation.addElement("slave_transformation").setText("N");

		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		File scriptFile = new File(environment.getDravedorDir(), "BakProject/DataTransfer.ktr");
		// The root still belongs to the template document, so a detached copy is placed in a new
		// document before saving. Any existing file at this path is written over.
		FileIOXML.saveDocument(scriptFile.getAbsolutePath(),
				DocumentHelper.createDocument(transformation.createCopy()));
	}

	/**
	 * Returns a detached connection element whose password is stored as the literal prefix
	 * "Encrypted " followed by the encrypted value. Only MYSQL and MSSQL are accepted; any other
	 * type, including null, throws a WARN ERPException once the common child elements have been
	 * built.
	 */
	private Element createConnection(String connectionName, String databaseType, String databaseName, String server,
			String port, String user, String password) {
		Element connectionElement = DocumentHelper.createElement("connection");
		connectionElement.addElement("name").setText(connectionName);
		connectionElement.addElement("server").setText(server);
		connectionElement.addElement("type").setText(databaseType);
		connectionElement.addElement("access").setText("Native");
		connectionElement.addElement("database").setText(databaseName);
		connectionElement.addElement("port").setText(port);
		connectionElement.addElement("username").setText(user);
		connectionElement.addElement("password").setText("Encrypted "
				+ KettlePasswordUtils.encryptPassword(password));
		connectionElement.addElement("servername");
		connectionElement.addElement("data_tablespace");
		connectionElement.addElement("index_tablespace");

		Element attributesElement = connectionElement.addElement("attributes");
		
		// The two attribute sets differ. MYSQL adds cursor-based fetching with a fetch size of 500
		// and STREAM_RESULTS N, while MSSQL adds MSSQL_DOUBLE_DECIMAL_SEPARATOR. Both repeat the
		// port as PORT_NUMBER.
		if("MYSQL".equals(databaseType)) {
			this.addAttribute(attributesElement, "EXTRA_OPTION_MYSQL.defaultFetchSize", "500");
			this.addAttribute(attributesElement, "EXTRA_OPTION_MYSQL.useCursorFetch", "true");
			this.addAttribute(attributesElement, "FORCE_IDENTIFIERS_TO_LOWERCASE", "N");
			this.addAttribute(attributesElement, "FORCE_IDENTIFIERS_TO_UPPERCASE", "N");
			this.addAttribute(attributesElement, "IS_CLUSTERED", "N");
			this.addAttribute(attributesElement, "PORT_NUMBER", port);
			this.addAttribute(attributesElement, "PRESERVE_RESERVED_WORD_CASE", "Y");
			this.addAttribute(attributesElement, "QUOTE_ALL_FIELDS", "N");
			this.addAttribute(attributesElement, "STREAM_RESULTS", "N");
			this.addAttribute(attributesElement, "SUPPORTS_BOOLEAN_DATA_TYPE", "Y");
			this.addAttribute(attributesElement, "SUPPORTS_TIMESTAMP_DATA_TYPE", "Y");
			this.addAttribute(attributesElement, "USE_POOLING", "N");
		}
		else if("MSSQL".equals(databaseType)) {
			this.addAttribute(attributesElement, "FORCE_IDENTIFIERS_TO_LOWERCASE", "N");
			this.addAttribute(attributesElement, "FORCE_IDENTIFIERS_TO_UPPERCASE", "N");
			this.addAttribute(attributesElement, "IS_CLUSTERED", "N");
			this.addAttribute(attributesElement, "MSSQL_DOUBLE_DECIMAL_SEPARATOR", "N");
			this.addAttribute(attributesElement, "PORT_NUMBER", port);
			this.addAttribute(attributesElement, "PRESERVE_RESERVED_WORD_CASE", "Y");
			this.addAttribute(attributesElement, "QUOTE_ALL_FIELDS", "N");
			this.addAttribute(attributesElement, "SUPPORTS_BOOLEAN_DATA_TYPE", "Y");
			this.addAttribute(attributesElement, "SUPPORTS_TIMESTAMP_DATA_TYPE", "Y");
			this.addAttribute(attributesElement, "USE_POOLING", "N");
		}
		else {
			throw new ERPException(ERPExceptionType.WARN, String.format("不支持的数据库类型【%s】", databaseType));
		}

		return connectionElement;
	}

	/**
	 * Each attribute is written as an attribute element holding a code child and a same-named
	 * attribute child carrying the value.
	 */
	private void addAttribute(Element attributesElement, String code, String attribute) {
		Element attributeElement = attributesElement.addElement("attribute");
		attributeElement.addElement("code").setText(code);
		attributeElement.addElement("attribute").setText(attribute);
	}

	/**
	 * Adds the input/output step pair for one table and a hop from the input step to the output
	 * step. Steps are named From_<table> and Target_<table>, so the hop refers to them by those
	 * names.
	 */
	private void addStepElement(Element transformation, String sourceConnection, String targetConnection, int startX,
			int startY, Element tableElement) {
		Element tableInputStep = createTableInputStep(sourceConnection, startX, startY, tableElement);
		transformation.add(tableInputStep);
		Element tableOutputStep = createTableOutputStep(targetConnection, startX + 200, startY, tableElement);
		transformation.add(tableOutputStep);

		Element hop = transformation.element("order").addElement("hop");
		hop.addElement("from").setText(tableInputStep.elementText("name"));
		hop.addElement("to").setText(tableOutputStep.elementText("name"));
		hop.addElement("enabled").setText("Y");
	}

	/**
	 * Reads the whole source table with an unqualified SELECT * on the table name. A limit of 0
	 * puts no row cap on the query.
	 */
	private Element createTableInputStep(String connection, int locationX, int locationY, Element tableElement) {
		Element stepElement = DocumentHelper.createElement("step");
		stepElement.addElement("name").setText(String.format("From_%s", tableElement.attributeValue("name")));
		stepElement.addElement("type").setText("TableInput");
		stepElement.addElement("description");
		stepElement.addElement("distribute").setText("Y");
		stepElement.addElement("custom_distribution");
		stepElement.addElement("copies").setText("1");

		Element partitioning = stepElement.addElement("partitioning");
		partitioning.addElement("method").setText("none");
		partitioning.addElement("schema_name");

		stepElement.addElement("connection").setText(connection);
		// The table name is inserted without quoting, so it must be valid as written in the source
		// database's SQL.
		stepElement.addElement("sql").setText(String.format("SELECT * FROM %s", tableElement.attributeValue("name")));
		stepElement.addElement("limit").setText("0");
		stepElement.addElement("lookup");
		stepElement.addElement("execute_each_row").setText("N");
		stepElement.addElement("variables_active").setText("N");
		stepElement.addElement("cluster_schema");

		Element remotesteps = stepElement.addElement("remotesteps");
		remotesteps.addElement("input");
		remotesteps.addElement("output");

		Element gui = stepElement.addElement("GUI");
		gui.addElement("xloc").setText(String.valueOf(locationX));
		gui.addElement("yloc").setText(String.valueOf(locationY));
		gui.addElement("draw").setText("Y");

		return stepElement;
	}

	/**
	 * Writes into the target table named after the model entity, committing every 1000 rows in
	 * batch mode. Because specify_fields is Y, only the fields listed below are mapped.
	 */
	private Element createTableOutputStep(String connection, int locationX, int locationY, Element tableElement) {
		Element stepElement = DocumentHelper.createElement("step");
		stepElement.addElement("name").setText(String.format("Target_%s", tableElement.attributeValue("name")));
		stepElement.addElement("type").setText("TableOutput");
		stepElement.addElement("description");
		stepElement.addElement("distribute").setText("Y");
		stepElement.addElement("custom_distribution");
		stepElement.addElement("copies").setText("1");

		Element partitioning = stepElement.addElement("partitioning");
		partitioning.addElement("method").setText("none");
		partitioning.addElement("schema_name");

		stepElement.addElement("connection").setText(connection);
		stepElement.addElement("schema");
		stepElement.addElement("table").setText(tableElement.attributeValue("name"));
		stepElement.addElement("commit").setText("1000");
		stepElement.addElement("truncate").setText("N");
		stepElement.addElement("ignore_errors").setText("N");
		stepElement.addElement("use_batch").setText("Y");
		stepElement.addElement("specify_fields").setText("Y");
		stepElement.addElement("partitioning_enabled").setText("N");
		stepElement.addElement("partitioning_field");
		stepElement.addElement("partitioning_daily").setText("N");
		stepElement.addElement("partitioning_monthly").setText("Y");
		stepElement.addElement("tablename_in_field").setText("N");
		stepElement.addElement("tablename_field");
		stepElement.addElement("tablename_in_table").setText("Y");
		stepElement.addElement("return_keys").setText("N");
		stepElement.addElement("return_field");

		Element fields = stepElement.addElement("fields");
		// Fields come from the entity's TableFields/TableField children, and each stream field
		// keeps the same name as its column.
		List<Element> tableFields = (List) tableElement.selectNodes("./TableFields/TableField");
		for (Element tableField : tableFields) {
			// 忽略自增列RecId
			if ("Identity".equals(GOTHelper.getPropertyValue(tableElement, "IdGenerator"))
					&& "RecId".equals(tableField.attributeValue("name"))) {
				continue;
			}
			
			// 判断是否为组件字段，如果是，则需要获取组件字段子字段
			if("Component".equals(tableField.attributeValue("type"))) {
				// 获取扩展元素
				String xpath = String.format("Properties/Property[Name='%s']", "Extends");
				Element extendsElement = (Element)tableField.selectSingleNode(xpath);
				
				Element dataType = ObjectContainer.getInstance(GOTManager.class).getEntity(extendsElement.attributeValue("refentityid"));
				// 获取数据类型的子字段
				List<Element> dataTypeArrayItems = (List) dataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
				for(Element dataTypeArrayItem : dataTypeArrayItems) {
					// Component sub-items become flattened columns named <field>_<item>. For
					// example, field Address with items City and Zip maps Address_City and
					// Address_Zip.
					String name = String.format("%s_%s", tableField.attributeValue("name"), dataTypeArrayItem.attributeValue("name"));
					addFieldElement(fields, name, name);
				}
			}
			else {
				String name = tableField.attributeValue("name");
				addFieldElement(fields, name, name);
			}
		}

		stepElement.addElement("cluster_schema");

		Element remotesteps = stepElement.addElement("remotesteps");
		remotesteps.addElement("input");
		remotesteps.addElement("output");

		Element gui = stepElement.addElement("GUI");
		gui.addElement("xloc").setText(String.valueOf(locationX));
		gui.addElement("yloc").setText(String.valueOf(locationY));
		gui.addElement("draw").setText("Y");

		return stepElement;
	}

	/**
	 * Adds one mapping from a target column to an incoming stream field; every call in this class
	 * passes the same name for both.
	 */
	private void addFieldElement(Element fields, String columnName, String streamName) {
		Element field = fields.addElement("field");
		field.addElement("column_name").setText(columnName);
		field.addElement("stream_name").setText(streamName);
	}
}
